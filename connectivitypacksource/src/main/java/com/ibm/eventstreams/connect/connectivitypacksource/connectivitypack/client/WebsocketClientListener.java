package com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.client;

import com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.messages.MessageEnvelope;

/**
 * Receives the websocket's messages after the bindings, and its close.
 */
public interface WebsocketClientListener {

    void onMessage(MessageEnvelope message);

    void onClose(int code, String reason);
}
