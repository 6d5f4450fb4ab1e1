package com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack;

import com.fasterxml.jackson.databind.JsonNode;
import com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.client.EcpWebsocketClient;
import com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.client.error.ApiClientException;
import com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.client.error.IncorrectConfigurationException;
import com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.client.models.SubscriptionResponse;

import java.util.Map;

/**
 * The connector's view of the connectivity-pack service for one object and event type.
 */
public interface ConnectivityPackSourceConnectorClient {

    void initialize(Map<String, String> config);

    /** Checks the configuration against the service's application and object descriptors. */
    void validate() throws IncorrectConfigurationException;

    /** Opens the websocket and subscribes, from the offset when there is one. */
    SubscriptionResponse subscribe(Object offset, IConnectivityPackSubscriptionListener listener) throws ApiClientException;

    /** The JSON schema of the object's events. */
    JsonNode getObjectSchema() throws ApiClientException;

    EcpWebsocketClient getWebsocketClient();
}
