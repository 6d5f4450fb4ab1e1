/*
 * Drives ConnectivityPackSourceConnector through validate, start and taskConfigs against the
 * ConnectivityPackStub that ServiceFixture starts. The tests expect errors found by the service,
 * such as an unknown object or event type, bad credentials or a missing secret, to be reported on
 * the objects entry. Local mistakes stay on their own entries. Each test starts from a fresh
 * connectorConfig map and changes one or two keys.
 */
package com.ibm.eventstreams.connect.connectivitypacksource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.kafka.common.config.Config;
import org.apache.kafka.common.config.ConfigValue;
import org.apache.kafka.common.errors.InvalidTopicException;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The connector as Connect drives it: validate, start and taskConfigs, against the stand-in.
 */
class ConnectorTest {

    @BeforeAll
    static void service() {
        // Reading STUB runs ServiceFixture's static initializer, which creates the certificate and
        // starts the stub. If that fails, every test in the class fails here.
        assertTrue(ServiceFixture.STUB != null);
    }

    /**
     * Checks that every entry other than objects has no errors, then returns the objects entry's
     * messages for the test to inspect.
     */
    static List<String> objectErrors(Map<String, String> config) {
        Config validated = new ConnectivityPackSourceConnector().validate(config);
        for (ConfigValue value : validated.configValues()) {
            if (!value.name().equals(ConnectivityPackSourceConfig.CONNECTIVITYPACK_SOURCE_OBJECTS)) {
                assertEquals(List.of(), value.errorMessages(), value.name());
            }
        }
        return validated.configValues().stream()
                .filter(value -> value.name().equals(ConnectivityPackSourceConfig.CONNECTIVITYPACK_SOURCE_OBJECTS))
                .findFirst().get().errorMessages();
    }

    @Test
    void validatesAGoodConfigurationClean() {
        assertEquals(List.of(), objectErrors(ServiceFixture.connectorConfig()));

        // The auth type may be given in any case; the service is sent it in upper case.
        Map<String, String> lowerCaseAuth = ServiceFixture.connectorConfig();
        // The auth type is given in lower case and must still validate without errors.
        lowerCaseAuth.put("connectivitypack.source.credentials.authType", "oauth2_password");
        assertEquals(List.of(), objectErrors(lowerCaseAuth));
    }

    @Test
    void putsServiceChecksOnTheObjectsEntry() {
        Map<String, String> missingEvent = ServiceFixture.connectorConfig();
        // The stub's Contact descriptor has no UPDATED event, so asking for UPDATED gives exactly
        // one error.
        missingEvent.put("connectivitypack.source.Contact.events", "UPDATED");
        List<String> errors = objectErrors(missingEvent);
        assertEquals(1, errors.size());
        assertTrue(errors.get(0).contains("Event type UPDATED not present in the Contact object descriptor"), errors.get(0));

        Map<String, String> unknownObject = ServiceFixture.connectorConfig();
        // Lead is both listed and given events, so only the lookup of the object itself can fail.
        unknownObject.put("connectivitypack.source.objects", "Lead");
        unknownObject.put("connectivitypack.source.Lead.events", "CREATED");
        assertTrue(objectErrors(unknownObject).get(0).contains("Object Lead not found"));
    }

    @Test
    void returnsMissingOrInvalidSettingsAsErrorsOfTheirEntries() {
        // Each row holds a key, the new value (null removes the key) and the single entry expected
        // to carry errors. For example, authType BASIC puts its error on the objects entry, not on
        // authType.
        for (String[] change : new String[][] {
                {"connectivitypack.source", "hubspot", "connectivitypack.source"},
                {"connectivitypack.source.objects", null, "connectivitypack.source.objects"},
                {"connectivitypack.source.credentials.authType", "BASIC", "connectivitypack.source.objects"},
                {"connectivitypack.source.credentials.clientSecret", null, "connectivitypack.source.objects"},
                {ConnectivityPackSourceConfig.CONNECTIVITYPACK_TOPIC_NAME_FORMAT, "sf/${object}", ConnectivityPackSourceConfig.CONNECTIVITYPACK_TOPIC_NAME_FORMAT},
                {"tasks.max", "2", "tasks.max"}}) {
            Map<String, String> config = ServiceFixture.connectorConfig();
            if (change[1] == null) {
                config.remove(change[0]);
            } else {
                config.put(change[0], change[1]);
            }
            // Requires the list of entries with errors to be exactly the expected one, so an error
            // that also appears on a second entry fails the test.
            assertEquals(List.of(change[2]), new ConnectivityPackSourceConnector().validate(config).configValues().stream()
                    .filter(value -> !value.errorMessages().isEmpty()).map(ConfigValue::name).collect(Collectors.toList()), change[0]);
        }
    }

    @Test
    void givesOneTaskConfigPerObjectAndEventType() {
        ConnectivityPackSourceConnector connector = new ConnectivityPackSourceConnector();
        connector.start(ServiceFixture.connectorConfig());
        // The base config has three object and event pairs, Account with CREATED and UPDATED and
        // Contact with CREATED, so three tasks give one pair each.
        List<Map<String, String>> tasks = connector.taskConfigs(3);

        assertEquals(List.of("Account-CREATED", "Account-UPDATED", "Contact-CREATED"),
                tasks.stream().map(task -> task.get("topic")).sorted().collect(Collectors.toList()));
        for (Map<String, String> task : tasks) {
            // With no topic format set, the topic is the object and event type joined by a dash,
            // for example Account-CREATED.
            assertEquals(task.get("connectivitypack.connector.object") + "-" + task.get("connectivitypack.connector.eventType"), task.get("topic"));
        }
    }

    @Test
    void correctsInvalidTopicNamesOnlyWhenAskedTo() {
        Map<String, String> config = ServiceFixture.connectorConfig();
        // The slash and the space make the formatted names, such as sf/Account CREATED, invalid
        // Kafka topic names.
        config.put(ConnectivityPackSourceConfig.CONNECTIVITYPACK_TOPIC_NAME_FORMAT, "sf/${object} ${eventType}");
        ConnectivityPackSourceConnector connector = new ConnectivityPackSourceConnector();
        connector.start(config);
        assertThrows(InvalidTopicException.class, () -> connector.taskConfigs(3));

        config.put(ConnectivityPackSourceConfig.CONNECTIVITYPACK_AUTO_CORRECT_TOPIC, "true");
        // The same connector is started again with auto-correct on. Its first name becomes
        // sf-Account-CREATED, so both the slash and the space are replaced by a dash.
        connector.start(config);
        assertTrue(connector.taskConfigs(3).stream().anyMatch(task -> task.get("topic").equals("sf-Account-CREATED")));
    }
}
