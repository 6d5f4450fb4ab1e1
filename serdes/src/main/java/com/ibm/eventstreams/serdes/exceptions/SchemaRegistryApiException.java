/*
 * Checked exception carrying the HTTP status code of a Schema Registry response, with an optional
 * underlying cause; callers must declare or catch it.
 */
package com.ibm.eventstreams.serdes.exceptions;

public class SchemaRegistryApiException extends Exception {

    private static final long serialVersionUID = 1L;

    private int status;

    public SchemaRegistryApiException(int status) {
        super("HTTP " + status + " response from the Schema Registry");
        this.status = status;
    }

    public SchemaRegistryApiException(int status, Throwable thr) {
        // The cause is chained so its stack trace stays reachable through getCause.
        super("HTTP " + status + " response from the Schema Registry", thr);
        this.status = status;
    }

    /**
     * The getStatus function returns the HTTP status code received
     */
    public int getStatus() {
        return status;
    }
}
