package com.ibm.eventstreams.serdes;

import com.ibm.eventstreams.serdes.exceptions.HeaderNotFoundException;
import com.ibm.eventstreams.serdes.exceptions.HeadersNotFoundException;
import com.ibm.eventstreams.serdes.exceptions.SchemaDisabledException;
import com.ibm.eventstreams.serdes.exceptions.SchemaMismatchException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.Properties;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.IndexedRecord;
import org.apache.avro.io.DatumWriter;
import org.apache.avro.io.Encoder;
import org.apache.avro.io.EncoderFactory;
import org.apache.avro.specific.SpecificDatumWriter;
import org.apache.avro.specific.SpecificRecord;
import org.apache.kafka.common.errors.SerializationException;
import org.apache.kafka.common.header.Header;
import org.apache.kafka.common.header.Headers;
import org.apache.kafka.common.serialization.Serializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Apache Avro Serializer that uses the schema definitions stored
 * in an instance of Event Streams Schema registry.
 *
 * <p>The ID and version of the schema is read from the headers when
 * serializing using the the <code>{@link #serialize(String, Headers, IndexedRecord)}</code> API.</p>
 *
 * <p>The behavior of the serializer can be controlled using properties in the property file:</p>
 *
 * <ul>
 * <li><code>com.ibm.eventstreams.schemaregistry.encoding</code> can be <code>BINARY</code> or <code>JSON</code>
 *     (default <code>BINARY</code>). If <code>BINARY</code> then a binary encoding will be used.
 *     If <code>JSON</code> then the messages will be serialized as JSON (which is more human readable).
 * </ul>
 */
public class EventStreamsSerializer implements Serializer<IndexedRecord> {
    private static Logger logger = LoggerFactory.getLogger(EventStreamsSerializer.class);

    private EncoderFactory encoderFactory;
    private EncodingType encodingType = EncodingType.BINARY;
    private Header encodingHeader = null;
    private SchemaRegistry schemaRegistry;

    private boolean shouldSerializeKey = false;

    /**
     * Constructor to create the serializer.
     */
    public EventStreamsSerializer() {
        encoderFactory = new EncoderFactory();
    }

    /**
     * Obtain resources from the serializer configuration and write them to
     * local variables.
     */
    @Override
    public void configure(Map<String, ?> configs, boolean isKey) {
        Object encodingConfig = configs.get(SchemaRegistryConfig.PROPERTY_ENCODING_TYPE);

        // Only the exact string "JSON" selects JSON. A missing key, "json" or any other value
        // gives BINARY.
        if (encodingConfig != null && encodingConfig.equals(SchemaRegistryConfig.ENCODING_JSON)) {
            encodingType = EncodingType.JSON;
            // The header added to each message must agree with encodingType, because the
            // deserializer picks its decoder from that header.
            encodingHeader = SchemaRegistryConfig.HEADER_ENCODING_JSON;
        } else {
            encodingType = EncodingType.BINARY;
            encodingHeader = SchemaRegistryConfig.HEADER_ENCODING_BINARY;
        }

        shouldSerializeKey = isKey;

        logger.info("Serializing message {} using encoding {}", (isKey ? "keys" : "values"), encodingType);

        try {
            // Copy configuration values to initialize Event Streams Schema Registry REST API client
            Properties properties = new Properties();
            properties.putAll(configs);
            schemaRegistry = new SchemaRegistry(properties);
        } catch (Exception e) {
            logger.error("Failed to initialize REST API client", e);
            throw new SerializationException("Unable to access Schema Registry", e);
        }
    }

    /**
     * Serialize a record value (IndexedRecord) into a byte array without headers.
     *
     * When using this function, a default schema must be configured
     * to create message headers required for the consumer
     *
     * @param  topic  topic associated with the data
     * @param  data   indexed record of the data to be serialized
     *
     * @return        serialized bytes for the data
     */
    @Override
    public byte[] serialize(String topic, IndexedRecord data) {
        return serialize(topic, null, data);
    }

    /**
     * Serialize a record value (IndexedRecord) into a byte array, using headers.
     *
     * This method will configure the serializer using the schema ID and version
     * read from the message headers.
     *
     * If header parameter is set to null, a default schema must be configured
     * to create message headers required for the consumer
     *
     * @param  topic       topic associated with the data (not used)
     * @param  headers     the metadata header for the specified topic
     * @param  data  indexed record object (contains schema information)
     *
     * @return        serialized bytes for the data
     */
    @Override
    public byte[] serialize(String topic, Headers headers, IndexedRecord data) {
        // A null record returns null with no registry call and no header changes.
        if (data == null) {
            return null;
        }

        headers = getHeaders(headers);

        // Retrieve the schema information
        SchemaInfo schemaInfo = getSchemaInfo(headers);
        // Order matters here. The schema match is verified before the enabled or deprecated
        // checks, and both run before any bytes are written.
        schemaInfo = verifySchemaHeaders(headers, data, schemaInfo);
        checkSchemaOkay(schemaInfo);

        byte[] serializedData = serializeData(data);

        // This is added only after serialization succeeds, so any exception above leaves the
        // encoding header off. Headers.add appends, so reusing one Headers object for several
        // calls adds a second encoding header.
        headers.add(encodingHeader);

        return serializedData;
    }

    /**
     * Null headers are accepted only when a default schema is configured. The registry then
     * supplies replacement headers. Otherwise HeadersNotFoundException is thrown.
     */
    private Headers getHeaders(Headers headers) {
        // Schema Id/Version required for message header if default schema is set
        boolean useDefaultSchema = (schemaRegistry.getDefaultSchema() != null);

        if (headers == null) {
            if (!useDefaultSchema)
                throw new HeadersNotFoundException();

            // Create headers
            headers = schemaRegistry.getOverrideHeaders();
        }

        return headers;
    }

    /**
     * Unlike the deserializer, there is no fallback from key to value header names and no
     * permissive mode. Every failure throws, and a non-numeric version becomes
     * SerializationException.
     */
    private SchemaInfo getSchemaInfo(Headers headers) throws SerializationException, HeadersNotFoundException, HeaderNotFoundException {
        // Extract the headers containing the schema ID and version from the metadata
        Header schemaIdHeader = HeaderFactory.getHeader(headers, SchemaRegistryConfig.getSchemaIdHeaderName(shouldSerializeKey));
        Header schemaVersionHeader = HeaderFactory.getHeader(headers, SchemaRegistryConfig.getSchemaVersionHeaderName(shouldSerializeKey));
        String schemaId;
        int schemaVersion;
        try {
            schemaId = new String(schemaIdHeader.value(), "UTF-8");
            schemaVersion = Integer.parseInt(new String(schemaVersionHeader.value(), "UTF-8"));
        } catch (UnsupportedEncodingException uee) {
            logger.error("Failed to create UTF-8 string", uee);
            throw new SerializationException(uee);
        } catch (java.lang.NumberFormatException nfe) {
            logger.error("Failed to convert schema version header value to integer value", nfe);
            throw new SerializationException(nfe);
        }

        // Fetch schema from Event Streams schema registry
        try {
            return schemaRegistry.getSchema(schemaId, schemaVersion);
        } catch (Exception e) {
            logger.error("Failed to download schema", e);
            throw new SerializationException(e);
        }
    }

    /**
     * Only hash codes are compared. Structurally equal schemas always pass, but differing schemas
     * with colliding hashes would also pass.
     */
    private SchemaInfo verifySchemaHeaders(Headers headers, IndexedRecord data, SchemaInfo schemaInfo) throws SchemaMismatchException {
        // DefaultSchema will not be null if default Schema ID is setup
        boolean useDefaultSchema = (schemaRegistry.getDefaultSchema() != null);
        // Compare schema check between the data sent and the schema ID/Version in the headers
        //   or if overriding is being used, the default schema
        Schema dataSchema = data.getSchema();
        Schema headerSchema = schemaInfo.getSchema();

        if (headerSchema.hashCode() != dataSchema.hashCode()){
            if (!useDefaultSchema) {
                throw new SchemaMismatchException(dataSchema, headerSchema);
            }
            // Data schema matches the schema set as default?
            if (!(useDefaultSchema && schemaRegistry.getDefaultSchema().getSchema().hashCode() == dataSchema.hashCode())) {
                throw new SchemaMismatchException("Request Schema does not match schema in message header or schema set as default", dataSchema, schemaRegistry.getDefaultSchema().getSchema());
            }

            // Data schema matches the schema set as default
            // Replace schema information and update headers
            schemaInfo = schemaRegistry.getDefaultSchema();
            // Headers.add appends, so the caller's original ID and version headers remain next to
            // these default-schema headers.
            headers.add(SchemaRegistryConfig.getSchemaIdHeaderName(shouldSerializeKey), schemaInfo.getIdAsBytes());
            headers.add(SchemaRegistryConfig.getSchemaVersionHeaderName(shouldSerializeKey), schemaInfo.getVersionAsBytes());
        }
        return schemaInfo;
    }

    /**
     * This will check about deprecated schemas and disabled schemas.
     * Deprecations are logged at the error level.
     *
     * If the schema cannot be used an exception will be thrown here.
     *
     * @param schemaInfo the schema information to check
     * @throws SchemaDisabledException There is a disabled schema.
     */
    private void checkSchemaOkay(SchemaInfo schemaInfo) throws SchemaDisabledException {
        // A disabled schema or version always throws, so the record is not produced. Deprecation
        // is only logged, at error level, and serialization continues.
        if (!schemaInfo.isEnabled()) {
            throw new SchemaDisabledException(schemaInfo.getName());
        }
        else if (!schemaInfo.isVersionEnabled()) {
            throw new SchemaDisabledException(schemaInfo.getName(), schemaInfo.getVersionName());
        }

        if (schemaInfo.getState() == SchemaInfo.State.DEPRECATED) {
            logger.error("Schema \"{}\" has been deprecated with comment:\n\"{}\"",
                schemaInfo.getName(), schemaInfo.getStateDeprecationComment());
        }
        else if (schemaInfo.getVersionState() == SchemaInfo.State.DEPRECATED) {
            logger.error("Schema \"{}\" version \"{}\" has been deprecated with comment:\n\"{}\"",
                schemaInfo.getName(), schemaInfo.getVersionName(), schemaInfo.getVersionStateDeprecationComment());
        }
    }

    private Encoder createEncoder(Schema schema, ByteArrayOutputStream baos) throws IOException {
        if (encodingType == EncodingType.BINARY) {
            return encoderFactory.directBinaryEncoder(baos, null);
        } else {
            return encoderFactory.jsonEncoder(schema, baos);
        }
    }

    private byte[] serializeData(IndexedRecord data) {
        byte[] serializedData = null;

        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            // Create the encoder
            Encoder encoder;
            try {
                encoder = createEncoder(data.getSchema(), baos);
            } catch (IOException exc) {
                logger.error("Failed to create encoder", exc);
                throw new SerializationException(exc);
            }

            // Write the message data
            DatumWriter<IndexedRecord> writer;
            // The writer is chosen by the runtime type of the record, not by configuration.
            // Generated classes implement SpecificRecord.
            if (data instanceof SpecificRecord) {
                writer = new SpecificDatumWriter<>(data.getSchema());
            } else {
                writer = new GenericDatumWriter<>(data.getSchema());
            }
            logger.debug("Message serialized using writer {}", writer.getClass());
            try {
                writer.write(data, encoder);
                // The flush is needed before toByteArray, because the JSON encoder buffers its
                // output.
                encoder.flush();
            } catch (IOException exc) {
                logger.error("Failed to write encoded data", exc);
                throw new SerializationException(exc);
            }

            serializedData = baos.toByteArray();
        } catch (IOException exc) {
            logger.error("Failed to prepare ByteArrayOutputStream", exc);
            throw new SerializationException(exc);
        }

        return serializedData;
    }

    /**
     * This will close the serializer.
     *
     * This is currently a no-op.
     */
    @Override
    public void close() {
        // Nothing to do
    }
}
