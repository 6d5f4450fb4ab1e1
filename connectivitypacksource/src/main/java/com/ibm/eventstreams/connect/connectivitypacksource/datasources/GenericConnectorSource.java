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
import org.apache.kafka.connect.source.SourceRecord;

/**
 * Base source that subscribes through the client and buffers messages pushed to listener
 * callbacks. It converts them to SourceRecords only when getResponses is polled. Subclasses may
 * change client props, the record factory, and the schema and payload filters.
 */
@Slf4j
public class GenericConnectorSource implements ConnectorFactory {

  private final Function<Map<String, ?>, AbstractConfig> configFactory;
  private final String connectorName;
  /**
   * Listener callbacks add to this while getResponses drains it, so it uses a concurrent queue
   * rather than locking.
   */
  private final ConcurrentLinkedQueue<FetchedRecord> fetchedRecords = new ConcurrentLinkedQueue<>();
  private ConnectivityPackSourceConnectorClient connectivityPackSourceConnectorClient;
  private SubscriptionResponse subscriptionResponse;
  protected RecordFactory recordFactory;
  private AbstractConfig config;
  protected Schema recordSchema;
  /**
   * Only start sets this, and only from false. Stop and a failed start clear it.
   */
  private final AtomicBoolean running = new AtomicBoolean(false);
  /**
   * Set by onClose or onError and cleared at each start. Null means no error was recorded.
   */
  private String errorMessage;

  /**
   * Constructs a new GenericConnectorSource with the given connector name. Uses the default
   * configuration factory.
   *
   * @param connectorName the name of the connector.
   */
  public GenericConnectorSource(String connectorName) {
    this(connectorName, ConnectivityPackSourceConfig::new);
  }

  /**
   * Constructs a new GenericConnectorSource with the given connector name and configuration
   * factory.
   *
   * @param connectorName the name of the connector.
   * @param configFactory function to create an AbstractConfig from a configuration map.
   */
  public GenericConnectorSource(
      String connectorName, Function<Map<String, ?>, AbstractConfig> configFactory) {
    this.configFactory = configFactory;
    this.connectorName = connectorName;
    this.connectivityPackSourceConnectorClient = new ConnectivityPackSourceConnectorClientImpl();
  }

  /**
   * Returns the configuration associated with this factory.
   *
   * @return the {@link AbstractConfig} instance containing the source configuration.
   */
  @Override
  public AbstractConfig getConfig() {
    return config;
  }

  /**
   * Configures the connector factory with the given configuration map.
   *
   * @param configs configuration properties.
   */
  @Override
  public void configure(Map<String, ?> configs) {
    this.config = configFactory.apply(configs);
  }

  /**
   * Starts the connector source with the provided configuration properties and offset.
   *
   * @param props the configuration properties map.
   * @param offset the offset to start from.
   */
  @Override
  public void start(AbstractConfig config, Map<String, String> props, Object offset)
      throws Exception {
    // The config argument is not used here; getConfig returns what configure built.
    start(props, offset);
  }

  /** Stops the connector source and closes any open subscriptions or WebSocket connections. */
  @Override
  public synchronized void stop() {
    // Names are read before the client is dropped. Placeholders are used when stop runs before
    // start created a record factory.
    String object = recordFactory != null && recordFactory.getObject() != null ? recordFactory.getObject() : "Unknown Object";
    String eventType = recordFactory != null && recordFactory.getEventType() != null ? recordFactory.getEventType() : "Unknown EventType";
    if (connectivityPackSourceConnectorClient != null) {
      if (connectivityPackSourceConnectorClient.getWebsocketClient() != null) {
        connectivityPackSourceConnectorClient.getWebsocketClient().close(WebSocket.NORMAL_CLOSURE,
          String.format("Websocket disconnected for object: %s and eventType: %s",
              object,
              eventType));
      }
      // With the client nulled, a second stop (such as onClose firing after this close) only
      // resets the flag and logs. Stops on the task and listener threads take turns. A later
      // start makes a new client.
      connectivityPackSourceConnectorClient = null;
    }
    running.set(false);
    log.info(
        "Connector source: {} stopped successfully for object: {} and eventType: {}",
        connectorName,
        object,
        eventType);
  }

