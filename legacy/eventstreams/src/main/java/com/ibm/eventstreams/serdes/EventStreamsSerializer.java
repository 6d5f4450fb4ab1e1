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
 * Kafka serializer for Avro records. It looks up the schema named by the id and version headers
 * and checks it against the record's own schema. It then writes the record as binary or JSON Avro
 * and appends a header naming the encoding used.
 */
public class EventStreamsSerializer implements Serializer<IndexedRecord> {

    private static Logger logger = LoggerFactory.getLogger(EventStreamsSerializer.class);

    private EncoderFactory encoderFactory; //Factory for creating both binary and JSON Encoders
    /**
     * Stays binary until configure runs; configure always sets this field and encodingHeader.
     */
    private EncodingType encodingType = EncodingType.BINARY; //Default to binary encoding
    private Header encodingHeader = null;
    private SchemaRegistry schemaRegistry;
    private boolean shouldSerializeKey = false;


    public EventStreamsSerializer() {
        this.encoderFactory = new EncoderFactory();
    }

    @Override
    public void configure(Map<String, ?> configs, boolean isKey) {

        //Check the configs to determine the encoding type, is it JSON? If not use default of binary.
        Object encodingConfig = configs.get("com.ibm.eventstreams.schemaregistry.encoding");
        // Only a value equal to the String "JSON" selects JSON. A missing value, any other text,
        // or a non-String value falls back to binary.
        if (encodingConfig!=null && encodingConfig.equals("JSON")) {
            this.encodingType = EncodingType.JSON;
            this.encodingHeader = SchemaRegistryConfig.HEADER_ENCODING_JSON;
        } else {
            this.encodingType = EncodingType.BINARY;
            this.encodingHeader = SchemaRegistryConfig.HEADER_ENCODING_BINARY;
        }

        // Decides whether the key or the value variant of the schema id and version header names
        // is read and written.
        this.shouldSerializeKey = isKey;

        logger.info("Serializing message {} using encoding {}" , isKey?"keys":"values", this.encodingType);

        // Every config entry is passed through to SchemaRegistry. Any failure, including a missing
        // API URL, becomes a SerializationException, so configuring the serializer fails.
        try {
            //Create the schema registry
            Properties properties = new Properties();
            properties.putAll(configs);
            schemaRegistry = new SchemaRegistry(properties);
        } catch (Exception e) {
            logger.error("Failed to initialize REST API client", e);
            throw new SerializationException("Unable to access Schema Registry", e);
        }
    }

    /**
     * Serialise the data
     * @param topic    topic associated with data
     * @param data     payload associated with the specified topic
     */
    @Override
    public byte[] serialize(String topic, IndexedRecord data) {
        // Passes null headers, so this only succeeds when an override schema is configured;
        // otherwise getHeaders throws HeadersNotFoundException.
        return serialize(topic, null, data);
    }


    /**
     * Serialise the data adding an encoding header describing how the data was encoded
     *
     * Expects the schema ID and Version to be provided in the Headers so the schema can be downloaded
     * Will verify that this schema matches the schema that was used to create the message
     */
    @Override
    public byte[] serialize(String topic, Headers headers, IndexedRecord data) {

        // A null record returns null with no registry lookup and no headers added.
        if (data == null) {
            return null;
        }

        // Must run before getSchemaInfo, which reads the schema id and version from these headers.
        headers = getHeaders(headers);

        SchemaInfo schemaInfo = getSchemaInfo(headers);

        // May append the default schema's id and version headers. The schemaInfo checked next is
        // the default schema when that replaced the one named by the original headers.
        schemaInfo = verifySchemaHeaders(headers, data, schemaInfo);

        // The message schema matches the header schema or the default schema.
        // verifySchemaHeaders also sets the override headers if applicable.

        checkSchemaOkay(schemaInfo);

        // The encoding header is added only after this succeeds, so a failed write leaves no
        // encoding header.
        byte[] serializedData = serializeData(data); // Will throw SerializationException on failure

        //If we have reached this point then we are sure we used the same schema as specified by the headers
        // or that we used the default schema (or... it failed).
        headers.add(this.encodingHeader);

        return serializedData;
    }

    /**
     * Null headers are replaced by the registry's override headers. The object returned is the
     * instance SchemaRegistry holds, so later adds in serialize go onto that instance.
     */
    private Headers getHeaders(Headers headers) {
        final boolean useDefaultSchema = schemaRegistry.getDefaultSchema() != null;

        if (headers==null) {
            if (useDefaultSchema) {
                headers = schemaRegistry.getOverrideHeaders();
            }
            else {
                throw new HeadersNotFoundException();
            }
        }
        return headers;
    }

    private SchemaInfo getSchemaInfo(Headers headers) throws SerializationException, HeadersNotFoundException,
            HeaderNotFoundException {

        //Get the schema specific information
        Header schemaIdHeader = HeaderFactory.getHeader(headers, SchemaRegistryConfig.getSchemaIdHeaderName(shouldSerializeKey));
        // Both headers are read before any parsing, so a missing header surfaces before a
        // malformed one.
        Header schemaVersionHeader = HeaderFactory.getHeader(headers, SchemaRegistryConfig.getSchemaVersionHeaderName(shouldSerializeKey));

        String schemaId;
        int schemaVersion;

        try {
            schemaId = new String(schemaIdHeader.value(), "UTF-8");
            // The version header must be plain decimal text: "3" gives 3, while "v3" ends as a
            // SerializationException. UTF-8 is always available on the JVM, so the first catch is
            // not expected to run.
            schemaVersion = Integer.parseInt(new String(schemaVersionHeader.value(), "UTF-8"));
        } catch (UnsupportedEncodingException uee) {
            logger.error("Failed to create UTF-8 string", uee);
            throw new SerializationException(uee);
        } catch (NumberFormatException nfe) {
            logger.error("Failed to convert schema version header value to integer value", nfe);
            throw new SerializationException(nfe);
        }

        //Download the schema
        try {
            // Goes through the registry cache; any registry failure is rethrown as
            // SerializationException.
            return schemaRegistry.getSchema(schemaId, schemaVersion);
        } catch (Exception e) {
            logger.error("Failed to download schema", e);
            throw new SerializationException(e);
        }
    }

