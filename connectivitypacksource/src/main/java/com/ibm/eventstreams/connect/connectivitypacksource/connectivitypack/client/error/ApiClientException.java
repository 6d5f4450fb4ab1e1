/*
 * Checked exception for a failed connectivity-pack API call, carrying a message and optionally the
 * underlying cause.
 */
package com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.client.error;

public class ApiClientException extends Exception {
    public ApiClientException(String message) {
        super(message);
    }

    public ApiClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
