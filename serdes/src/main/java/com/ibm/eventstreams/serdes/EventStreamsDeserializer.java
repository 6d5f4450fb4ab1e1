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
 * Apache Avro Deserializer that downloads the schema to decode messages from an
 * instance of Event Streams Schema registry.
 *
 * <p>The ID and versions of the schema are read from the headers when
 * deserializing using the the <code>{@link #deserialize(String, Headers, byte[])}</code> API.</p>
 *
 * <p>The behavior of the deserializer can be controlled by setting the following values in the property file:</p>
 *
 * <ul>
 * <li><code>com.ibm.eventstreams.schemaregistry.behavior</code> can be <code>PERMISSIVE</code> or <code>STRICT</code>
 *     (default <code>STRICT</code>). This determines how the deserializer will behave if the message headers are
 *     missing or the schema registry does not contain a schema with the specified ID/Version. If <code>STRICT</code>
 *     then the deserializer will throw an exception. If <code>PERMISSIVE</code> then the deserializer will simply
 *     return null.
 * <li><code>com.ibm.eventstreams.schemaregistry.outputgeneric</code> can be <code>true</code> or <code>false</code>
 *     (default <code>false</code>). This determines whether the deserializer reads data using a
 *     <code>GenericDatumReader</code> or a <code>SpecificDatumReader</code>.
 * </ul>
 */
public class EventStreamsDeserializer implements Deserializer<IndexedRecord> {
    private static Logger logger = LoggerFactory.getLogger(EventStreamsDeserializer.class);

    private DecoderFactory decoderFactory;
    private SchemaRegistry schemaRegistry;
    private boolean isStrictBehavior;
    private boolean useGenericData;

    /**
     * Only configure sets this. When true, ID and version headers are looked up under the key
     * header names first.
     */
    private boolean shouldDeserializeKey = false;

    /**
     * Constructor to create the deserializer.
     */
    public EventStreamsDeserializer() {
        decoderFactory = new DecoderFactory();
    }

    /**
     * Used to configure the deserializer.
     * @param isStrictBehavior sets behavior to PERMISSIVE if false. Missing headers or schemas then return null instead of throwing.
     * @param shouldDeserializeKey if true, the deserializer will be used to deserialize the message key
     * @param useGenericData if true, the deserializer will use {@link GenericDatumReader} to read the message data.
     */
    public void configure(boolean isStrictBehavior, boolean shouldDeserializeKey, boolean useGenericData) {
        this.isStrictBehavior = isStrictBehavior;
        this.shouldDeserializeKey = shouldDeserializeKey;
        this.useGenericData = useGenericData;
    };

    /**
     * Set the {@link SchemaRegistry} object for use by this deserializer.
     *
     * @param schemaRegistry the SchemaRegistry object to use
     */
    public void setRegistry(SchemaRegistry schemaRegistry) {
        this.schemaRegistry = schemaRegistry;
    }

    /**
     * Obtain resources from the deserializer configuration and write them to
     * local variables.
     */
    @Override
    public void configure(Map<String, ?> configs, boolean isKey) {
        // Only the exact string "PERMISSIVE" selects permissive mode. A missing key, any other
        // string or a non-String value all select strict mode.
        Object behaviorProperty = configs.get(SchemaRegistryConfig.PROPERTY_BEHAVIOR_TYPE);
        if (SchemaRegistryConfig.BEHAVIOR_PERMISSIVE.equals(behaviorProperty)) {
            isStrictBehavior = false;
            logger.info("Deserializing using permissive behavior");
        } else {
            isStrictBehavior = true;
            logger.info("Deserializing using strict behavior");
        }
        shouldDeserializeKey = isKey;
        Object outputGenericObj = configs.get(SchemaRegistryConfig.PROPERTY_OUTPUT_GENERIC);
        Boolean outputGeneric = null;
        try {
            // Casting null yields null without an exception, so an absent property means false. A
            // String such as "true" throws ClassCastException, which is logged and also ends as
            // false.
            outputGeneric = (Boolean)outputGenericObj;
        } catch (java.lang.ClassCastException cce) {
            logger.error("Property value type {} is invalid, use boolean value for property {}",
                    configs.get(SchemaRegistryConfig.PROPERTY_OUTPUT_GENERIC).getClass(), SchemaRegistryConfig.PROPERTY_OUTPUT_GENERIC);
        } finally {
            // The finally block runs on both paths, so useGenericData is always reassigned here
            // and never keeps a value from an earlier configure call.
            useGenericData = outputGeneric != null ? outputGeneric : false;
        }

        try {
            // Copy configuration values to initialize Event Streams Schema Registry REST API client
            Properties properties = new Properties();
            // Properties extends Hashtable and rejects null values. A config entry with a null
            // value therefore fails here and is reported as SerializationException below.
            properties.putAll(configs);
            schemaRegistry = new SchemaRegistry(properties);
        } catch (Exception e) {
            logger.error("Failed to initialize REST API client", e);
            throw new SerializationException("Unable to access Schema Registry", e);
        }
    }

    /**
     * Deserialize a record value from a byte array into a value or object.
     *
     * Without headers the schema ID and version cannot be found, so this returns null
     * in permissive mode and throws in strict mode.
     *
     * @param  topic  topic associated with the data (not used)
     * @param  data   serialized bytes
     * @return        deserialized record, or null
     */
    @Override
    public IndexedRecord deserialize(String topic, byte[] data) {
        return deserialize(topic, null, data);
    }


    /**
     * Deserialize a record value from a byte array into a value or object, using headers.
     *
     * This method will extract the schema ID and version from the message headers.
     * It will use these to download the schema definition
     * from the Event Streams schema registry. The schema will determine the type of object
     * to be contained in the datum reader to appropriately deserialize the message.
     *
     * @param  topic   topic associated with the data (not used)
     * @param  headers the metadata header for the specified topic
     * @param  data    serialized bytes; may be null
     * @return         deserialized record, or null
     */
    @Override
    public IndexedRecord deserialize(String topic, Headers headers, byte[] data) {
        return deserialize(topic, headers, data, null);
    }
    
    /**
     * Deserialize a record value from a byte array into a value or object, using headers.
     * Pass in a Map of headers to include them to be used for the GET request.
     *
     * This method will extract the schema ID and version from the message headers.
     * It will use these to download the schema definition
     * from the Event Streams schema registry. The schema will determine the type of object
     * to be contained in the datum reader to appropriately deserialize the message.
     *
     * @param topic                 topic associated with the data (not used)
     * @param headers               the metadata header for the specified topic
     * @param data                  serialized bytes; may be null
     * @param additionalHeaders     a Map of headers to pass in for a GET schema request, can be null
     * @return                      deserialized record, or null
     *
     * @exception HeadersNotFoundException          the message has no headers
     * @exception HeaderNotFoundException           the message lacks a schema ID, schema version or encoding header
     * @exception SchemaNotFoundException           the schema registry could not find a schema for this id and version
     */
    public IndexedRecord deserialize(String topic, Headers headers, byte[] data, Map<String, String> additionalHeaders) {
        // A null payload returns null in both modes before headers are examined, so such records
        // never need schema headers.
        if (data == null) {
            return null;
        }
        String schemaId;
        int schemaVersion;
        EncodingType encoding;

        Header schemaIdHeader = null;
        Header schemaVersionHeader = null;
        Header encodingHeader = null;
        
        try {
            if (headers == null) {
                throw new HeadersNotFoundException();
            }

            // Extract the headers containing the schema ID, schema version, and encoding type
            schemaIdHeader = getSchemaIdHeader(headers);
            schemaVersionHeader = getSchemaVersionHeader(headers);
            // Unlike the ID and version headers, the encoding header name does not depend on
            // shouldDeserializeKey, and it has no fallback.
            encodingHeader = HeaderFactory.getHeader(headers, SchemaRegistryConfig.HEADER_SCHEMA_ENCODING);
        }
        catch(HeaderNotFoundException | HeadersNotFoundException he) {
            //only throw exception if strict
            if (isStrictBehavior) {
                throw he;
            }

            // Permissive path. Missing headers are logged and the record is skipped as null
            // instead of stopping the consumer.
            logger.error("Error deserializing value. Returning null.", he);
            return null;
        }

        try {
            schemaId = new String(schemaIdHeader.value(), "UTF-8");
            schemaVersion = Integer.parseInt(new String(schemaVersionHeader.value(), "UTF-8"));
            // An unrecognised or lower-case encoding value decodes as BINARY, because fromString
            // falls back to it.
            encoding = EncodingType.fromString(new String(encodingHeader.value(), "UTF-8"));
        } catch (UnsupportedEncodingException uee) {
            logger.error("Failed to create UTF-8 string", uee);
            throw new SerializationException(uee);
        } catch (NumberFormatException nfe) {
            // A non-numeric version header, like a missing one, is thrown only in strict mode.
            if (isStrictBehavior) {
                throw nfe;
            }
            logger.error("Error deserializing value. Returning null.", nfe);
            return null;
        }

        // Fetch schema from Event Streams schema registry
        SchemaInfo schemaInfo = getSchemaInfo(schemaId, schemaVersion, additionalHeaders);
        // A null result happens only in permissive mode, when the registry has no schema for this
        // ID and version.
        if (schemaInfo == null) {
            // Schema not found in permissive mode
            return null;
        }
        // Disabled or deprecated schemas are only logged here, so the message is still decoded.
        // The serializer rejects disabled schemas instead.
        checkSchemaOkay(schemaInfo);

        return deserializeData(data, schemaInfo.getSchema(), encoding);
    }

    /**
     * Fetches the schema from the schema registry.
     *
     * @param  schemaId      ID of the schema
     * @param  schemaVersion Version of the schema
     * @param  authHeaders   Headers for the schema request, optional, may be null
     * @return               The requested {@link SchemaInfo} object, or null if not found in permissive mode
     */
    private SchemaInfo getSchemaInfo(String schemaId, int schemaVersion, Map<String, String> authHeaders) throws SchemaNotFoundException, SerializationException {
        // Only SchemaNotFoundException follows the strict or permissive setting. Any other
        // failure, including network or parse errors, always becomes SerializationException.
        try {
            SchemaInfo schemaInfo = null;
            // A non-null additionalHeaders map selects the overload that sends those headers with
            // the schema request.
            if (authHeaders != null)
                schemaInfo = schemaRegistry.getSchema(schemaId, schemaVersion, authHeaders);
            else
                schemaInfo = schemaRegistry.getSchema(schemaId, schemaVersion);

            logger.debug("Schema \"{}\" version \"{}\" retrieved from registry",
                         schemaInfo.getName(), schemaInfo.getVersionName());

            return schemaInfo;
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
    }

    /**
     * Decode a byte array for a given schema and encoding type.
     *
     * @param  data          the data to deserialize
     * @param  schema        the 'writer' schema to use to deserialize the message
     * @param  encoding      the encoding type on the message
     * @return               the deserialized message
     * @throws SerializationException   failure creating the decoder, or reading data in strict mode
     */
    private IndexedRecord deserializeData(byte[] data, Schema schema, EncodingType encoding) throws SerializationException {

        IndexedRecord result = null;

        // Create the decoder
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        Decoder decoder;
        try {
            // A decoder creation failure always throws, whatever the mode. Only failures while
            // reading the datum honour permissive mode.
            decoder = createDecoder(schema, bais, encoding);
        } catch (IOException exc) {
            logger.error("Failed to create decoder", exc);
            throw new SerializationException(exc);
        }

        // Create the datum reader
        DatumReader<IndexedRecord> reader;
        // The config flag picks the reader type. SpecificDatumReader targets generated classes
        // named by the schema, and GenericDatumReader always yields generic records.
        if (useGenericData) {
            reader = new GenericDatumReader<>(schema);
        } else {
            reader = new SpecificDatumReader<>(schema);
        }
        logger.debug("message read using {}", reader.getClass());

        // Read the message data
        try {
            // The writer schema also serves as the reader schema, so no schema resolution takes
            // place. Passing null as the reuse object builds a new record on every call.
            result = reader.read(null, decoder);
        } catch (IOException ioe) {
            if (isStrictBehavior) {
                throw new SerializationException(ioe);
            }

            logger.error("Error deserializing value. Returning null.", ioe);

            return null;
        }

        return result;
    }

    /**
     * Creates a Decoder for an input payload (bais) based on
     * the encoding used to serialize it and the schema it was encoded with.
     *
     * @param  schema     the schema to use to decode the messages
     * @param  bais       the data to decode
     * @param  type       the encoding type on the message
     * @return            the decoder object
     * @throws IOException  exception during configuring decoder
     **/
    private Decoder createDecoder(Schema schema, ByteArrayInputStream bais, EncodingType type) throws IOException {
        if (type == EncodingType.BINARY) {
            // One datum is read from the start of the array. Any bytes after it are left unread
            // and ignored.
            return decoderFactory.directBinaryDecoder(bais, null);
        } else {
            // Every encoding other than BINARY is decoded as JSON against the writer schema.
            return decoderFactory.jsonDecoder(schema, bais);
        }
    }

    /**
     * This will close the deserializer.
     *
     * This is currently a no-op.
     */
    @Override
    public void close() {
        // Nothing to do
    }

    /**
     * Log information about deprecated or disabled schemas and schema versions
     * @param schemaInfo SchemaInfo object for the schema being used
     */
    private void checkSchemaOkay(SchemaInfo schemaInfo) {
        // Because this is an else-if, a disabled schema hides a disabled version in the log.
        // Deprecation below is checked separately.
        if (!schemaInfo.isEnabled()) {
            logger.error("Schema \"{}\" has been disabled.",
                schemaInfo.getName());
        }
        else if (!schemaInfo.isVersionEnabled()) {
            logger.error("Schema \"{}\" version \"{}\" has been disabled.",
                schemaInfo.getName(), schemaInfo.getVersionName());
        }

        if (schemaInfo.getState() == SchemaInfo.State.DEPRECATED) {
            String log;
            // An empty comment selects the shorter message, so no empty quoted comment is printed.
            if (schemaInfo.getStateDeprecationComment().isEmpty()) {
                log = String.format("Schema \"%s\" has been deprecated",
                    schemaInfo.getName());
            }
            else {
                log = String.format("Schema \"%s\" has been deprecated with comment:%n\"%s\"",
                    schemaInfo.getName(), schemaInfo.getStateDeprecationComment());
            }
            logger.warn(log);
        }
        else if (schemaInfo.getVersionState() == SchemaInfo.State.DEPRECATED) {
            String log;
            if (schemaInfo.getVersionStateDeprecationComment().isEmpty()) {
                log = String.format("Schema \"%s\" version \"%s\" has been deprecated",
                    schemaInfo.getName(), schemaInfo.getVersionName());
            }
            else {
                log = String.format("Schema \"%s\" version \"%s\" has been deprecated with comment:%n\"%s\"",
                    schemaInfo.getName(), schemaInfo.getVersionName(), schemaInfo.getVersionStateDeprecationComment());
            }
            logger.warn(log);
        }
    }

    /**
     * For a key deserializer, a missing key ID header falls back to the value ID header. The
     * warning is logged even when the fallback succeeds. A value deserializer has no fallback and
     * rethrows.
     */
    private Header getSchemaIdHeader(Headers headers) throws HeaderNotFoundException {
        try {
            return HeaderFactory.getHeader(headers, SchemaRegistryConfig.getSchemaIdHeaderName(shouldDeserializeKey));
        } catch (HeaderNotFoundException hnfe) {
            logger.warn("Failed to find schema ID header", hnfe);
            if (shouldDeserializeKey) {
                // Use the value schema
                return HeaderFactory.getHeader(headers, SchemaRegistryConfig.getSchemaIdHeaderName(false));
            }
            throw hnfe;
        }
    }

    /**
     * Mirrors getSchemaIdHeader: key lookups fall back to the value version header, and value
     * lookups rethrow.
     */
    private Header getSchemaVersionHeader(Headers headers) {
        try {
            return HeaderFactory.getHeader(headers, SchemaRegistryConfig.getSchemaVersionHeaderName(shouldDeserializeKey));
        } catch (HeaderNotFoundException hnfe) {
            logger.warn("Failed to find schema version header", hnfe);
            if (shouldDeserializeKey) {
                // Use the value schema
                return HeaderFactory.getHeader(headers, SchemaRegistryConfig.getSchemaVersionHeaderName(false));
            }
            throw hnfe;
        }
    }

}
