/*
 * Tests AuthSchemaValidator and ObjectValidator. For each auth type, the validator follows the
 * application descriptor's branch and names the first required property that is missing. The
 * validators are fed either the stub's descriptors or copies of them read from the stub's files,
 * edited, and returned by request subclasses that override execute. clientProps builds task-style
 * properties from short field names, and missing turns a validation result into null or its error
 * message.
 */
package com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ibm.eventstreams.connect.connectivitypacksource.ServiceFixture;
import com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.client.error.IncorrectConfigurationException;
import com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.client.requests.ApplicationDescriptorRequest;
import com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.client.requests.ObjectDescriptorRequest;

import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The checks behind validate: the walk of the descriptor's auth branches and the object paths.
 */
class ValidatorTest {

    /**
     * A field starting with "endpoint." becomes connectivitypack.connector plus that field, for
     * example connectivitypack.connector.endpoint.loginUrl. Any other field goes under
     * connectivitypack.source.credentials. Every value is "x".
     */
    static Map<String, String> clientProps(String authType, String... fields) {
        Map<String, String> props = new HashMap<>();
        props.put("connectivitypack.connector", "salesforce");
        props.put("connectivitypack.connector.object", "Account");
        props.put("connectivitypack.connector.eventType", "CREATED");
        props.put("connectivitypack.source.credentials.authType", authType);
        for (String field : fields) {
            props.put(field.startsWith("endpoint.") ? "connectivitypack.connector." + field : "connectivitypack.source.credentials." + field, "x");
        }
        return props;
    }

    /**
     * Returns null when validation passes, or else the IncorrectConfigurationException message.
     */
    static String missing(Map<String, String> props) {
        // Reading STUB makes sure the stub is running before ApplicationDescriptorRequest calls
        // it.
        assertTrue(ServiceFixture.STUB != null);
        try {
            new AuthSchemaValidator(props, new ApplicationDescriptorRequest()).validate();
            return null;
        } catch (IncorrectConfigurationException e) {
            return e.getMessage();
        }
    }

    @Test
    void walksToTheBranchOfEachAuthType() {
        // With every field of the OAUTH2_PASSWORD branch present, validation passes. Leaving out
        // one field, credential or endpoint, names that field.
        assertEquals(null, missing(clientProps("OAUTH2_PASSWORD", "username", "password", "clientIdentity", "clientSecret", "endpoint.loginUrl")));
        assertEquals("Missing property password in Kafka connect configuration.",
                missing(clientProps("OAUTH2_PASSWORD", "username", "clientIdentity", "clientSecret", "endpoint.loginUrl")));
        assertEquals("Missing property loginUrl in Kafka connect configuration.",
                missing(clientProps("OAUTH2_PASSWORD", "username", "password", "clientIdentity", "clientSecret")));

        // BASIC_OAUTH follows its own branch with different required fields.
        assertEquals(null, missing(clientProps("BASIC_OAUTH", "accessTokenBasicOauth", "refreshTokenBasicOauth", "clientIdentity", "clientSecret", "endpoint.instanceUrlBasicOauth")));
        assertEquals("Missing property refreshTokenBasicOauth in Kafka connect configuration.",
                missing(clientProps("BASIC_OAUTH", "accessTokenBasicOauth", "clientIdentity", "clientSecret", "endpoint.instanceUrlBasicOauth")));
    }

    @Test
    void handlesDescriptorsWithoutPathsOrRequiredFields() throws Exception {
        JsonNode withoutPaths = new ObjectMapper().readTree(Paths.get("..", "stubs", "connectivitypack", "objects", "Account.json").toFile());
        ((ObjectNode) withoutPaths).remove("paths");
        // Overriding execute returns the edited descriptor without a network call.
        ObjectDescriptorRequest request = new ObjectDescriptorRequest() {
            @Override
            public JsonNode execute() {
                return withoutPaths;
            }
        };
        IncorrectConfigurationException e = assertThrows(IncorrectConfigurationException.class,
                () -> new ObjectValidator(clientProps("OAUTH2_PASSWORD"), request).validate());
        // A descriptor with no paths must fail with this exact message.
        assertEquals("No paths found for the Account object descriptor call", e.getMessage());

        // An auth branch whose endpoint requires nothing asks for no endpoint field.
        JsonNode noRequiredEndpoint = new ObjectMapper().readTree(Paths.get("..", "stubs", "connectivitypack", "salesforce.json").toFile());
        ((ObjectNode) noRequiredEndpoint.at("/credential_descriptors/items/then/properties/endpoint")).remove("required");
        ApplicationDescriptorRequest descriptor = new ApplicationDescriptorRequest() {
            @Override
            public JsonNode execute() {
                return noRequiredEndpoint;
            }
        };
        // No endpoint field is given here, and the call must return without throwing.
        new AuthSchemaValidator(clientProps("OAUTH2_PASSWORD", "username", "password", "clientIdentity", "clientSecret"), descriptor).validate();
    }
}
