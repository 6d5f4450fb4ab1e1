/*
 * Turns Kafka record bytes back into Avro records, using the schema id, schema version and
 * encoding carried in the record headers. configure must run first, because it builds the
 * SchemaRegistry that deserialize uses to fetch the schema for each record. The registry caches
 * schemas by id and version. The fetched schema is checked only for logging, then drives a binary
 * or JSON decoder read by a generic or specific reader. The strict or permissive setting decides
 * whether missing headers, a non-numeric version, an unknown schema or an unreadable payload throw
 * or yield null.
 */
package com.ibm.eventstreams.serdes;

import com.ibm.eventstreams.serdes.exceptions.HeaderNotFoundException;
import com.ibm.eventstreams.serdes.exceptions.HeadersNotFoundException;
import com.ibm.eventstreams.serdes.exceptions.SchemaNotFoundException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.Properties;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.IndexedRecord;
import org.apache.avro.io.DatumReader;
import org.apache.avro.io.Decoder;
import org.apache.avro.io.DecoderFactory;
import org.apache.avro.specific.SpecificDatumReader;
import org.apache.kafka.common.errors.SerializationException;
import org.apache.kafka.common.header.Header;
import org.apache.kafka.common.header.Headers;
import org.apache.kafka.common.serialization.Deserializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Avro implementation of the Kafka Deserializer interface.
 */
public class EventStreamsDeserializer implements Deserializer<IndexedRecord> {

	private static Logger logger = LoggerFactory.getLogger(EventStreamsDeserializer.class);

	private DecoderFactory decoderFactory;

	private SchemaRegistry schemaRegistry;
	
	/**
	 * These three flags are set by configure and read on every deserialize call.
	 */
	private boolean isStrictBehavior;
	private boolean useGenericData;
	private boolean shouldDeserializeKey = false;

	public EventStreamsDeserializer() {
		decoderFactory = new DecoderFactory();
	}

	@Override
	public void configure(Map<String, ?> configs, boolean isKey) {
		Object behaviorProperty = configs.get(SchemaRegistryConfig.PROPERTY_BEHAVIOR_TYPE);
		// Only the exact permissive value switches strict mode off; a null or any other value
		// leaves it strict.
		if (SchemaRegistryConfig.BEHAVIOR_PERMISSIVE.equals(behaviorProperty)) {
			isStrictBehavior = false;
			logger.info("Deserializing using permissive behavior");
		} else {
			isStrictBehavior = true;
			logger.info("Deserializing using strict behavior");
		}
		
		// Key deserializers look for key-specific header names first, in getSchemaIdHeader and
		// getSchemaVersionHeader.
		shouldDeserializeKey = isKey;

		Object outputGenericObj = configs.get(SchemaRegistryConfig.PROPERTY_OUTPUT_GENERIC);
		Boolean outputGeneric = null;
		try {
	        // A missing property casts to null. A non-Boolean such as the String "true" throws
	        // ClassCastException and is only logged. In both cases the finally block leaves
	        // generic output off.
	        outputGeneric = (Boolean) outputGenericObj;
        } catch (ClassCastException cce) {
	        logger.error("Property value type {} is invalid, use boolean value for property {}", configs.get(SchemaRegistryConfig.PROPERTY_OUTPUT_GENERIC).getClass(), SchemaRegistryConfig.PROPERTY_OUTPUT_GENERIC);
        } finally {
        	useGenericData = outputGeneric != null ? outputGeneric.booleanValue() : false;
        }

		try {
			Properties properties = new Properties();
			// Properties is a Hashtable, so a null config value throws NullPointerException here.
			// That becomes the SerializationException below.
			properties.putAll(configs);
			schemaRegistry = new SchemaRegistry(properties);
		} catch (Exception e) {
			logger.error("Failed to initialize REST API client", e);
			throw new SerializationException("Unable to access Schema Registry", e);
		}
	}

