/*
 * Checks that the configured auth type and its required credential and endpoint fields are
 * present, using the application descriptor fetched from the connectivity pack API. validate
 * fetches the descriptor and serialises it to a JSON string. It runs the multi-auth checks only
 * when descriptor items declare an authType property. The auth type must be one of the enum
 * values; then the descriptor's nested if/then/else chain is walked twice, once for credentials
 * and once for endpoints, into maps keyed by auth type. Required fields for the chosen type are
 * compared with config key suffixes, and any failure becomes IncorrectConfigurationException.
 */
package com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.validator;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.client.error.ApiClientException;
import com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.client.error.IncorrectConfigurationException;
import com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.client.requests.ApplicationDescriptorRequest;
import com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.utils.Constants;
import com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.utils.Util;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class AuthSchemaValidator implements ConfigValidator {

    private static final String CREDENTIALS = "Credential";
    private static final String ENDPOINT = "Endpoint";

    private static final String REQUIRED_FIELDS = "requiredFields";

    private static final String ALL_FIELDS = "allFields";

    /**
     * These differ from the similar Constants fragments by the leading ".then", so they address
     * the branch body that applies when the matching ".if" condition holds.
     */
    private static final String CREDENTIALS_REQUIRED_QUERY = ".then.properties.credentials.required";

    private static final String CREDENTIALS_FIELD_QUERY = ".then.properties.credentials.properties.$keys()";

    private static final String ENDPOINT_REQUIRED_QUERY = ".then.properties.endpoint.required";

    private static final String ENDPOINT_FIELD_QUERY = ".then.properties.endpoint.properties.$keys()";
    private final Map<String, String> config;
    private final ObjectMapper objectMapper;
    ApplicationDescriptorRequest applicationDescriptorRequest;
    /**
     * Each level of getAuthConfig overwrites this; its entries are copied into the caller's map
     * before the next level runs.
     */
    private Map<String, LinkedHashMap<String, List<String>>> result;

    public AuthSchemaValidator(Map<String, String> config, ApplicationDescriptorRequest applicationDescriptorRequest) {
        this.config = config;
        this.objectMapper = new ObjectMapper();
        this.applicationDescriptorRequest = applicationDescriptorRequest;
    }

    @Override
    public void validate() throws IncorrectConfigurationException {
        try {
            JsonNode applicationDescriptorResponse = applicationDescriptorRequest.fromConfig(config).execute();
            validateData(applicationDescriptorResponse);
        } catch (ApiClientException | JsonProcessingException e) {
            log.error("Error while validating Auth Schema {}", e);
            throw e instanceof ApiClientException ? new IncorrectConfigurationException((ApiClientException) e)
                    : new IncorrectConfigurationException(e.getMessage());
        }
    }

    private void validateData(JsonNode jsonNode) throws IncorrectConfigurationException, JsonProcessingException{
        String jsonString = convertToJsonString(jsonNode);
        // Descriptors without an authType property count as single-auth and pass without any field
        // check.
        if(isMultiAuth(jsonString)) {
            validateMultiAuth(jsonString, config.get(Constants.AUTH_TYPE_CONFIG));
        }
        else {
            log.info("Not validating for the connector which is of single auth type ");
        }
    }

    private String convertToJsonString(JsonNode jsonNode) throws JsonProcessingException {
        return objectMapper.writeValueAsString(jsonNode);
    }

    /**
     * verifyMultiAuthTypes runs first, so an unsupported auth type is reported before any field
     * lookup; credentials and endpoints use separate fresh maps, so branches from one walk cannot
     * mix with the other's.
     */
    private void validateMultiAuth(String jsonString, String authType) throws JsonProcessingException, IncorrectConfigurationException {
        verifyMultiAuthTypes(jsonString, authType);

        HashMap<String, Object> credentialConfig = new HashMap<>();
        getAuthConfig(jsonString, Constants.JSONATA_BASE_QUERY, Constants.JSONATA_AUTH_QUERY,
                CREDENTIALS_REQUIRED_QUERY, CREDENTIALS_FIELD_QUERY, credentialConfig, false);
        List<String > credentials = Util.getFieldProperties(this.config, Constants.CREDENTIALS_PREFIX);
        verifyConfig(credentialConfig, authType, credentials, CREDENTIALS);

        HashMap<String, Object> endpointConfig = new HashMap<>();
        getAuthConfig(jsonString, Constants.JSONATA_BASE_QUERY, Constants.JSONATA_AUTH_QUERY,
                ENDPOINT_REQUIRED_QUERY,ENDPOINT_FIELD_QUERY, endpointConfig, false);
        List<String > endpoints = Util.getFieldProperties(this.config, Constants.ENDPOINT_PREFIX);
        verifyConfig(endpointConfig, authType, endpoints, ENDPOINT);
    }

    private void verifyMultiAuthTypes(String jsonString, String authType) throws JsonProcessingException, IncorrectConfigurationException {
        List<String> types = (List<String>) Util.queryJson(jsonString, Constants.JSONATA_SUPPORTED_AUTH_QUERY);
        log.debug(String.format("Available auth types for connector %s are ", Constants.CONNECTOR_CONFIG), List.of(types));
        boolean containsElement =  types.contains(authType);
        // Optional.of(true) passes the filter; false leaves it empty, so orElseThrow raises an
        // error whose message lists the supported types.
        Optional.of(containsElement)
                .filter(found -> found)
                .orElseThrow(() ->  new IncorrectConfigurationException("AuthType: " + authType + " is not supported!, Supported types are " + types + ". Choose the applicable one for the Event Automation."));
    }

    // Walks the nested if/then/else chain of the descriptor, collecting the fields of each auth type
    private void getAuthConfig(String jsonString, String baseQuery, String authQuery,
                                             String requiredQuery, String fieldQuery, HashMap<String, Object> config,
                                             boolean chainExhausted) throws JsonProcessingException {
        // The previous level found no branch, so the else chain is exhausted.
        if (chainExhausted) {
            return;
        }

        // The first level uses base + ".if.properties.authType.enum[0]" and base +
        // ".then.properties.credentials.required". The next prepends ".else" to each fragment,
        // giving base + ".else.if..." and base + ".else.then...", so level n reads the nth branch
        // of the chain.
        String expressionString = constructConfigQuery(baseQuery, authQuery, requiredQuery, fieldQuery);
        result = (Map<String, LinkedHashMap<String, List<String>>>) Util.queryJson(jsonString, expressionString);

        // An empty result means this level reached no branch; the recursion still makes one more
        // call, which returns at the guard above.
        chainExhausted = result.isEmpty();

        // Here config is the caller's credential or endpoint map, not the connector config field;
        // a later branch with the same auth type name replaces an earlier one.
        result.keySet().forEach(key -> config.put(key,result.get(key)));

        // baseQuery never changes in the recursion, so in practice the walk ends through
        // chainExhausted, not here.
        if (baseQuery.isEmpty()) {
            return;
        }

        authQuery = Constants.JSONATA_ELSE_QUERY + authQuery;
        requiredQuery = Constants.JSONATA_ELSE_QUERY + requiredQuery;
        fieldQuery = Constants.JSONATA_ELSE_QUERY + fieldQuery;

        getAuthConfig(jsonString, baseQuery, authQuery, requiredQuery, fieldQuery, config, chainExhausted);
    }

    private void verifyConfig(Map<String, Object> config, String authType, List<String> props, String key) throws IncorrectConfigurationException {

        log.info("Verifying config for authType: {}, with key: {}", authType, key);

        LinkedHashMap<String, List<String>> authConfig = getAuthConfig(config, authType);

        List<String> requiredFields = getRequiredFields(authConfig);
        // The full field list is only logged; only the required fields affect the outcome.
        List<String> allFields = getAllFields(authConfig);

        log.debug("\n===================================== {} Validation ======================================\n", key);
        log.debug("Required Fields -> {}", requiredFields);
        log.debug("All Fields -> {}", allFields);

        // props holds key suffixes, so a required "username" is satisfied by
        // "connectivitypack.source.credentials.username" in the config; the first missing field
        // stops the check.
        validateMissingFields(requiredFields, props);
    }

    /**
     * Looks up the branch that the recursive walk recorded under the auth type name; the cast
     * matches the map-of-lists shape that constructConfigQuery produces.
     */
    private LinkedHashMap<String, List<String>> getAuthConfig(Map<String, Object> config, String authType) {
        return (LinkedHashMap<String, List<String>>) config.get(authType);
    }

    private List<String> getRequiredFields(LinkedHashMap<String, List<String>> authConfig) {
        // A branch that declares no required fields has no entry.
        return Optional.ofNullable(authConfig.get(REQUIRED_FIELDS)).orElse(List.of());
    }

    private List<String> getAllFields(LinkedHashMap<String, List<String>> authConfig) {
        return authConfig.get(ALL_FIELDS);
    }

    private void validateMissingFields(List<String> requiredFields, List<String> props) throws IncorrectConfigurationException {
        for (String field : requiredFields) {
            if(!props.contains(field)) {
                throw new IncorrectConfigurationException(String.format("Missing property %s in Kafka connect configuration.",field));
            }
        }
    }

    /**
     * Builds a JSONata block that binds the three sub-query results and returns one object keyed
     * by the branch's auth type, such as {"basic": {"requiredFields": [...], "allFields": [...]}}.
     * Wrapping $fields in [] keeps allFields an array even when only one key is returned.
     */
    private String constructConfigQuery(String baseQuery, String authQuery, String requiredQuery, String fieldQuery){
        return "(\n" +
                "    $fields:="+ baseQuery + fieldQuery + ";\n" +
                "    $required:="+ baseQuery + requiredQuery +";\n" +
                "    $authType:="+ baseQuery + authQuery + ";\n" +
                "    {\n" +
                "        $authType : {\n" +
                "\n" +
                "            \"requiredFields\" : $required,\n" +
                "            \"allFields\" : [$fields]\n" +
                "        }\n" +
                "    }\n" +
                ")";
    }
    /**
     * A null result is taken to mean that no descriptor item declares an authType property.
     */
    private boolean isMultiAuth(String jsonString) throws JsonProcessingException {
        return Util.queryJson(jsonString, Constants.JSONATA_AUTH_EXIST_QUERY) != null;
    }
}
