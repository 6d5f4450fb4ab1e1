/*
 * Runs one Connectivity Pack subscription as a Kafka Connect source. `start` initializes the
 * client, builds a Connect schema from the object schema, and subscribes with a listener. The
 * listener's `onMessage` pushes payloads into a concurrent queue, while the poll side drains that
 * queue in `getResponses` and converts each entry to a SourceRecord. Failures during start,
 * buffering, or subscription close and error all call `stop` and record `errorMessage`. `stop`
 * clears `running` and drops the client, so a later `start` creates a fresh one.
 */
package com.ibm.eventstreams.connect.connectivitypacksource.datasources;

import com.fasterxml.jackson.databind.JsonNode;
import com.ibm.eventstreams.connect.connectivitypacksource.ConnectivityPackSourceConfig;
import com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.ConnectivityPackSourceConnectorClient;
import com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.IConnectivityPackSubscriptionListener;
import com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.client.models.SubscriptionResponse;
import com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.impl.ConnectivityPackSourceConnectorClientImpl;
import com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.messages.MessageEnvelope;
import com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.subscription.CloseReason;
import com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.subscription.SubscriptionContext;
import com.ibm.eventstreams.connect.connectivitypacksource.formatters.Json2StructRecordConverter;
import com.ibm.eventstreams.connect.connectivitypacksource.record.FetchedRecord;
import com.ibm.eventstreams.connect.connectivitypacksource.record.RecordFactory;
import com.ibm.eventstreams.connect.connectivitypacksource.utils.ConnectorUtils;

import java.net.http.WebSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.source.SourceRecord;

@Slf4j
public class AbstractConnectorSource implements ConnectorFactory {

    /**
     * Turns raw connector properties into a config in `configure`; until that runs, `getConfig`
     * returns null.
     */
    private final Function<Map<String, ?>, AbstractConfig> configFactory;
    private final String connectorName;
    /**
     * Written by the subscription listener's thread and drained by `getResponses`, hence a
     * lock-free concurrent queue.
     */
    private final ConcurrentLinkedQueue<FetchedRecord> fetchedRecords = new ConcurrentLinkedQueue<>();

    private ConnectivityPackSourceConnectorClient connectivityPackSourceConnectorClient;
    private SubscriptionResponse subscriptionResponse;
    protected RecordFactory recordFactory;
    private AbstractConfig config;
    protected Schema recordSchema;
    /**
     * Guards `start` so only one caller can move it from false to true. `stop` resets it, which
     * allows a restart.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Holds the cause of the last failure or subscription close. Cleared at each start.
     */
    private String errorMessage;
    /**
     * The same list instance is returned by every `getResponses` call that finds the queue empty.
     */
    private List<SourceRecord> emptySourceRecords = new ArrayList<>();

    public AbstractConnectorSource(final String connectorName) {
        this(connectorName, ConnectivityPackSourceConfig::new);
    }

    public AbstractConnectorSource(final String connectorName,
            final Function<Map<String, ?>, AbstractConfig> configFactory) {

        this.configFactory = configFactory;
        this.connectorName = connectorName;
        this.connectivityPackSourceConnectorClient = new ConnectivityPackSourceConnectorClientImpl();

    }

    @Override
    public AbstractConfig getConfig() {
        return this.config;
    }

    @Override
    public void configure(final Map<String, ?> configs) {
        this.config = configFactory.apply(configs);
    }

    @Override
    public void start(final AbstractConfig config, final Map<String, String> props, final Object offset)
            throws Exception {
        start(props, offset);
    }

    /**
     * Synchronized because it is reached from the caller's thread and from listener callbacks
     * (close, error, failed buffering). Safe to call repeatedly, since the client reference is
     * cleared after the first call.
     */
    @Override
    public synchronized void stop() {
        // recordFactory is not set yet when start fails before the client is initialized
        final String object = recordFactory != null && recordFactory.getObject() != null ? recordFactory.getObject()
                : "Unknown Object";
        final String eventType = recordFactory != null && recordFactory.getEventType() != null
                ? recordFactory.getEventType()
                : "Unknown EventType";

        if (connectivityPackSourceConnectorClient != null) {
            if (connectivityPackSourceConnectorClient.getWebsocketClient() != null) {
                // The client is nulled afterwards, so a repeated stop does not close it again.
                connectivityPackSourceConnectorClient.getWebsocketClient().close(WebSocket.NORMAL_CLOSURE,
                        String.format("Websocket disconnected for object: %s and eventType: %s", object, eventType));
            }
            connectivityPackSourceConnectorClient = null;
        }
        running.set(false);

        log.info("Connector source: {} stopped successfully for object: {} and eventType: {}", connectorName, object,
                eventType);
    }

