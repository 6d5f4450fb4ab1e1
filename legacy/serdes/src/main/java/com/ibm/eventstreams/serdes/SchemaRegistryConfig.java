package com.ibm.eventstreams.serdes;

import com.ibm.eventstreams.serdes.exceptions.InvalidPropertyValueException;
import com.ibm.eventstreams.serdes.exceptions.PropertyNotFoundException;

import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.kafka.common.header.Header;

/**
 * Configuration options for the Event Streams serializers and deserializers.
 */
public class SchemaRegistryConfig {
	
	/** URL of the schema registry API. */
	public static final String PROPERTY_API_URL = "com.ibm.eventstreams.schemaregistry.api.url";
	
	/** Whether or not to ignore SSL validation when connecting to the API. */
	public static final String PROPERTY_API_SKIP_SSL_VALIDATION = "com.ibm.eventstreams.schemaregistry.api.skipsslvalidation";
	
	/** Whether to read with a generic datum reader if true, otherwise a specific datum reader */
	public static final String PROPERTY_OUTPUT_GENERIC = "com.ibm.eventstreams.schemaregistry.outputgeneric";
	
	/** The schema refresh rate in milliseconds */
	public static final String PROPERTY_SCHEMA_CACHE_REFRESH_RATE = "com.ibm.eventstreams.schemaregistry.cacherefreshrate";

	/** The schema ID to override producer message schema ID */
	public static final String PROPERTY_SCHEMA_ID_OVERRIDE = "com.ibm.eventstreams.schemaregistry.override.schemaid";
	
	/** The schema version to override producer message schema version  */
	public static final String PROPERTY_SCHEMA_VERSION_OVERRIDE = "com.ibm.eventstreams.schemaregistry.override.schemaversion";
	
	/** The type of exception handling to perform during deserialization - PERMISSIVE or STRICT */
	public static final String PROPERTY_BEHAVIOR_TYPE = "com.ibm.eventstreams.schemaregistry.behavior";
	
	public static final String BEHAVIOR_STRICT = "STRICT";
	public static final String BEHAVIOR_PERMISSIVE = "PERMISSIVE";
	
	/** The encoding type to use. */
	public static final String PROPERTY_ENCODING_TYPE = "com.ibm.eventstreams.schemaregistry.encoding";
	
	public static final String ENCODING_JSON = "JSON";
	public static final String ENCODING_BINARY = "BINARY";
	public static final String HEADER_KEY_SCHEMA_ID = "com.ibm.eventstreams.schemaregistry.keyschema.id";
	public static final String HEADER_MSG_SCHEMA_ID = "com.ibm.eventstreams.schemaregistry.schema.id";
	@Deprecated
	public static final String HEADER_SCHEMA_ID = HEADER_MSG_SCHEMA_ID;
	
    public static String getSchemaIdHeaderName(boolean forKey) {
        return forKey ? HEADER_KEY_SCHEMA_ID : HEADER_MSG_SCHEMA_ID;
    }
	
	public static final String HEADER_KEY_SCHEMA_VERSION = "com.ibm.eventstreams.schemaregistry.keyschema.version";
	public static final String HEADER_MSG_SCHEMA_VERSION = "com.ibm.eventstreams.schemaregistry.schema.version";
	@Deprecated
	public static final String HEADER_SCHEMA_VERSION = HEADER_MSG_SCHEMA_VERSION;

    public static String getSchemaVersionHeaderName(boolean forKey) {
        return forKey ? HEADER_KEY_SCHEMA_VERSION : HEADER_MSG_SCHEMA_VERSION;
    }
    
	public static final String HEADER_SCHEMA_ENCODING = "com.ibm.eventstreams.schemaregistry.encoding";
	
	static final Header HEADER_ENCODING_JSON = new Header() {

		byte JSON[] = ENCODING_JSON.getBytes();
		
		@Override
		public String key() {
			return HEADER_SCHEMA_ENCODING;
		}

		@Override
		public byte[] value() {
			return JSON;
		}
		
	};
	
	static final Header HEADER_ENCODING_BINARY = new Header() {

		byte BINARY[] = ENCODING_BINARY.getBytes();
		
		@Override
		public String key() {
			return HEADER_SCHEMA_ENCODING;
		}

		@Override
		public byte[] value() {
			return BINARY;
		}
		
	};
	
	private static Pattern API_KEY_REGEX = Pattern.compile(".*? password=\"([^\"]*)\".*");

	static String getAPIKey(Properties config) throws PropertyNotFoundException, InvalidPropertyValueException {
		Object saslJaasConfig = config.get("sasl.jaas.config");
		if (saslJaasConfig == null) {
			throw new PropertyNotFoundException("sasl.jaas.config");
		}
		Matcher m = API_KEY_REGEX.matcher(saslJaasConfig.toString());
		if (!m.matches()) {
			throw new InvalidPropertyValueException("sasl.jaas.config");
		}
		return m.group(1);
	}
}