	@Override
	public IndexedRecord deserialize(String topic, byte[] bytes) {
		// With no headers this always reaches HeadersNotFoundException: strict mode throws it,
		// permissive mode returns null.
		return deserialize(topic, null, bytes);
	}

	@Override
	public IndexedRecord deserialize(String topic, Headers headers, byte[] data) {
		// A null payload returns null before any header check, even in strict mode.
		if (data == null) {
			return null;
		}

		Header schemaIdHeader = null;
		Header schemaVersionHeader = null;
		Header encodingHeader = null;
		
		try {
			if (headers == null) {
				throw new HeadersNotFoundException();
			}
			schemaIdHeader = getSchemaIdHeader(headers);
			schemaVersionHeader = getSchemaVersionHeader(headers);
			// The encoding header has the same name for keys and values, so it gets no fallback.
			encodingHeader = HeaderFactory.getHeader(headers,
					SchemaRegistryConfig.HEADER_SCHEMA_ENCODING);
		} catch (HeaderNotFoundException | HeadersNotFoundException he) {
			if(isStrictBehavior) {
				throw he;
			} else {
				logger.error("Error deserializing value. Returning null.", he);
				return null;
			}
		}

		String schemaId;
		int schemaVersion;
		EncodingType encoding;
		
		try {
			schemaId = new String(schemaIdHeader.value(), "UTF-8");
			// Example: header text "3" gives version 3. Text such as "v3" throws
			// NumberFormatException, which is handled by the strict or permissive rule.
			schemaVersion = Integer
					.parseInt(new String(schemaVersionHeader.value(), "UTF-8"));
			encoding = EncodingType
					.fromString(new String(encodingHeader.value(), "UTF-8"));
		} catch (UnsupportedEncodingException uee) {
			logger.error("Failed to create UTF-8 string", uee);
			throw new SerializationException(uee);
		} catch (NumberFormatException nfe) {
			if(isStrictBehavior) {
				throw nfe;
			} else {
				logger.error("Error deserializing value. Returning null.", nfe);
				return null;
			}
		}
		
		// A null result here can only come from permissive mode when the schema is not found.
		SchemaInfo schemaInfo = getSchemaInfo(schemaId, schemaVersion);
		// permissive behavior: schema not found, already logged
		if (schemaInfo == null) {
			return null;
		}
		
		// Disabled or deprecated schemas still decode; this call only logs.
		checkSchemaOkay(schemaInfo);
		
		return deserializeData(data, schemaInfo.getSchema(), encoding);	
	}

	private SchemaInfo getSchemaInfo(String schemaId, int schemaVersion) throws SchemaNotFoundException, SerializationException {
		SchemaInfo schemaInfo;
		try {
			schemaInfo = schemaRegistry.getSchema(schemaId, schemaVersion);
			logger.debug("Schema \"{}\" version \"{}\" retrieved from registry", schemaInfo.getName(), schemaInfo.getVersionName());
		} catch (SchemaNotFoundException snfe) {
			if (isStrictBehavior) {
				throw snfe;
			} else {
				logger.error("Error deserializing value. Returning null.", snfe);
				return null;
			}
		} catch (Exception e) {
			logger.error("Failed to download schema", e);
			throw new SerializationException(e);
		}
		
		return schemaInfo;
	}
	
	private IndexedRecord deserializeData(byte[] data, Schema schema, EncodingType encoding) throws SerializationException {
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		
		Decoder decoder;
		try {
			decoder = createDecoder(schema, bais, encoding);
		} catch (IOException exc) {
			logger.error("Failed to create decoder", exc);
			throw new SerializationException(exc);
		}

		DatumReader<IndexedRecord> datumReader;
		if (useGenericData) {
			datumReader = new GenericDatumReader<IndexedRecord>(schema);
		} else {
			datumReader = new SpecificDatumReader<IndexedRecord>(schema);	
		}
		logger.debug("message read using {}", datumReader.getClass());
		try {
			// Passing null as the reuse object makes the reader create a fresh record for every
			// message.
			return datumReader.read(null, decoder);
		} catch (IOException ioe) {
			if (isStrictBehavior) {
				throw new SerializationException(ioe);
			} else {
				logger.error("Error deserializing value. Returning null.", ioe);
				return null;
			}
		}
	}

