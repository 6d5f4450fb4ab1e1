package com.ibm.eventstreams.serdes.exceptions;

public class SchemaRegistryConnectionException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * The message is the cause's toString(), or null if the cause is null.
     */
    public SchemaRegistryConnectionException(Throwable exc) {
        super(exc);
    }

    /**
     * This indicates that there was an error connecting to the Schema Registry.
     */
    
}
