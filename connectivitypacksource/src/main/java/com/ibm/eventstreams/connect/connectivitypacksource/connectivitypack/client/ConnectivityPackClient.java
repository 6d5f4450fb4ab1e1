/*
 * Sends the connectivity-pack REST requests, each built from the connector properties given to the
 * constructor. The object descriptor call adds the object name to a copy of those properties.
 * Subscription creation passes the properties unchanged, together with a SubscriptionRequest.
 */
package com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.client.error.ApiClientException;
import com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.client.models.SubscriptionRequest;
import com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.client.models.SubscriptionResponse;
import com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.client.requests.CreateSubscriptionRequest;
import com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.client.requests.ObjectDescriptorRequest;
import com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.utils.Constants;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs the connectivity-pack REST requests with the connector's properties.
 */
public class ConnectivityPackClient {

    /**
     * Shared by every request this client sends, so it is only read here and never written.
     */
    private final Map<String, String> props;

    public ConnectivityPackClient(Map<String, String> props) {
        this.props = props;
    }

    /** The descriptor of an object: its JSON schema and the paths of its operations. */
    public JsonNode describeObject(String object) throws ApiClientException {
        // Copies the properties so that the object key added for this call does not stay in props.
        // Without the copy, describing Account and then Contact would leave Contact in the shared
        // map for every later call.
        Map<String, String> config = new HashMap<>(props);
        config.put(Constants.OBJECT_CONFIG, object);
        return new ObjectDescriptorRequest().fromConfig(config).execute();
    }

    public SubscriptionResponse createSubscription(SubscriptionRequest subscriptionRequest) throws ApiClientException {
        // The object, event type, bindings and offset travel in subscriptionRequest, not in props.
        return new CreateSubscriptionRequest().fromConfig(props).subscription(subscriptionRequest).execute();
    }
}
