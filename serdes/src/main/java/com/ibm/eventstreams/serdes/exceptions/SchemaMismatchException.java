/*
 * Unchecked exception holding two Avro schemas, the one expected and the one actually found, so a
 * handler can compare them; the message is either supplied by the caller or a fixed default.
 */
package com.ibm.eventstreams.serdes.exceptions;

import org.apache.avro.Schema;

public class SchemaMismatchException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private Schema expectedSchema;
    private Schema actualSchema;
    /**
     * The registered schema does not match the requested schema.
     */
    public SchemaMismatchException(String msg, Schema expectedSchema, Schema actualSchema) {
        super(msg);
        this.expectedSchema = expectedSchema;
        this.actualSchema = actualSchema;
    }

    /**
     * Uses a fixed message; the other constructor lets the caller supply its own text alongside
     * the same two schemas.
     */
    public SchemaMismatchException(Schema expectedSchema, Schema actualSchema) {
        super("Request Schema does not match schema found in registry");
        this.expectedSchema = expectedSchema;
        this.actualSchema = actualSchema;
    }

    public Schema getExpectedSchema() {
        return expectedSchema;
    }

    public Schema getActualSchema() {
        return actualSchema;
    }
    
    
}
