/*
 * Request that POSTs a subscription body to the subscription path and reads the reply as a
 * SubscriptionResponse. The caller must call subscription before execute. That call stores the
 * request and adds the event type path parameter. getContent then reads the stored request when
 * the base class serializes the payload, so without it getContent throws NullPointerException.
 */
package com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.client.requests;

import com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.client.models.Options;
import com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.client.models.Subscription;
import com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.client.models.SubscriptionPayload;
import com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.client.models.SubscriptionRequest;
import com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.client.models.SubscriptionResponse;
import com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.utils.Constants;

import java.util.Map;

public class CreateSubscriptionRequest extends ConnectivityPackRestRequest<SubscriptionResponse> {

    private SubscriptionRequest subscriptionRequest;

    public CreateSubscriptionRequest() {
        super(Constants.HTTP_POST, Constants.SUBSCRIPTION_PATH, SubscriptionResponse.class);
    }

    @Override
    public CreateSubscriptionRequest fromConfig(Map<String, String> config) {
        super.fromConfig(config);
        return this;
    }

    public CreateSubscriptionRequest subscription(SubscriptionRequest subscriptionRequest) {
        this.subscriptionRequest = subscriptionRequest;
        // Stored in the shared pathMap so buildPath can fill the event type placeholder; execute
        // later adds the application and object names to the same map.
        this.pathMap.put(Constants.EVENT_TYPE, this.subscriptionRequest.getEventType());
        return this;
    }


    @Override
    public SubscriptionPayload getContent() {
        SubscriptionPayload subscriptionPayload = new SubscriptionPayload();
        Options options = new Options();
        // The empty Subscription still serializes, as {}, because the base mapper turns off
        // failure on empty beans.
        options.setSubscription(new Subscription());
        subscriptionPayload.setOptions(options);
        subscriptionPayload.setBindings(subscriptionRequest.getBindings());
        // With no offset, streamPosition stays null and the base mapper's NON_NULL setting leaves
        // it out of the JSON.
        if (subscriptionRequest.getOffset() != null) {
            subscriptionPayload.setStreamPosition(subscriptionRequest.getOffset().toString());
        }
        return subscriptionPayload;
    }

    public SubscriptionRequest getSubscriptionRequest() {
        return subscriptionRequest;
    }

    /**
     * Returns the live map rather than a copy, so changes made through it alter the URI that
     * execute builds.
     */
    public Map<String, String> getPathMap() {
        return pathMap;
    }
}
