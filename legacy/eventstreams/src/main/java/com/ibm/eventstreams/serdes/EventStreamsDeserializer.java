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
 * Custom Kafka Deserializer that integrates with the IBM Event Streams Schema Registry.
 *
 * The schema ID, schema version and encoding of each record are read from the
 * record headers; the schema is then retrieved from the registry and used to
 * decode the Avro data (binary or JSON encoded).
 */
public class EventStreamsDeserializer implements Deserializer<IndexedRecord> {
	private static Logger logger = LoggerFactory.getLogger(EventStreamsDeserializer.class);

	private DecoderFactory decoderFactory;
	private SchemaRegistry schemaRegistry;

	private boolean isStrictBehavior;
	private boolean useGenericData;

	/**
	 * Stays false until configure runs, so an unconfigured instance reads value header names.
	 */
	private boolean shouldDeserializeKey = false;

	public EventStreamsDeserializer() {
		decoderFactory = new DecoderFactory();
	}

	@Override
	public void configure(Map<String, ?> configs, boolean isKey) {
		// Check deserializer behavior or default to strict
		Object behaviorProperty = configs.get("com.ibm.eventstreams.schemaregistry.behavior");
		// Only the exact string "PERMISSIVE" relaxes behavior; a missing, lowercase or non-string
		// value means strict.
		if ("PERMISSIVE".equals(behaviorProperty)) {
			isStrictBehavior = false;
			logger.info("Deserializing using permissive behavior");
		} else {
			isStrictBehavior = true;
			logger.info("Deserializing using strict behavior");
		}

		shouldDeserializeKey = isKey;

		// Check whether to identify Avro messages as generic or to deserialize to specific
		Object outputGenericObj = configs.get("com.ibm.eventstreams.schemaregistry.outputgeneric");
		Boolean outputGeneric = null;
		try {
			outputGeneric = (Boolean)outputGenericObj;
		} catch (ClassCastException cce) {
			logger.error("Property value type {} is invalid, use boolean value for property {}",
					configs.get("com.ibm.eventstreams.schemaregistry.outputgeneric").getClass(),
					"com.ibm.eventstreams.schemaregistry.outputgeneric");
		} finally {
			// Runs after a failed cast too: a non-Boolean value such as the string "true" leaves
			// generic output off.
			useGenericData = outputGeneric != null ? outputGeneric : false;
		}
		
		try {
			Properties properties = new Properties();
			// Properties rejects null keys and values, so a null config value fails here and
			// surfaces as the SerializationException below.
			properties.putAll(configs);
			schemaRegistry = new SchemaRegistry(properties);
		} catch (Exception e) {
			logger.error("Failed to initialize REST API client", e);
			// Configuration failures always throw, whatever the behavior mode.
			throw new SerializationException("Unable to access Schema Registry", e);
		}
	}

	@Override
	public IndexedRecord deserialize(String topic, byte[] data) {
		// With no headers, the overload below throws in strict mode and returns null in permissive
		// mode.
		return deserialize(topic, null, data);
	}

	@Override
	public IndexedRecord deserialize(String topic, Headers headers, byte[] data) {
		// Null data returns null before any header check, even in strict mode.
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
			encodingHeader = HeaderFactory.getHeader(headers, "com.ibm.eventstreams.schemaregistry.encoding");
		} catch (HeaderNotFoundException | HeadersNotFoundException he) {
			if (isStrictBehavior) {
				throw he;
			}
			else {
				logger.error("Error deserializing value. Returning null.", he);
				return null;
			}
		}

		String schemaId;
		int schemaVersion;
		EncodingType encoding;
		try {
			schemaId = new String(schemaIdHeader.value(), "UTF-8");
			// A non-numeric version header throws NumberFormatException, which strict mode rethrows
			// and permissive mode turns into null, as it does for a missing header.
			schemaVersion = Integer.parseInt(new String(schemaVersionHeader.value(), "UTF-8"));
			encoding = EncodingType.fromString(new String(encodingHeader.value(), "UTF-8"));
		} catch (UnsupportedEncodingException uee) {
			logger.error("Failed to create UTF-8 string", uee);
			throw new SerializationException(uee);
		} catch (NumberFormatException nfe) {
			if (isStrictBehavior) {
				throw nfe;
			}
			else {
				logger.error("Error deserializing value. Returning null.", nfe);
				return null;
			}
		}
		
