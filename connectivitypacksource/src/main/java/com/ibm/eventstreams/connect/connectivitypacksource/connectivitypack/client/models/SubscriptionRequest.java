package com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.client.models;

import com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.messages.Bindings;

import lombok.Data;

/**
 * What a subscription is created for: the object, the event type, the websocket bindings and the
 * offset to resume from.
 */
@Data
public class SubscriptionRequest {
    private String object;
    private String eventType;
    private Bindings bindings;
    private Object offset;
}
