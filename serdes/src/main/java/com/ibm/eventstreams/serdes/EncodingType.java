package com.ibm.eventstreams.serdes;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Enum for the encoding type used during Avro serialization
 */
enum EncodingType {
    BINARY("BINARY"),
    JSON("JSON");

    private final String type;

    private static Logger logger = LoggerFactory.getLogger(EncodingType.class);

    /**
     * @param type Encoding type
     */
    EncodingType(String type) {
        this.type = type;
    }

    /**
     * @return The serialized encoding type string
     */
    public String toString() {
        return type;
    }

    /**
     * Parses an encoding type supplied as a string. Logs an error and falls back to BINARY
     * if the string is null or not recognized as an encoding type.
     *
     * @param str String containing an encoding type
     * @return The encoding type represented by the input string
     */
    static EncodingType fromString(String str) {
        try {
            // valueOf matches the constant name exactly and is case-sensitive, so "json" falls
            // back to BINARY. A null argument throws NullPointerException, which the catch below
            // also handles.
            return EncodingType.valueOf(str);
        } catch (NullPointerException | IllegalArgumentException exc) {
            logger.error("Invalid encoding type {}", str);
            // Continue with default encoding type string
            return BINARY;
        }
    }
}
