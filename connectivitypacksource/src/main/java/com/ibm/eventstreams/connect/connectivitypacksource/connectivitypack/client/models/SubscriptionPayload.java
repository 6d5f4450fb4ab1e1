/*
 * Lombok-generated holder for the subscription creation body, which CreateSubscriptionRequest
 * fills and its base request class serializes to JSON.
 */
package com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.client.models;

import com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.messages.Bindings;

import lombok.Data;

/**
 * the payload to create the connectivity-pack subscriptions
 **/
@Data
public class SubscriptionPayload {
    private Options options;
    private Object streamPosition;
    private Bindings bindings;
}
