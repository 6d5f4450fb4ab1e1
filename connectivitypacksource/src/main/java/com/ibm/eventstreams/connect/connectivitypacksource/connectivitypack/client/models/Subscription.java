/*
 * Empty model with no fields; CreateSubscriptionRequest puts one inside the request options.
 */
package com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.client.models;

public class Subscription {
}