  public void setConnectivityPackConnectorClient(
      ConnectivityPackSourceConnectorClient connectivityPackSourceConnectorClient) {
    this.connectivityPackSourceConnectorClient = connectivityPackSourceConnectorClient;
  }

  /**
   * Starts the connector source with the provided configuration properties and offset.
   *
   * <p>This method initializes the connector client, retrieves the object schema, converts it to a
   * Connect-compatible schema, and creates a new subscription.
   *
   * @param props the configuration properties map containing connectivity and authentication
   *     details.
   * @param offset the stream position or offset from which to start receiving data.
   * @throws Exception if the connector fails to start or subscription creation fails.
   */
  public void start(Map<String, String> props, Object offset) throws Exception {
    // compareAndSet lets exactly one caller proceed. Others return without touching the client.
    if (!running.compareAndSet(false, true)) {
      log.warn("Attempted to start an already running connector.");
      return;
    }
    errorMessage = null;
    log.trace("Entering start method with props: {} and offset: {}", props.keySet(), offset);

    // stop drops the client, so a source started again after a stop gets a new one.
    if (connectivityPackSourceConnectorClient == null) {
      connectivityPackSourceConnectorClient = new ConnectivityPackSourceConnectorClientImpl();
    }
    try {
      // The client must be initialized before getObjectSchema and subscribe. The record factory is
      // built from the same derived props.
      Map<String, String> clientProps = getClientProps(props);
      connectivityPackSourceConnectorClient.initialize(clientProps);
      log.debug("Client initialized successfully for connector: {}", connectorName);

      // This must be set before subscribe, because onMessage logs recordFactory.getObject() and
      // getResponses builds records with it.
      setRecordFactory(clientProps);

      JsonNode objectSchema = connectivityPackSourceConnectorClient.getObjectSchema();
      // The schema goes through the same hook family as payloads, so the Struct fields match the
      // filtered messages.
      JsonNode filteredObjSchema = filterObjectSchema(objectSchema);
      recordSchema = Json2StructRecordConverter.toConnectSchema(filteredObjSchema);
      log.debug("Object schema converted to Connect schema for connector: {}", connectorName);
    
      // Subscribing comes last so callbacks find recordFactory and recordSchema already set.
      subscriptionResponse =
          connectivityPackSourceConnectorClient.subscribe(offset, createSubscriptionListener());
      log.info("Subscription successfully created for connector: {} with id: {} with offset: {}",
          connectorName, subscriptionResponse.getId(), offset);
    } catch (Exception e) {
      // A failed start leaves the source stopped, so it can be started again.
      running.set(false);
      throw e;
    }
  }

  /**
   * Buffers the received message data into the internal queue for later processing.
   *
   * <p>This method is typically called by the subscription listener when a new message is received.
   *
   * @param data the JSON payload of the received message.
   * @param offset the stream position or offset of the message.
   */
  public void bufferMessage(JsonNode data, Object offset) {
    try {
      log.info("Received message at offset {}: {}", offset, data);
      // Payloads are filtered before queuing, so queued data matches the filtered schema.
      JsonNode filteredPayload = filterPayload(data);
      FetchedRecord fetchedRecord = FetchedRecord.from(filteredPayload, offset);
      fetchedRecords.add(fetchedRecord);
    } catch (Exception e) {
      // Any failure stops the whole source instead of skipping the message. Records already queued
      // stay in the queue.
      log.error("Failed to buffer message: ", e);
      stop();
    }
  }

  /**
   * Identity hook. Subclasses may change the node in place and return it.
   */
  public JsonNode filterPayload(final JsonNode data) {
    return data;
  }

  /**
   * Identity hook. SalesforceSource removes the same field here and in filterPayload.
   */
  public JsonNode filterObjectSchema(final JsonNode objSchema) {
    return objSchema;
  }


