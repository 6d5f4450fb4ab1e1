/*
 * Runs the serializer and deserializer against the shared registry stub and the Orders schema it
 * serves, covering encodings, override schemas, version states, strict and permissive behaviour,
 * and key deserialization. Helpers configure each serde as a Kafka client would, build the schema
 * id and version headers, fetch a version's Avro schema through a new SchemaRegistry, and fill an
 * order record for it. Serializing with headers adds more headers to the same Headers object. The
 * tests then hand that object to the deserializer, so header state carries from one call to the
 * next.
 */
package com.ibm.eventstreams.serdes;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.eventstreams.serdes.exceptions.HeaderNotFoundException;
import com.ibm.eventstreams.serdes.exceptions.SchemaDisabledException;
import com.ibm.eventstreams.serdes.exceptions.SchemaMismatchException;
import com.ibm.eventstreams.serdes.exceptions.SchemaNotFoundException;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;
import org.apache.kafka.common.header.Headers;
import org.apache.kafka.common.header.internals.RecordHeaders;
import org.junit.jupiter.api.Test;

/**
 * The serializer and deserializer configured as a Kafka client configures them, against the
 * schema registry stand-in and its sample schema Orders (1: active, 2: deprecated, 3: disabled).
 */
class SerdesTest {
    static final RegistryFixture registry = RegistryFixture.INSTANCE;

    static EventStreamsSerializer serializer(Map<String, Object> config) {
        EventStreamsSerializer serializer = new EventStreamsSerializer();
        serializer.configure(config, false);
        return serializer;
    }

    /**
     * isKey is passed on to configure; only the key test below passes true.
     */
    static EventStreamsDeserializer deserializer(Map<String, Object> config, boolean isKey) {
        EventStreamsDeserializer deserializer = new EventStreamsDeserializer();
        deserializer.configure(config, isKey);
        return deserializer;
    }

    /**
     * The id "orders" is the stub's lowercased schema name, and the version is the stub's number
     * for it, counted from 1 in file order.
     */
    static Headers headers(String id, String version) {
        return HeaderFactory.createHeaders(Map.of(SchemaRegistryConfig.HEADER_MSG_SCHEMA_ID, id,
                SchemaRegistryConfig.HEADER_MSG_SCHEMA_VERSION, version));
    }

    static Schema schema(int version) throws Exception {
        return new SchemaRegistry(registry.properties()).getSchema("orders", version).getSchema();
    }

    static GenericRecord order(Schema schema) {
        GenericRecord record = new GenericData.Record(schema);
        record.put("id", "o-1");
        record.put("amount", 12.5);
        // note is set only when the given version defines it, so one helper fills records for
        // versions with and without that field.
        if (schema.getField("note") != null) {
            record.put("note", "old");
        }
        return record;
    }

    @Test
    void roundTripsBinaryAndJsonByHeaders() throws Exception {
        GenericRecord record = order(schema(1));
        // The deserializer always gets the plain config, so it is expected to choose the encoding
        // from the header the serializer wrote.
        for (String encoding : new String[] {"BINARY", "JSON"}) {
            Map<String, Object> config = registry.config();
            config.put(SchemaRegistryConfig.PROPERTY_ENCODING_TYPE, encoding);
            Headers headers = headers("orders", "1");
            byte[] bytes = serializer(config).serialize("orders", headers, record);

            assertArrayEquals(encoding.getBytes(StandardCharsets.UTF_8),
                    headers.lastHeader(SchemaRegistryConfig.HEADER_SCHEMA_ENCODING).value());
            // Only JSON output is expected to be text that starts with the id field; binary output
            // must not start that way.
            assertEquals(encoding.equals("JSON"), new String(bytes, StandardCharsets.UTF_8).startsWith("{\"id\":\"o-1\""));
            assertEquals(record, deserializer(registry.config(), false).deserialize("orders", headers, bytes));
        }
    }

