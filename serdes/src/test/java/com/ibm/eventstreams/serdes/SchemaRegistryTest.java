/*
 * Builds SchemaRegistry clients from the shared fixture's properties, each case changing one
 * property, and checks how they authenticate, what they throw for a bad or missing setting, and
 * how often they call the registry stub. The stub's request counter measures caching, because it
 * counts every request the stub answers, whatever its status.
 */
package com.ibm.eventstreams.serdes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.eventstreams.serdes.exceptions.InvalidPropertyValueException;
import com.ibm.eventstreams.serdes.exceptions.PropertyNotFoundException;
import com.ibm.eventstreams.serdes.exceptions.SchemaRegistryAuthException;

import java.util.Map;
import java.util.Properties;

import org.apache.kafka.common.errors.SerializationException;
import org.junit.jupiter.api.Test;

/**
 * The registry client as the serdes build it from client properties.
 */
class SchemaRegistryTest {
    static final RegistryFixture registry = RegistryFixture.INSTANCE;

    @Test
    void authenticatesFromJaasConfig() throws Exception {
        Properties scram = registry.properties();
        scram.put("sasl.jaas.config", "org.apache.kafka.common.security.scram.ScramLoginModule required username=\"user\" password=\"" + RegistryFixture.SECRET + "\";");
        // The stub checks only the password, so a SCRAM login module with a different user name is
        // expected to work as well as PLAIN.
        assertEquals("Orders", new SchemaRegistry(scram).getSchema("orders", 1).getName());
        // The name and version name come from the orders schema file that the stub loads; the stub
        // numbers versions from 1 in file order.
        assertEquals("1.0.0", new SchemaRegistry(registry.properties()).getSchema("orders", 1).getVersionName());

        Properties refused = registry.properties();
        refused.put("sasl.jaas.config", "org.apache.kafka.common.security.plain.PlainLoginModule required username=\"token\" password=\"wrong\";");
        // The stub answers 401 to a wrong password, which the client is expected to report as
        // SchemaRegistryAuthException.
        assertThrows(SchemaRegistryAuthException.class, () -> new SchemaRegistry(refused).getSchema("orders", 1));

        Properties unknown = registry.properties();
        unknown.put("sasl.jaas.config", "com.example.OtherLoginModule required;");
        // The lambda only constructs the client, so an unknown login module is expected to fail
        // already in the constructor.
        assertThrows(InvalidPropertyValueException.class, () -> new SchemaRegistry(unknown));
    }

    @Test
    void serdesRefuseAConfigWithoutTheApiUrl() {
        Properties noUrl = registry.properties();
        noUrl.remove(SchemaRegistryConfig.PROPERTY_API_URL);
        assertThrows(PropertyNotFoundException.class, () -> new SchemaRegistry(noUrl));
        SerializationException e = assertThrows(SerializationException.class,
                () -> new EventStreamsDeserializer().configure(Map.of("sasl.jaas.config", "x"), false));
        assertInstanceOf(PropertyNotFoundException.class, e.getCause());
    }

    @Test
    void fetchesEachVersionOnceUntilTheRefreshRatePasses() throws Exception {
        SchemaRegistry cached = new SchemaRegistry(registry.properties());
        int before = registry.stub.requestCount();
        cached.getSchema("orders", 1);
        cached.getSchema("orders", 1);
        cached.getSchema("orders", 2);
        // Version 1 is fetched once and its repeat comes from the cache, and version 2 is fetched
        // once, so the count rises by exactly 2.
        assertEquals(before + 2, registry.stub.requestCount());

        Properties refreshing = registry.properties();
        // A refresh rate of 0 makes a cached entry due at once; the 5 ms sleep makes sure the
        // clock has moved past the first fetch.
        refreshing.put(SchemaRegistryConfig.PROPERTY_SCHEMA_CACHE_REFRESH_RATE, 0L);
        SchemaRegistry stale = new SchemaRegistry(refreshing);
        stale.getSchema("orders", 1);
        int afterFirst = registry.stub.requestCount();
        Thread.sleep(5);
        stale.getSchema("orders", 1);
        // The test lets the refetch arrive after the call returns, polling the counter every 20 ms
        // for up to five seconds.
        long deadline = System.currentTimeMillis() + 5000;
        while (registry.stub.requestCount() == afterFirst && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertTrue(registry.stub.requestCount() > afterFirst);
    }
}