		// In permissive mode a missing schema yields null
		SchemaInfo schemaInfo = getSchemaInfo(schemaId, schemaVersion);
		// Only permissive mode reaches here with null; strict mode has already thrown.
		if (schemaInfo == null) {
			return null;
		}
		// This only logs, so a disabled or deprecated schema is still used to decode.
		checkSchemaOkay(schemaInfo);
		return deserializeData(data, schemaInfo.getSchema(), encoding);
	}

	private SchemaInfo getSchemaInfo(String schemaId, int schemaVersion)
			throws SchemaNotFoundException, SerializationException {
		try {
			SchemaInfo schemaInfo = schemaRegistry.getSchema(schemaId, schemaVersion);
			logger.debug("Schema \"{}\" version \"{}\" retrieved from registry", schemaInfo.getName(), schemaInfo.getVersionName());
			return schemaInfo;
		}
		catch (SchemaNotFoundException snfe) {
			if (isStrictBehavior) {
				throw snfe;
			} else {
				logger.error("Error deserializing value. Returning null.", snfe);
				return null;
			}
		}
		catch (Exception e) {
			// Any other failure is rethrown as a SerializationException
			logger.error("Failed to download schema", e);
			// Errors other than a missing schema throw even in permissive mode.
			throw new SerializationException(e);
		}
	}

	private  IndexedRecord deserializeData(byte[] data, Schema schema, EncodingType encoding) throws SerializationException {
		ByteArrayInputStream bais =  new ByteArrayInputStream(data);
		
		Decoder decoder;
		try {
			decoder = createDecoder(schema, bais, encoding);
		} catch (IOException exc) {
			logger.error("Failed to create decoder", exc);
			throw new SerializationException(exc);
		}
		
		DatumReader<IndexedRecord> reader;
		// The specific reader is the default whenever outputgeneric is unset or invalid.
		if (useGenericData) {
			reader = new GenericDatumReader<IndexedRecord>(schema);
		} else {
			reader = new SpecificDatumReader<IndexedRecord>(schema);
		}
		logger.debug("message read using {}", reader.getClass());

		try {
			// Passing null as the reuse record gives a new record on every call.
			return reader.read(null, decoder);
		} catch (IOException ioe) {
			// Only IOException honours the behavior mode.
			if (isStrictBehavior) {
				throw new SerializationException(ioe);
			}
			else {
				logger.error("Error deserializing value. Returning null.", ioe);
				return null;
			}
		}
	}

	private Decoder createDecoder(Schema schema, ByteArrayInputStream bais, EncodingType type) throws IOException {
		if (type == EncodingType.BINARY) {
			return decoderFactory.directBinaryDecoder(bais, null);
		}
		else { // any other encoding is read as JSON
			// The JSON decoder needs the schema to interpret field names and types.
			return decoderFactory.jsonDecoder(schema, bais);
		}
	}

	@Override
	public void close() {
	}

	private void checkSchemaOkay(SchemaInfo schemaInfo) {
		String log;
		// A disabled schema is reported on its own; the version check only logs when the schema
		// itself is enabled.
		if (!schemaInfo.isEnabled()) {
			log = "Schema \"{}\" has been disabled.";
			logger.error(log, schemaInfo.getName());
		}
		else if (!schemaInfo.isVersionEnabled()) {
			log = "Schema \"{}\" version \"{}\" has been disabled.";
			logger.error(log, schemaInfo.getName(), schemaInfo.getVersionName());
		}
	
		// Schema deprecation takes precedence, so a deprecated version under a deprecated schema
		// gets a single warning.
		if (schemaInfo.getState() == SchemaInfo.State.DEPRECATED) {
			log = schemaInfo.getStateDeprecationComment().isEmpty() ?
				String.format("Schema \"%s\" has been deprecated", schemaInfo.getName()) :
				String.format("Schema \"%s\" has been deprecated with comment:%n\"%s\"",
						schemaInfo.getName(), schemaInfo.getStateDeprecationComment());
			logger.warn(log);
		} 
		else if (schemaInfo.getVersionState() == SchemaInfo.State.DEPRECATED) {
			log = schemaInfo.getVersionStateDeprecationComment().isEmpty() ?
				String.format("Schema \"%s\" version \"%s\" has been deprecated", schemaInfo.getName(), schemaInfo.getVersionName()) :
				String.format("Schema \"%s\" version \"%s\" has been deprecated with comment:%n\"%s\"",
						schemaInfo.getName(), schemaInfo.getVersionName(), schemaInfo.getVersionStateDeprecationComment());
			logger.warn(log);
		}
	}

	/**
	 * Retrieves the Schema ID header with key and value encoding that encompasses
	 * only the integer ID of the schema, but not the version.
	 */
	private Header getSchemaIdHeader(Headers headers) throws HeaderNotFoundException {
		try {
			 // Look for the Schema ID header according to whether it is for a key or value
			return HeaderFactory.getHeader(
				headers,
				SchemaRegistryConfig.getSchemaIdHeaderName(shouldDeserializeKey));
		}
		catch (HeaderNotFoundException hnfe) {
			// Could not find header with current expected name. When deserializing a key,
			// fall back to the value header name.
			logger.warn("Failed to find schema ID header", hnfe);

			// Key headers fall back to the value header name; a value deserializer has no fallback
			// and rethrows.
			if (shouldDeserializeKey) {
				return HeaderFactory.getHeader(
					headers,
					SchemaRegistryConfig.getSchemaIdHeaderName(false));
			} 
			else {
				throw hnfe;
			}
		}
	}

	/**
	 * Retrieves the Schema Version header with key and value encoding.
	 */
	private Header getSchemaVersionHeader(Headers headers) {
		try {
			return HeaderFactory.getHeader(
				headers,
				SchemaRegistryConfig.getSchemaVersionHeaderName(shouldDeserializeKey));
		}
		catch (HeaderNotFoundException hnfe) {
			// Could not find header with current expected name. When deserializing a key,
			// fall back to the value header name.
			logger.warn("Failed to find schema version header", hnfe);

			// Same key-to-value fallback as for the schema ID; if both are missing, the second
			// lookup's exception propagates.
			if (shouldDeserializeKey) {
				return HeaderFactory.getHeader(
					headers,
					SchemaRegistryConfig.getSchemaVersionHeaderName(false));
			} 
			else {
				throw hnfe;
			}
		}
	}
	
}