    /**
     * A mismatch is accepted only when a default schema exists and the record's schema matches it.
     * In that case the default's id and version are appended, and the default is returned.
     */
    private SchemaInfo verifySchemaHeaders(Headers headers, IndexedRecord data, SchemaInfo
            schemaInfo)
            throws SchemaMismatchException {
        final boolean useDefaultSchema = schemaRegistry.getDefaultSchema() != null;
        Schema messageSchema = data.getSchema();
        Schema headerSchema = schemaInfo.getSchema();
        // Schemas are compared by hash code only.
        if (headerSchema.hashCode() !=  messageSchema.hashCode()) {
            if (!useDefaultSchema) {
                throw new SchemaMismatchException(messageSchema, headerSchema);
            } else if (!useDefaultSchema || schemaRegistry.getDefaultSchema().getSchema().hashCode() !=
                    messageSchema.hashCode()) {
                throw new SchemaMismatchException("Request Schema does not match schema in message header or " +
                        "schema set as default", messageSchema, schemaRegistry.getDefaultSchema().getSchema());
            } else {
                // Set the headers to the default
                schemaInfo = schemaRegistry.getDefaultSchema();
                // Headers.add appends, so the original id and version headers remain alongside
                // these.
                headers.add(SchemaRegistryConfig.getSchemaIdHeaderName(shouldSerializeKey),
                        schemaInfo.getIdAsBytes());
                headers.add(SchemaRegistryConfig.getSchemaVersionHeaderName(shouldSerializeKey),
                        schemaInfo.getVersionAsBytes());
            }
        }
        return schemaInfo;
    }

    /**
     * A disabled schema or version stops serialization. Deprecation only logs and continues.
     * Schema-level deprecation is tested first, so a deprecated version of a deprecated schema
     * logs just the schema message.
     */
    private void checkSchemaOkay(SchemaInfo schemaInfo) throws SchemaDisabledException {
        if (!schemaInfo.isEnabled()) {
            throw new SchemaDisabledException(schemaInfo.getName());
        } else if (!schemaInfo.isVersionEnabled()) {
            throw new SchemaDisabledException(schemaInfo.getName(), schemaInfo.getVersionName());
        } else if (schemaInfo.getState() == SchemaInfo.State.DEPRECATED) {
            logger.error("Schema \"{}\" has been deprecated with comment:\n\"{}\"",
                    schemaInfo.getName(),
                    schemaInfo.getStateDeprecationComment());
        } else if (schemaInfo.getVersionState() == SchemaInfo.State.DEPRECATED) {
            logger.error("Schema \"{}\" version \"{}\" has been deprecated with comment:\n\"{}\"",
                    schemaInfo.getName(),
                    schemaInfo.getVersionName(),
                    schemaInfo.getVersionStateDeprecationComment());
        }
    }

    /**
     * Create our encoder
     */
    private Encoder createEncoder(Schema schema, ByteArrayOutputStream baos) throws IOException {
        //Check the encoding. If we are using binary then create a BinaryEncoder
        Encoder encoder;
        if (this.encodingType == EncodingType.BINARY) {
            // directBinaryEncoder writes straight to the stream without its own buffer. The JSON
            // encoder needs the schema to lay out field names.
            encoder = encoderFactory.directBinaryEncoder(baos, null);
        } else {
            encoder = encoderFactory.jsonEncoder(schema, baos);
        }
        return encoder;
    }

    /**
     * Serialise the data
     */
    private byte[] serializeData(IndexedRecord data) {
        // Closing a ByteArrayOutputStream does nothing. The outer catch exists because
        // try-with-resources declares IOException from close.
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            Encoder encoder;

            try {
                //Create the encoder
                encoder = createEncoder(data.getSchema(), baos);
            } catch (IOException exc) {
                logger.error("Failed to create encoder", exc);
                throw new SerializationException(exc);
            }

            //Create our DatumWriter for the specific type
            DatumWriter<IndexedRecord> writer;
            // If the class is a SpecificRecord we want to use a SpecificDatumWriter
            if (data instanceof SpecificRecord) {
                writer = new SpecificDatumWriter<>(data.getSchema());
            } else { // If not a SpecificRecord then fallback to the GenericDatumWriter
                writer = new GenericDatumWriter<IndexedRecord>(data.getSchema());
            }

            logger.debug("Message serialized using writer {}", writer.getClass());

            //Attempt to write the encoded message to the ByteArrayOutputStream
            try {
                writer.write(data, encoder);
                // Must precede toByteArray; without it, output still held inside the encoder,
                // notably the JSON encoder, can be missing from the result.
                encoder.flush();
            } catch (IOException exc) {
                logger.error("Failed to write encoded data", exc);
                throw new SerializationException(exc);
            }

            return baos.toByteArray();

        } catch (IOException exc) {
            logger.error("Failed to prepare ByteArrayOutputStream", exc);
            throw new SerializationException(exc);
        }
    }

    @Override
    public void close() {
        // intentionally left blank
    }

}
