/*
 * Checked exception recording the HTTP status from a Schema Registry response, optionally with
 * extra message text appended after the status.
 */
package com.ibm.eventstreams.serdes.exceptions;

public class SchemaRegistryServerErrorException extends Exception {

    private static final long serialVersionUID = 1L;

    private int status;

    public SchemaRegistryServerErrorException(int status) {
        super("HTTP " + status + " response from the Schema Registry");
        this.status = status;
    }

    public SchemaRegistryServerErrorException(int status, String message) {
        // For status 500 and message "timeout" the text reads HTTP 500 response from the Schema
        // Registry : timeout.
        super("HTTP " + status + " response from the Schema Registry : " + message);
        this.status = status;
    }

    /**
     * The getStatus function returns the HTTP status code received
     */

    public int getStatus() {
        return status;
    }    
}