	private Decoder createDecoder(Schema schema, ByteArrayInputStream bais,
			EncodingType type) throws IOException {
		if (type == EncodingType.BINARY) {
			// Any encoding other than BINARY falls through to the JSON decoder, which needs the
			// schema to parse the text.
			return decoderFactory.directBinaryDecoder(bais, null);
		}

		return decoderFactory.jsonDecoder(schema, bais);
	}

	@Override
	public void close() {
		// no-op
	}
	
	private void checkSchemaOkay(SchemaInfo schemaInfo) {
		// disabled and deprecated schemas are only logged, never rejected
		
		if(!schemaInfo.isEnabled()) {
			logger.error("Schema \"{}\" has been disabled.", schemaInfo.getName());
		} else if(!schemaInfo.isVersionEnabled()) {
			logger.error("Schema \"{}\" version \"{}\" has been disabled.", schemaInfo.getName(), schemaInfo.getVersionName());
		}
		
		// Likewise only one deprecation warning is logged, and schema deprecation wins over
		// version deprecation. An empty comment selects the shorter message.
		if (schemaInfo.getState() == SchemaInfo.State.DEPRECATED) {
			String log = (schemaInfo.getStateDeprecationComment().isEmpty() ? 
				String.format("Schema \"%s\" has been deprecated", schemaInfo.getName()) :
				String.format("Schema \"%s\" has been deprecated with comment:%n\"%s\"", schemaInfo.getName(), schemaInfo.getStateDeprecationComment())); 
			logger.warn(log);
		} else if (schemaInfo.getVersionState() == SchemaInfo.State.DEPRECATED) {
			String log = (schemaInfo.getVersionStateDeprecationComment().isEmpty() ?
				String.format("Schema \"%s\" version \"%s\" has been deprecated", schemaInfo.getName(), schemaInfo.getVersionName()) : 
			    String.format("Schema \"%s\" version \"%s\" has been deprecated with comment:%n\"%s\"", 
			    		schemaInfo.getName(), 
			    		schemaInfo.getVersionName(), 
			    		schemaInfo.getVersionStateDeprecationComment()));
			logger.warn(log);
		}
	}
	
 	private Header getSchemaIdHeader(Headers headers) throws HeaderNotFoundException {
 		try {
 			// For keys, a missing key header retries the value header name; for values the failure
 			// is rethrown.
 			return HeaderFactory.getHeader(headers, SchemaRegistryConfig.getSchemaIdHeaderName(shouldDeserializeKey));
 		} catch (HeaderNotFoundException hnfe) {
 			logger.warn("Failed to find schema ID header", hnfe);
 			if (shouldDeserializeKey) {
 				return HeaderFactory.getHeader(headers, SchemaRegistryConfig.getSchemaIdHeaderName(false));
 			}
 			throw hnfe;
 		}
 	}
 	
 	private Header getSchemaVersionHeader(Headers headers) {
 		try {
 			// Same fallback as for the id header: keys retry the value header name, values
 			// rethrow.
 			return HeaderFactory.getHeader(headers, SchemaRegistryConfig.getSchemaVersionHeaderName(shouldDeserializeKey));
 		} catch (HeaderNotFoundException hnfe) {
 			logger.warn("Failed to find schema version header", hnfe);
 			if (shouldDeserializeKey) {
 				return HeaderFactory.getHeader(headers, SchemaRegistryConfig.getSchemaVersionHeaderName(false));
 			}
 			throw hnfe;
 		}
 	}
}
