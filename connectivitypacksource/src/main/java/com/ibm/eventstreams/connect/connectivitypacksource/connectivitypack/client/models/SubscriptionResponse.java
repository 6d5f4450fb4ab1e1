package com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.client.models;

import lombok.Data;

/**
 * The subscription the connectivity-pack service created.
 */
@Data
public class SubscriptionResponse {
    private String id;
}
