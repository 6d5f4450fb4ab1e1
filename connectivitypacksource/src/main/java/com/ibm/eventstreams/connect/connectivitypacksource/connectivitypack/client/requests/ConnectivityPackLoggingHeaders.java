/*
 * Adds two logging headers to an outgoing HTTP request: an owner id and a transaction id, both
 * taken from ConnectHelper and the stored connector config. `from` only wraps the map, and `build`
 * must be given the request builder before the request is built.
 */
package com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.client.requests;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.utils.ConnectHelper;

import java.net.http.HttpRequest;
import java.util.Map;

public class ConnectivityPackLoggingHeaders {
    private final Map<String, String> config;

    private ConnectivityPackLoggingHeaders(Map<String, String> config) {
        this.config = config;
    }

    public static ConnectivityPackLoggingHeaders from(Map<String, String> config) {
        return new ConnectivityPackLoggingHeaders(config);
    }

    /**
     * The config map is read only for the transaction id, which takes its object and event
     * entries.
     */
    public void build(HttpRequest.Builder builder) throws JsonProcessingException {
        builder.header("x-ibm-appconnect-owner-id", ConnectHelper.getInstanceId());
        builder.header("x-ibm-appconnect-transaction-id", ConnectHelper.getTransactionId(config));
    }
}
