package com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.client.models;

import lombok.Data;

/**
 * The options of a subscription payload.
 */
@Data
public class Options {
    private Subscription subscription;
}