    /**
     * Replaces the client used by the next `start`. It must be set before `start`, or `start`
     * keeps whatever client is already held.
     */
    public void setConnectivityPackConnectorClient(final ConnectivityPackSourceConnectorClient client) {
        this.connectivityPackSourceConnectorClient = client;
    }

    /**
     * Ignores a second start while running. The steps are ordered because the listener logs
     * through `recordFactory` and `getResponses` converts with `recordSchema`, so both must exist
     * before `subscribe` can deliver messages.
     */
    public void start(final Map<String, String> props, final Object offset) throws Exception {

        if (!running.compareAndSet(false, true)) {
            log.warn("Attempted to start an already running connector.");
            return;
        }

        errorMessage = null;
        // stop drops the client, so a source started again after a stop gets a new one.
        if (connectivityPackSourceConnectorClient == null) {
            connectivityPackSourceConnectorClient = new ConnectivityPackSourceConnectorClientImpl();
        }

        try {
            log.trace("Entering start method with props: {} and offset: {}", props, offset);
            // Works on a copy from `getClientProps`, so subclasses can add or alter entries
            // without touching the caller's map.
            Map<String, String> clientProps = getClientProps(props);
            connectivityPackSourceConnectorClient.initialize(clientProps);
            log.debug("Client initialized successfully for connector: {}", connectorName);

            this.setRecordFactory(clientProps);

            JsonNode objectSchema = connectivityPackSourceConnectorClient.getObjectSchema();
            // Hook for subclasses to trim the schema; the payload filter in `bufferMessage` should
            // stay consistent with it.
            objectSchema = filterObjectSchema(objectSchema);

            final String fullyQualifiedName = ConnectorUtils.generateFullyQualifiedName(clientProps);
            log.info(" Generating the connect schema with qualified name {} ", fullyQualifiedName);

            recordSchema = Json2StructRecordConverter.toConnectSchema(objectSchema, fullyQualifiedName);
            log.debug("Object schema converted to Connect schema for connector: {}", connectorName);
        } catch (Exception e) {
            errorMessage = String.format("Error initializing Connectivity Pack client or processing schema. %s",
                    e.getMessage());
            log.error(errorMessage, e);
            stop();
            throw new ConnectException(errorMessage);
        }

        try {
            // The offset is passed through unchanged, so the subscription resumes from the
            // position the caller supplies.
            subscriptionResponse = connectivityPackSourceConnectorClient.subscribe(offset,
                    createSubscriptionListener());
        } catch (Exception e) {
            errorMessage = String.format("Connectivitypack client subscription failed. %s", e.getMessage());
            log.error(errorMessage, e);
            stop();
            throw new ConnectException(errorMessage);
        }

        log.info("Subscription successfully created for connector: {} with id: {} with offset: {}",
                connectorName, subscriptionResponse.getId(), offset);
    }

    /**
     * Runs on the listener's callback. A failure here, for example in a subclass `filterPayload`,
     * stops the whole source rather than skipping the message.
     */
    public void bufferMessage(final JsonNode data, final Object offset) {

        try {
            log.info("Received message at offset {}: {}", offset, data);

            JsonNode filteredPayload = filterPayload(data);
            // Keeps the stream position with the payload so the SourceRecord later carries it as
            // its offset.
            FetchedRecord fetchedRecord = new FetchedRecord(offset, filteredPayload);
            fetchedRecords.add(fetchedRecord);

        } catch (Exception e) {
            log.error("Failed to buffer message: ", e);
            stop();
        }
    }

    /**
     * Identity by default. Subclasses override it to drop or reshape fields before they are
     * queued.
     */
    public JsonNode filterPayload(JsonNode data) {
        return data;
    }

    /**
     * Identity by default. It runs before schema conversion in `start`.
     */
    public JsonNode filterObjectSchema(JsonNode objectSchema) {
        return objectSchema;
    }

