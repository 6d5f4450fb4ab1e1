package com.ibm.eventstreams.serdes;

import com.ibm.eventstreams.serdes.exceptions.InvalidPropertyValueException;

import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.kafka.common.header.Header;

/**
 * Constants relating to serialization and deserialization.
 */
public class SchemaRegistryConfig {
    
    /**
     * Property giving access to the schema registry API URL for downloading schema information
     */
    public static final String PROPERTY_API_URL = "com.ibm.eventstreams.schemaregistry.api.url";

    /**
     * Property for enabling self-signed TLS certificates for use with the schema registry API URL.
     */
    public static final String PROPERTY_API_SKIP_SSL_VALIDATION = "com.ibm.eventstreams.schemaregistry.api.skipsslvalidation";
    
    public static final String PROPERTY_OUTPUT_GENERIC = "com.ibm.eventstreams.schemaregistry.outputgeneric";
    
    /*
     * Specifies the rate, in milliseconds, at which the latest schemaInfo shall be refreshed and updated in the cache.
     * The latest schemaInfo will be requested from the event stream registry once the amount of time
     * specified for this property has been reached after the last refresh of a given schemaInfo has occurred.
     * By default, this is set to 10 minutes.
     */
    public static final String PROPERTY_SCHEMA_CACHE_REFRESH_RATE = "com.ibm.eventstreams.schemaregistry.cacherefreshrate";

    /**
     * Property for forcing all schemas to use a single schema Id. This is useful in migration scenarios. 
     * The schemaId property will override the schema-id associated with a schema.
     */
    public static final String PROPERTY_SCHEMA_ID_OVERRIDE = "com.ibm.eventstreams.schemaregistry.override.schemaid";

    /**
     * Property for forcing all schemas to use a single schema version. This is useful in migration scenarios. 
     * The schema-version property will override the schema-version associated with a schema.
     */
    public static final String PROPERTY_SCHEMA_VERSION_OVERRIDE = "com.ibm.eventstreams.schemaregistry.override.schemaversion";

    /**
     * The property sets mode to use for deserializing the value:
     * {@link #BEHAVIOR_STRICT STRICT} or {@link #BEHAVIOR_PERMISSIVE PERMISSIVE}
     */
    public static final String PROPERTY_BEHAVIOR_TYPE = "com.ibm.eventstreams.schemaregistry.behavior";
    /**
     * Accepted values of PROPERTY_BEHAVIOR_TYPE.
     */
    public static final String BEHAVIOR_STRICT = "STRICT";
    public static final String BEHAVIOR_PERMISSIVE = "PERMISSIVE";

    /**
     * The property sets the encoding to be used -- JSON or BINARY
     */
    public static final String PROPERTY_ENCODING_TYPE = "com.ibm.eventstreams.schemaregistry.encoding";
    /**
     * Accepted values of PROPERTY_ENCODING_TYPE, also sent as the value of the
     * HEADER_SCHEMA_ENCODING header.
     */
    public static final String ENCODING_JSON = "JSON";
    public static final String ENCODING_BINARY = "BINARY";
    
    /**
     * The msgHeader property for the schema id for the key
     */
    public static final String HEADER_KEY_SCHEMA_ID = "com.ibm.eventstreams.schemaregistry.keyschema.id";
    /**
     * The msgHeader property for the schema id for the message
     */
    public static final String HEADER_MSG_SCHEMA_ID = "com.ibm.eventstreams.schemaregistry.schema.id";
    /**
     * @deprecated use {@link #HEADER_MSG_SCHEMA_ID HEADER_MSG_SCHEMA_ID} instead
     */
    @Deprecated
    public static final String HEADER_SCHEMA_ID = "com.ibm.eventstreams.schemaregistry.schema.id";
 
    /**
     * The msgHeader property for the schema version for the key
     */
    public static final String HEADER_KEY_SCHEMA_VERSION = "com.ibm.eventstreams.schemaregistry.keyschema.version";
    /**
     * The msgHeader property for the schema version for the message
     */
    public static final String HEADER_MSG_SCHEMA_VERSION = "com.ibm.eventstreams.schemaregistry.schema.version";
    /**
     * @deprecated use {@link #HEADER_MSG_SCHEMA_VERSION HEADER_MSG_SCHEMA_VERSION} instead
     */
    @Deprecated
    public static final String HEADER_SCHEMA_VERSION = "com.ibm.eventstreams.schemaregistry.schema.version";
    
    /**
     * The msgHeader property for the schema encoding
     */
    public static final String HEADER_SCHEMA_ENCODING = "com.ibm.eventstreams.schemaregistry.encoding";
    
    /**
     * The msgHeader (encoding) for a JSON encoded value
     */
    static final Header HEADER_ENCODING_JSON = new Header() {
            // Encoded once with the platform default charset; value() returns this same array
            // every time, so writing into it changes the header for every later record.
            byte[] JSON = SchemaRegistryConfig.ENCODING_JSON.getBytes();
            @Override
            public String key() {
                // The same string as PROPERTY_ENCODING_TYPE, so the config key and the record
                // header key coincide.
                return SchemaRegistryConfig.HEADER_SCHEMA_ENCODING;
            }

            @Override
            public byte[] value() {
                return JSON;
            }
        };
    
