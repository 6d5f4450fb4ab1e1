/*
 * Checked exception for a configuration problem, made from a message or by wrapping an
 * ApiClientException as its cause.
 */
package com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.client.error;

public class IncorrectConfigurationException extends Exception {

    public IncorrectConfigurationException(ApiClientException e) {
        super(e);
    }

    public IncorrectConfigurationException(String message) {
        super(message);
    }

}