    @Override
    public List<SourceRecord> getResponses() {
        log.trace("Entering getResponses method");
        // Fast path that avoids allocating when nothing has arrived since the last poll.
        if (fetchedRecords.isEmpty()) {
            return emptySourceRecords;
        }

        List<FetchedRecord> items = new ArrayList<>();
        FetchedRecord record;
        // Polls until null, so messages queued while draining are included in this batch. Each
        // record is removed exactly once, even with concurrent writers.
        while ((record = fetchedRecords.poll()) != null) {
            items.add(record);
        }
        if (log.isDebugEnabled()) {
            log.debug("Fetched {} records from the queue", items.size());
        }

        List<SourceRecord> sourceRecords = items.stream()
                .map(fetchRecord -> {
                    if (log.isTraceEnabled()) {
                        log.trace("Converting fetched record at position {}", fetchRecord.position());
                    }
                    // Converts with the schema built in `start`, so payloads must match the
                    // filtered object schema.
                    Struct recordValue = Json2StructRecordConverter.toStruct(fetchRecord.data(), recordSchema);
                    return recordFactory.createSourceRecord(this.recordSchema, recordValue, fetchRecord.position());
                })
                .collect(Collectors.toList());

        if (log.isDebugEnabled()) {
            log.debug("Converted {} fetched records to SourceRecords", sourceRecords.size());
        }

        log.trace("Exiting getResponses method");
        return sourceRecords;
    }

    @Override
    public Map<String, String> getClientProps(Map<String, String> props) {

        return new HashMap<>(props);
    }

    @Override
    public boolean isRunning() {
        return this.running.get();
    }

    /**
     * Protected so subclasses can supply their own factory. It is called during `start`, right
     * after client initialization.
     */
    protected void setRecordFactory(Map<String, String> clientProps) {
        this.recordFactory = RecordFactory.from(clientProps);
    }

    /**
     * Each callback runs on the client's thread. Close and error both set `errorMessage` before
     * calling `stop`, so `isRunning` turns false while `getErrorMessage` explains why.
     */
    private IConnectivityPackSubscriptionListener createSubscriptionListener() {
        return new IConnectivityPackSubscriptionListener() {
            @Override
            public void onMessage(SubscriptionContext ctx, MessageEnvelope message) {

                log.debug("Received message [subscription: {}] [object: {}] [position: {}]",
                        ctx.getId(), recordFactory.getObject(), message.getStreamPosition());

                log.trace("Message content: {}", message.getData());

                // Buffers only; conversion to SourceRecords is deferred to the poll thread in
                // `getResponses`.
                bufferMessage(message.getData(), message.getStreamPosition());
            }

            @Override
            public void onClose(SubscriptionContext ctx, CloseReason closeReason) {
                log.info("Subscription closed [id: {}] [reason: {}] [code: {}]",
                        ctx.getId(), closeReason.getMessage(), closeReason.getCode());

                log.debug("Subscription context at close: {}", ctx);

                errorMessage = String.format("Subscription closed [id: %s] [reason: %s] [code: %s]",
                        ctx.getId(), closeReason.getMessage(),
                        closeReason.getCode());

                // A closed subscription will deliver no more messages, so the source marks itself
                // stopped and closes its websocket.
                stop();
            }

            @Override
            public void onError(SubscriptionContext ctx, Exception ex) {

                log.error("Subscription error occurred [id: {}] [message: {}]", ctx.getId(), ex.getMessage());
                log.debug("Subscription context at error: {}", ctx);

                errorMessage = String.format("Subscription error [id: %s] [Message: %s]", ctx.getId(), ex.getMessage());

                // Treated like a close: the source stops and does not retry here.
                stop();
            }
        };
    }

    @Override
    public String toString() {
        // Reads `running` through `get()` so the string shows the current flag value.
        return "AbstractConnectorSource [configFactory=" + configFactory + ", connectorName=" + connectorName
                + ", fetchedRecords=" + fetchedRecords + ", connectivityPackSourceConnectorClient="
                + connectivityPackSourceConnectorClient + ", subscriptionResponse=" + subscriptionResponse
                + ", recordFactory=" + recordFactory + ", config=" + config + ", recordSchema=" + recordSchema
                + ", running=" + running.get() + "]";
    }

    @Override
    public String getErrorMessage() {
        // Null after a successful start, until a failure or subscription close sets it.
        return this.errorMessage;
    }

}
