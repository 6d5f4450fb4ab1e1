/*
 * Starts ConnectivityPackSourceTask from the connector's own task configs, with a
 * SourceTaskContext whose offset reader returns a chosen stored offset. The tests then post events
 * to the stub through ServiceFixture and poll until records arrive or a deadline passes. They
 * cover record shape and topic, resuming after a stored offset, and failure and restart after the
 * service closes the websocket.
 */
package com.ibm.eventstreams.connect.connectivitypacksource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.eventstreams.connect.connectivitypacksource.datasources.ConnectorFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.source.SourceRecord;
import org.apache.kafka.connect.source.SourceTaskContext;
import org.apache.kafka.connect.storage.OffsetStorageReader;
import org.junit.jupiter.api.Test;

/**
 * Tasks started from the connector's own task configs, streaming from the stand-in's feed.
 */
class TaskTest {

    /**
     * Finds the task config for one object and event type among the three that taskConfigs(3)
     * returns.
     */
    static Map<String, String> taskConfig(String object, String eventType) {
        ConnectivityPackSourceConnector connector = new ConnectivityPackSourceConnector();
        connector.start(ServiceFixture.connectorConfig());
        return connector.taskConfigs(3).stream()
                .filter(task -> task.get("connectivitypack.connector.object").equals(object)
                        && task.get("connectivitypack.connector.eventType").equals(eventType))
                .findFirst().get();
    }

    /**
     * storedOffset is returned only for the partition of this object and event type, and null for
     * any other, as for a task with nothing stored.
     */
    static ConnectivityPackSourceTask start(String object, String eventType, Map<String, Object> storedOffset) {
        assertTrue(ServiceFixture.STUB != null);
        Map<String, String> config = taskConfig(object, eventType);
        ConnectivityPackSourceTask task = new ConnectivityPackSourceTask();
        task.initialize(new SourceTaskContext() {
            public Map<String, String> configs() {
                return config;
            }

            public OffsetStorageReader offsetStorageReader() {
                return new OffsetStorageReader() {
                    public <T> Map<String, Object> offset(Map<String, T> partition) {
                        return partition.equals(Map.of("object", object, "eventType", eventType)) ? storedOffset : null;
                    }

                    public <T> Map<Map<String, T>, Map<String, Object>> offsets(Collection<Map<String, T>> partitions) {
                        // Throws if the task ever asks for several partitions at once.
                        throw new UnsupportedOperationException();
                    }
                };
            }
        });
        task.start(config);
        return task;
    }

    /**
     * Polls every 20 ms until count records arrive or ten seconds pass. It can return fewer
     * records, and the caller's assertions then fail.
     */
    static List<SourceRecord> poll(ConnectivityPackSourceTask task, int count) throws Exception {
        List<SourceRecord> records = new ArrayList<>();
        long deadline = System.currentTimeMillis() + 10_000;
        while (records.size() < count && System.currentTimeMillis() < deadline) {
            records.addAll(task.poll());
            Thread.sleep(20);
        }
        return records;
    }

    @Test
    void streamsEventsAsStructsOnTheirTopic() throws Exception {
        // Started with no stored offset, the task receives the event posted after it subscribes.
        ConnectivityPackSourceTask task = start("Account", "CREATED", null);
        String position = ServiceFixture.postEvent("Account", "CREATED", "{\"Id\":\"001\",\"Name\":\"Acme\",\"AnnualRevenue\":1200.5,"
                + "\"IsActive\":true,\"BillingAddress\":{\"City\":\"Leeds\",\"Country\":\"UK\"},\"Tags\":[\"key\",\"new\"],\"ReplayId\":\"77\"}");
        List<SourceRecord> records = poll(task, 1);
        task.stop();

        assertEquals(1, records.size());
        SourceRecord record = records.get(0);
        assertEquals("Account-CREATED", record.topic());
        assertEquals(Map.of("object", "Account", "eventType", "CREATED"), record.sourcePartition());
        // Stored offsets are found by the partition's serialized bytes, so its key order must not vary.
        assertEquals(List.of("eventType", "object"), List.copyOf(record.sourcePartition().keySet()));
        assertEquals(Map.of("offset", position), record.sourceOffset());
        Struct value = (Struct) record.value();
        // ReplayId is in the event JSON but not in the record schema.
        assertNull(value.schema().field("ReplayId"));
        assertEquals("Acme", value.getString("Name"));
        assertEquals(1200.5, value.getFloat64("AnnualRevenue"));
        assertEquals(true, value.getBoolean("IsActive"));
        assertEquals("Leeds", value.getStruct("BillingAddress").getString("City"));
        assertEquals(List.of("key", "new"), value.getArray("Tags"));
    }

    @Test
    void resumesAfterTheStoredOffset() throws Exception {
        // All three events are posted before the task starts, so only the stored offset decides
        // what it replays.
        String first = ServiceFixture.postEvent("Account", "UPDATED", "{\"Id\":\"r1\",\"BillingAddress\":{}}");
        ServiceFixture.postEvent("Account", "UPDATED", "{\"Id\":\"r2\",\"BillingAddress\":{}}");
        String last = ServiceFixture.postEvent("Account", "UPDATED", "{\"Id\":\"r3\"}");

        // Resuming after the first position should deliver r2 and r3 only.
        ConnectivityPackSourceTask task = start("Account", "UPDATED", Map.of("offset", first));
        List<SourceRecord> records = poll(task, 2);
        // The extra pause and poll would catch a third record, such as r1 being replayed, and make
        // the list check fail.
        Thread.sleep(200);
        records.addAll(task.poll());
        task.stop();

        assertEquals(List.of("r2", "r3"), records.stream().map(r -> ((Struct) r.value()).getString("Id")).collect(Collectors.toList()));
        // Each record's offset is its event's stream position, so the last record carries the
        // third position.
        assertEquals(Map.of("offset", last), records.get(1).sourceOffset());
        // Events that leave out the nested object or the array still make valid records.
        records.forEach(r -> ((Struct) r.value()).validate());
    }

    @Test
    void failsThePollWhenTheServiceClosesTheWebsocket() throws Exception {
        ConnectivityPackSourceTask task = start("Contact", "CREATED", null);
        // Closes every open websocket from the stub's side with code 1001.
        ServiceFixture.STUB.closeWebsockets(1001, "service going away");

        long deadline = System.currentTimeMillis() + 10_000;
        ConnectException failure = null;
        // Polls until a poll throws ConnectException or ten seconds pass. failure stays null if
        // nothing is thrown.
        while (failure == null && System.currentTimeMillis() < deadline) {
            try {
                task.poll();
                Thread.sleep(20);
            } catch (ConnectException e) {
                failure = e;
            }
        }
        // The stopped source can be started again.
        ConnectorFactory source = task.getDataSource();
        // Starting the same data source again after the failure shows it can be restarted.
        source.start(task.getConfig(), task.getConfig().originalsStrings(), null);
        assertTrue(source.isRunning());
        task.stop();
        // The failure message must carry the close reason and code, and must not show a null
        // subscription id.
        assertTrue(failure != null && failure.getMessage().contains("[reason: service going away] [code: 1001]"), String.valueOf(failure));
        assertFalse(failure.getMessage().contains("[id: null]"), failure.getMessage());
    }
}
