package com.ibm.eventstreams.serdes.exceptions;

/**
 * Checked. The status goes in brackets at the end, so 401 gives "...contacting the Schema Registry
 * (401)".
 */
public class SchemaRegistryAuthException extends Exception {

    private static final long serialVersionUID = 1L;

    private int status;

    public SchemaRegistryAuthException(int status) {
        super("Authentication failure contacting the Schema Registry (" + status + ")");
        this.status = status;
    }

    public SchemaRegistryAuthException(int status, Throwable thr) {
        super("Authentication failure contacting the Schema Registry (" + status + ")", thr);
        this.status = status;
    }

    /**
     * The Schema registry has rejected the authentication. The getStatus method accesses the status code
     */

    public int getStatus() {
        return status;
    }
}