    /**
     * The msgHeader (encoding) for a binary encoded value
     */
    static final Header HEADER_ENCODING_BINARY = new Header() {
            byte[] BINARY = SchemaRegistryConfig.ENCODING_BINARY.getBytes();
            @Override
            public String key() {
                return SchemaRegistryConfig.HEADER_SCHEMA_ENCODING;
            }

            @Override
            public byte[] value() {
                return BINARY;
            }
        };

    /**
     * Get the authorization headers for the specified Bearer API key.
     * @param apiKey The API key to use for Bearer token authentication.
     * @return The authorization headers using the Bearer authentication mechanism
     */
    static final Map<String, String> getBearerAuthorizationHeader(String apiKey) {
        Map<String,String> result = new HashMap<String,String>();
        // No check on apiKey; a null key yields "Bearer null" by string concatenation.
        result.put("Authorization", "Bearer " + apiKey);
        return result;
    }

    /**
     * Get the name of the schema ID header. Typically (in interoperability with other clients) this is
     * "com.ibm.eventstreams.schemaregistry.schema.id". However, in some scenarios it may be necessary to
     * differentiate between schema IDs for values and keys.
     * @param forKey true if the schema ID header is for a record key, false if schema ID header is for a record value.
     * @return Name of the schema id header.
     */
    public static String getSchemaIdHeaderName(boolean forKey) {
        // Keys and values share a single header name only if these two constants are made equal.
        return forKey ? HEADER_KEY_SCHEMA_ID : HEADER_MSG_SCHEMA_ID;
    }
    
    /**
     * Get the name of the schema version header. Typically (in interoperability with other clients) this is
     * "com.ibm.eventstreams.schemaregistry.schema.version". However, in some scenarios it may be necessary to
     * differentiate between schema version for values and keys.
     * @param forKey true if the schema version header is for a record key, false if schema version header is for a record value.
     * @return Name of the schema version header.
     */
    public static String getSchemaVersionHeaderName(boolean forKey) {
        return forKey ? HEADER_KEY_SCHEMA_VERSION : HEADER_MSG_SCHEMA_VERSION;
    }

    // These patterns extract the credentials from SCRAM and PLAIN JAAS configurations.
    private static final Pattern scramRegEx = Pattern.compile(".*?org.apache.kafka.common.security.scram.ScramLoginModule.*username=\"([^\"]*)\".*password=\"([^\"]*)\".*");
    /**
     * Captures only the password; a PLAIN username is not used. With matches() the whole string
     * must match, and '.' does not cross line breaks, so a config spread over several lines
     * matches neither pattern. A captured value cannot contain a double quote.
     */
    private static final Pattern apiKeyRegEx = Pattern.compile(".*?org.apache.kafka.common.security.plain.PlainLoginModule.*password=\"([^\"]*)\".*");
    
    /**
     * Get authentication headers from the sasl.jaas.config property. 
     * Only the SCRAM and PLAIN login modules are recognized.
     * @param properties Client configuration properties
     * @return Resulting headers to use for authentication against the schema registry API
     * @throws InvalidPropertyValueException Thrown when the SASL JAAS config property is invalid and cannot recognize the authentication mechanism.
     */
    static Map<String,String> getAuthenticationHeaders(Properties properties) throws InvalidPropertyValueException {
        final Map<String, String> authHeaders = new HashMap<String,String>();
        // Read with get, not getProperty, so defaults chained into the Properties are not
        // consulted; any object is accepted and its toString is matched.
        Object saslJaasConfig = properties.get("sasl.jaas.config");
        
        if (saslJaasConfig != null) {        
            Matcher scramMatcher = scramRegEx.matcher(saslJaasConfig.toString());
            Matcher apiKeyMatcher = apiKeyRegEx.matcher(saslJaasConfig.toString());
            // SCRAM is tested first, so a config mentioning both modules is treated as SCRAM.
            if (scramMatcher.matches()) {
                // SCRAM authentication.
                String encodedScramCreds = Base64.getEncoder().encodeToString((String.format("%s:%s", scramMatcher.group(1), scramMatcher.group(2))).getBytes());
                // Basic credentials are base64 of "username:password", e.g. "u" and "p" give "u:p"
                // and then "dTpw". The bytes come from the platform default charset.
                authHeaders.put("Authorization", "Basic " + encodedScramCreds);
            }
            else if (apiKeyMatcher.matches()){
                // API Key authentication
                authHeaders.putAll(getBearerAuthorizationHeader(apiKeyMatcher.group(1)));
            }
            else {
                // Only the property name goes into the exception, never its value.
                throw new InvalidPropertyValueException("sasl.jaas.config");
               
            }
        }
        // With no sasl.jaas.config the map is empty and requests carry no Authorization header.
        return authHeaders;
    }
}
