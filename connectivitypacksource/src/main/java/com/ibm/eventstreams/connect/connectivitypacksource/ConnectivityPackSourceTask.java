/*
 * Runs one Kafka Connect source task that hands the framework records taken from a data source
 * supplied by the task configuration. start parses the properties into a config and reads
 * objectName and eventType. It then starts the data source with any offset already committed for
 * that object and event type, so that a restarted task resumes from it. poll only forwards
 * whatever the data source has buffered, and fails the task once the source reports it is no
 * longer running. stop shuts the source down and drops the reference to it.
 */
package com.ibm.eventstreams.connect.connectivitypacksource;

import com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.utils.Constants;
import com.ibm.eventstreams.connect.connectivitypacksource.datasources.ConnectorFactory;
import com.ibm.eventstreams.connect.connectivitypacksource.record.RecordFactory;
import com.ibm.eventstreams.connect.connectivitypacksource.utils.ConnectorUtils;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.errors.RetriableException;
import org.apache.kafka.connect.source.SourceRecord;
import org.apache.kafka.connect.source.SourceTask;
import org.apache.kafka.connect.storage.OffsetStorageReader;

@Slf4j
@Getter
@Setter
public class ConnectivityPackSourceTask extends SourceTask {

    /**
     * Built from the task properties in initializeConfig; it also supplies the data source.
     */
    private ConnectivityPackSourceConfig config;
    private ConnectorFactory dataSource;
    /**
     * objectName and eventType are raw property values; together they form the partition key used
     * to look up the stored offset.
     */
    private String objectName;
    private String eventType;

    @Override
    public String version() {
        return ConnectivityPackSourceConnector.VERSION;
    }

    @Override
    public void start(final Map<String, String> props) {
        log.trace("[{}] Entry {}.start, props={}", Thread.currentThread().getId(), this.getClass().getName(), props);
        try {
            log.info("Starting task {}", Thread.currentThread().getId());

            // Order matters: initializeDataSource reads config and the partition key fields that
            // initializeConfig sets.
            initializeConfig(props);
            initializeDataSource();

            // Log the initial offset for debugging/tracking purposes
            log.info("DataSource started for object: {}, eventType: {}, initialOffset: {}", objectName, eventType, getPersistedOffset());
        } catch (Exception e) {
            log.error("Task {} encountered an error during startup", Thread.currentThread().getId(), e);
            // Any startup failure, including one thrown by the data source, is wrapped in a
            // ConnectException so the framework marks the task as failed.
            throw new ConnectException("Failed to start task", e);
        } finally {
            log.trace("[{}] Exit {}.start, props={}", Thread.currentThread().getId(), this.getClass().getName(), props);
        }
    }

    void initializeConfig(Map<String, String> props) {
        config = new ConnectivityPackSourceConfig(props);
        objectName = config.originalsStrings().get(Constants.OBJECT_CONFIG);
        eventType = config.originalsStrings().get(Constants.EVENT_CONFIG);
    }

    void initializeDataSource() throws Exception {
        dataSource = config.getDataSource();

        // Get the persisted offset and pass it to the ConnectorFactory
        Object offset = getPersistedOffset();
        // On a first run the offset passed here is null; the data source receives both the parsed
        // config and the raw string properties.
        dataSource.start(config, config.originalsStrings(), offset);
    }

    @Override
    public List<SourceRecord> poll() throws InterruptedException, RetriableException, ConnectException {
        log.trace("[{}] Entry {}.poll", Thread.currentThread().getId(), this.getClass().getName());

        // A stopped data source is treated as fatal rather than retriable. The error message it
        // recorded, if any, becomes the exception text; otherwise a generic message is used.
        if (!dataSource.isRunning()) {
            String errorMessage = "Connectivity-pack connection is closed";
            if (dataSource.getErrorMessage() != null) {
                log.error(dataSource.getErrorMessage());
                throw new ConnectException(dataSource.getErrorMessage());
            } else {
                log.error(errorMessage);
                throw new ConnectException(errorMessage);
            }
        }

        // An empty list is returned as is, so the framework simply calls poll again.
        List<SourceRecord> records = dataSource.getResponses();
        if (records.isEmpty()) {
            log.trace("No records found in current poll");
        }

        log.trace("Fetched {} records for object: {}", records.size(), objectName);
        return records;
    }

    @Override
    public void stop() {
        log.trace("[{}] Entry {}.stop", Thread.currentThread().getId(), this.getClass().getName());
        log.info("Stopping task");

        try {
            // Errors while stopping are only logged so that shutdown completes, and the finally
            // block clears the reference even if stop throws.
            dataSource.stop();
        } catch (Exception e) {
            log.warn("Error while closing the websocket connections", e);
        } finally {
            dataSource = null;
        }
        log.trace("[{}]  Exit {}.stop", Thread.currentThread().getId(), this.getClass().getName());
    }

    /**
     * Retrieves the offset which was stored in Kafka so it can be retrieved in case of restarts
     * @return  If an offset has been stored then it will return the offset else returns null
     */
    protected Object getPersistedOffset() {
        log.trace("[{}] Entry {}.getPersistedOffset", Thread.currentThread().getId(), this.getClass().getName());

        OffsetStorageReader offsetReader = getOffsetStorageReader();
        if (offsetReader == null) {
            log.warn("OffsetStorageReader is null, returning null");
            log.trace("[{}] Exit {}.getPersistedOffset with empty offset", Thread.currentThread().getId(), this.getClass().getName());
            return null;
        }

        //Getting the current partition map
        Map<String, String> partition = ConnectorUtils.getObjectEventTypeMap(objectName, eventType);
        // The lookup only finds an offset if this partition map equals the one the records were
        // written with.
        log.info("Partition for the offset from the offsetReader is {}", partition);

        // check if reading from the persisted offsets
        Map<String, Object> offset = offsetReader.offset(partition);

        // No offset has been committed for this partition yet, as on a first run.
        if (offset == null) {
            log.info("Offset is null for object: {}, eventType: {}, returning an null offset", objectName, eventType);
            log.trace("[{}] Exit {}.getPersistedOffset with empty offset", Thread.currentThread().getId(), this.getClass().getName());
            return null;
        }

        log.info("Last committed offset for object: {}, eventType: {} is {}", objectName, eventType, offset);

        // Only the value under the SOURCE_OFFSET key is returned; if the stored map lacks that key
        // the result is null, the same as having no offset.
        Object offsetValue = offset.get(RecordFactory.SOURCE_OFFSET);

        log.trace("[{}] Exit {}.getPersistedOffset with offset: {}", Thread.currentThread().getId(), this.getClass().getName(), offset);
        return offsetValue;
    }

    private OffsetStorageReader getOffsetStorageReader() {
        // The framework sets context through initialize, so it is null when the task runs without
        // that call.
        if (context == null) {
            log.debug("No context - assuming that this is the first time the Connector has run");
            return null;
        }

        if (context.offsetStorageReader() == null) {
            log.debug("No offset reader - assuming that this is the first time the Connector has run");
            return null;
        }

        return context.offsetStorageReader();
    }
}
