/*
 * Empty marker interface in this package; it declares no members.
 */
package com.ibm.eventstreams.connect.connectivitypacksource.datasources.salesforce;

public interface SubscriptionContext {
}