    @Test
    void overrideSchemaServesRecordsWithoutHeadersAndRefusesOthers() throws Exception {
        Map<String, Object> config = registry.config();
        // The override names the schema by its name and version name ("Orders", "1.0.0"), not by
        // the lowercased id and number that the headers use.
        config.put(SchemaRegistryConfig.PROPERTY_SCHEMA_ID_OVERRIDE, "Orders");
        config.put(SchemaRegistryConfig.PROPERTY_SCHEMA_VERSION_OVERRIDE, "1.0.0");
        EventStreamsSerializer serializer = serializer(config);

        GenericRecord record = order(schema(1));
        // With no headers, only the override decides the schema; the deserializer then gets
        // hand-built headers plus the binary encoding header.
        byte[] bytes = serializer.serialize("orders", record);
        assertEquals(record, deserializer(registry.config(), false).deserialize("orders", headers("orders", "1")
                .add(SchemaRegistryConfig.HEADER_ENCODING_BINARY), bytes));

        // Headers naming the disabled version 3: the record matches the override, which is checked and whose id and version are added.
        Headers headers = headers("orders", "3");
        // The headers name disabled version 3, yet the record matches the override, so no
        // SchemaDisabledException is expected.
        serializer.serialize("orders", headers, record);
        // The last version header is expected to read 1, the override's version, after the 3 that
        // was put there.
        assertArrayEquals("1".getBytes(), headers.lastHeader(SchemaRegistryConfig.HEADER_MSG_SCHEMA_VERSION).value());

        // A version 2 record does not match the version 1 override, so it is expected to be
        // refused.
        assertThrows(SchemaMismatchException.class, () -> serializer.serialize("orders", order(schema(2))));
        // With no override, a version 1 record under headers naming version 2 is expected to be
        // refused as well.
        assertThrows(SchemaMismatchException.class, () -> serializer(registry.config()).serialize("orders", headers("orders", "2"), record));
    }

    @Test
    void disabledVersionIsRefusedAndDeprecatedOneServed() throws Exception {
        EventStreamsSerializer serializer = serializer(registry.config());
        GenericRecord disabled = new GenericData.Record(schema(3));
        disabled.put("id", "o-3");
        disabled.put("quantity", 2);
        Headers headers = headers("orders", "3");

        // The refusal is expected before any encoding header is written, which the next line
        // checks on the same Headers.
        assertThrows(SchemaDisabledException.class, () -> serializer.serialize("orders", headers, disabled));
        assertNull(headers.lastHeader(SchemaRegistryConfig.HEADER_SCHEMA_ENCODING));
        // Version 2 is deprecated but is still expected to serialize.
        assertNotNull(serializer.serialize("orders", headers("orders", "2"), order(schema(2))));
    }

    @Test
    void strictThrowsAndPermissiveSkipsMissingHeadersOrSchema() throws Exception {
        Map<String, Object> permissiveConfig = registry.config();
        permissiveConfig.put(SchemaRegistryConfig.PROPERTY_BEHAVIOR_TYPE, "PERMISSIVE");
        EventStreamsDeserializer strict = deserializer(registry.config(), false);
        EventStreamsDeserializer permissive = deserializer(permissiveConfig, false);
        // The payload's content does not matter: each case is expected to stop at the missing
        // headers or the unknown schema before decoding.
        byte[] bytes = {2, 'x'};
        // The test relies on the stub serving no "payments" schema, so looking it up gets a 404.
        Headers unknown = headers("payments", "1").add(SchemaRegistryConfig.HEADER_ENCODING_BINARY);

        assertThrows(HeaderNotFoundException.class, () -> strict.deserialize("orders", new RecordHeaders(), bytes));
        // Permissive behaviour is expected to give null where strict behaviour throws.
        assertNull(permissive.deserialize("orders", new RecordHeaders(), bytes));
        assertThrows(SchemaNotFoundException.class, () -> strict.deserialize("orders", unknown, bytes));
        assertNull(permissive.deserialize("orders", unknown, bytes));
    }

    @Test
    void keyDeserializerFallsBackToValueHeadersAndGivesGenericOutput() throws Exception {
        GenericRecord record = order(schema(1));
        Headers headers = headers("orders", "1");
        byte[] bytes = serializer(registry.config()).serialize("orders", headers, record);
        Map<String, Object> config = registry.config();
        config.put(SchemaRegistryConfig.PROPERTY_OUTPUT_GENERIC, true);

        // The key deserializer gets only the headers the value serializer wrote and is expected to
        // use them. With generic output set, it is expected to return a GenericRecord equal to the
        // original.
        Object key = deserializer(config, true).deserialize("orders", headers, bytes);
        assertInstanceOf(GenericRecord.class, key);
        assertEquals(record, key);
    }
}