  /**
   * Retrieves all buffered {@link FetchedRecord} instances, converts them to {@link SourceRecord}
   * objects, and returns them as a list.
   *
   * <p>The buffered records are removed from the internal queue during this operation.
   *
   * @return a list of {@link SourceRecord} objects created from the buffered records.
   */
  @Override
  public List<SourceRecord> getResponses() {
    log.trace("Entering getResponses method");

    List<FetchedRecord> items = new ArrayList<>();
    FetchedRecord record;
    // Drains until poll returns null, in FIFO order. An empty queue yields an empty list.
    while ((record = fetchedRecords.poll()) != null) {
      items.add(record);
    }
    log.debug("Fetched {} records from the queue", items.size());

    List<SourceRecord> sourceRecords =
        items.stream()
            .map(
                r -> {
                  log.trace("Converting fetched record at position {}", r.getPosition());
                  Struct recordValue = Json2StructRecordConverter.toStruct(r.getData(), recordSchema);
                  return recordFactory.createSourceRecord(recordSchema, recordValue, r.getPosition());
                })
            .collect(Collectors.toList());

    log.debug("Converted {} fetched records to SourceRecords", sourceRecords.size());
    log.trace("Exiting getResponses method");
    return sourceRecords;
  }

  /**
   * Returns the client properties derived from the provided properties.
   *
   * @param props the original configuration properties.
   * @return a map of client configuration properties.
   */
  @Override
  public Map<String, String> getClientProps(final Map<String, String> props) {
    // Returns a copy, so subclasses can add keys without changing the caller's map.
    return new HashMap<>(props);
  }

  /**
   * Indicates whether the connector source is currently running.
   *
   * @return {@code true} if running, otherwise {@code false}.
   */
  @Override
  public boolean isRunning() {
    return running.get();
  }

  /**
   * Runs after client initialization and before subscribing. Subclasses may build a different
   * factory.
   */
  protected void setRecordFactory(final Map<String, String> clientProps) {
    recordFactory = RecordFactory.from(clientProps);
  }

  /**
   * Creates and returns an implementation of {@link IConnectivityPackSubscriptionListener} that
   * handles the subscription lifecycle events.
   *
   * <p>Specifically, it:
   * <ul>
   *   <li>Receives and buffers incoming messages using {@code bufferMessage()}.</li>
   *   <li>Sets the error message when the subscription is closed.</li>
   *   <li>Stops the connector gracefully when a closure or error occurs.</li>
   * </ul>
   *
   * @return a configured {@link IConnectivityPackSubscriptionListener} instance for managing
   *         subscription callbacks.
   */
  private IConnectivityPackSubscriptionListener createSubscriptionListener() {
    return new IConnectivityPackSubscriptionListener() {
      public void onMessage(SubscriptionContext ctx, MessageEnvelope message) {
        log.debug("Received message [subscription: {}] [object: {}] [position: {}]",
            ctx.getId(), 
            recordFactory.getObject(),
            message.getStreamPosition());
        log.trace("Message content: {}", message.getData());
        bufferMessage(message.getData(), message.getStreamPosition());
      }

      public void onClose(SubscriptionContext ctx, CloseReason closeReason) {
        log.info("Subscription closed [id: {}] [reason: {}] [code: {}]",
            ctx.getId(),
            closeReason.getMessage(),
            closeReason.getCode());
        log.debug("Subscription context at close: {}", ctx);
        
        // The message is stored before stop so callers see it alongside isRunning being false.
        errorMessage = String.format(
          "Subscription closed [id: %s] [reason: %s] [code: %s]",
          ctx.getId(),
          closeReason.getMessage(),
          closeReason.getCode()
        );

        stop();
      }

      public void onError(SubscriptionContext ctx, Exception exception) {
        log.error("Subscription error occurred [id: {}] [message: {}]",
            ctx.getId(), exception.getMessage());
        log.debug("Subscription context at error: {}", ctx);

        // Only the exception message is kept, not the stack trace.
        errorMessage = String.format(
          "Subscription error [id: %s] [Message: %s]",
          ctx.getId(),
          exception.getMessage()
        );

        stop();
      }
    };
  }

  @Override
  public String toString() {
    return "GenericConnectorSource [configFactory=" + configFactory + ", connectorName=" + connectorName
        + ", fetchedRecords=" + fetchedRecords + ", connectivityPackSourceConnectorClient="
        + connectivityPackSourceConnectorClient + ", subscriptionResponse=" + subscriptionResponse
        + ", recordFactory=" + recordFactory + ", config=" + config + ", recordSchema=" + recordSchema
        + ", running=" + running.get() + "]";
  }

  /**
   * Gets the error message if the connector source encountered an error.
   *
   * @return the error message, or {@code null} if no error occurred.
   */
  public String getErrorMessage() {
    return errorMessage;
  }
}
