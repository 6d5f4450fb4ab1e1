package com.ibm.eventstreams.connect.connectivitypacksource.record;

import com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.utils.Constants;
import com.ibm.eventstreams.connect.connectivitypacksource.utils.ConnectorUtils;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.source.SourceRecord;

/**
 * Builds SourceRecords for the single topic, object and event type read from connector config.
 */
@Slf4j
@Getter
public class RecordFactory {

    /**
     * The topic name
     */
    private String topic;

    /**
     * The object name
     */
    private String object;

    /**
     * The event type
     */
    private String eventType;

    /**
     * The key of the offset in the source offset map
     */
    public static final String SOURCE_OFFSET = "offset";

    /**
     * Private Constructor for the record factory
     *
     * @param topic     The name of the topic
     * @param object    The name of the object
     * @param eventType The type of event
     */
    private RecordFactory(String topic, String object, String eventType) {
        this.topic = topic;
        this.object = object;
        this.eventType = eventType;
    }

    /**
     * Util function to create the record factory from the configuration
     *
     * @param config The configuration
     *
     * @return The record factory abstraction for generating record
     */
    public static RecordFactory from(Map<String, ?> config) {
        // All three settings are required, and a missing one throws ConfigException. A non-String
        // value throws ClassCastException from the cast instead.
        String topic = Optional.ofNullable((String) config.get(Constants.TOPIC))
                .orElseThrow(() -> new ConfigException("Topic is missing in config"));

        String object = Optional.ofNullable((String) config.get(Constants.OBJECT_CONFIG))
                .orElseThrow(() -> new ConfigException("Object config is missing"));

        String eventType = Optional.ofNullable((String) config.get(Constants.EVENT_CONFIG))
                .orElseThrow(() -> new ConfigException("Event type is missing"));

        return new RecordFactory(topic, object, eventType);
    }

    /**
     * Util function to generate the source record
     *
     * @param recordSchema The record schema
     * @param recordValue The record value
     * @param streamPosition The position of the stream
     *
     * @return the source record
     */
    public SourceRecord createSourceRecord(Schema recordSchema, Struct recordValue, Object streamPosition) {
        log.debug("Creating SourceRecord for object: {}, eventType: {}, topic: {}", object, eventType, topic);
        // Records carry no key, so the key schema and key are both null.
        return new SourceRecord(
                createSourcePartition(),
                createSourceOffset(streamPosition),
                topic,
                null,
                null,
                recordSchema,
                recordValue
        );
    }

    /**
     * Util function to create the source partition
     *
     * @return The source partition in a map
     */
    private Map<String, String> createSourcePartition() {
        // The partition is keyed by object and event type, so each pair keeps its own committed
        // offset.
        return ConnectorUtils.getObjectEventTypeMap(object, eventType);
    }

    /**
     * Util function to create the source offset
     *
     * @param offset The source offset
     *
     * @return The offset in a map
     */
    private Map<String, Object> createSourceOffset(Object offset) {
        // The position is stored under "offset". singletonMap accepts null, so a null position is
        // kept as null.
        return Collections.singletonMap(SOURCE_OFFSET, offset);
    }
}
