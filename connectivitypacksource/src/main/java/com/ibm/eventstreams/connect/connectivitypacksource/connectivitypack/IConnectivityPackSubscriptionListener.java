/*
 * Defines the callbacks through which a subscription hands over its event messages, its close and
 * its failures. Each call carries a SubscriptionContext so that one listener can tell apart the
 * subscriptions it serves.
 */
package com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack;

import com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.messages.MessageEnvelope;
import com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.subscription.CloseReason;
import com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.subscription.SubscriptionContext;

/**
 * Receives what a subscription delivers: its messages, its close and its errors.
 */
public interface IConnectivityPackSubscriptionListener {

    void onMessage(SubscriptionContext context, MessageEnvelope message);

    /**
     * The close arrives as a CloseReason, whose code is held as a string.
     */
    void onClose(SubscriptionContext context, CloseReason closeReason);

    void onError(SubscriptionContext context, Exception exception);
}
