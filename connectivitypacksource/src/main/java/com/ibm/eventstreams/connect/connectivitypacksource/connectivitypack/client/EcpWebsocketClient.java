/*
 * Opens one websocket to the connectivity-pack service and splits its traffic in two. The first
 * message of type "bindings" completes the future that connect returns, and every other message is
 * passed to the WebsocketClientListener. A close or failure before the bindings fails that future
 * instead of reaching the listener. The fields are written on the websocket's threads and read by
 * callers, so they are volatile.
 */
package com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.client;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.client.error.ApiClientException;
import com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.messages.Bindings;
import com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.messages.MessageEnvelope;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import lombok.extern.slf4j.Slf4j;

/**
 * Websocket client of the connectivity-pack service. The service first sends the bindings that
 * name this client, then the events of the subscriptions created with them.
 */
@Slf4j
public class EcpWebsocketClient {

    /**
     * Ignoring unknown properties lets envelopes and bindings carry fields these classes do not
     * declare without failing to parse.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper()
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    /**
     * Stays null until the handshake opens, which is how close detects a socket that never opened.
     */
    private volatile WebSocket webSocket;
    private volatile String status = "NOT_CONNECTED";
    /**
     * Set by close before it sends the close frame, so the server's answering close is not
     * reported to the listener as a server close.
     */
    private volatile boolean closedByClient;

    /**
     * Opens the websocket. The future completes with the bindings; every later message goes to the
     * listener, and so does the server's close, or a failure as code 1006.
     */
    public CompletableFuture<Bindings> connect(URI uri, WebsocketClientListener listener) throws ApiClientException {
        // Completed at most once, so every later completeExceptionally call returns false; the
        // close and error handlers rely on that result.
        CompletableFuture<Bindings> bindings = new CompletableFuture<>();
        // Each connect builds a new HttpClient whose TLS context trusts the certificate from
        // KeyStoreProvider. If that certificate cannot be read, the ApiClientException is thrown
        // here, before status changes.
        HttpClient httpClient = HttpClient.newBuilder()
                .sslContext(SSLFactoryUtil.buildSslContext(new KeyStoreProvider()))
                .build();
        status = "CONNECTING";
        // Resetting the flag lets a client that was closed by the caller report server closes
        // again after it reconnects.
        closedByClient = false;
        httpClient.newWebSocketBuilder().buildAsync(uri, new WebSocket.Listener() {
            private final StringBuilder text = new StringBuilder();

            @Override
            public void onOpen(WebSocket socket) {
                webSocket = socket;
                status = "OPEN";
                // The JDK WebSocket delivers a message only after it has been requested, so
                // without this first request onText would never be called.
                socket.request(1);
            }

            @Override
            public CompletionStage<?> onText(WebSocket socket, CharSequence data, boolean last) {
                // A text message can arrive in several parts, so the parts are collected until the
                // one marked last.
                text.append(data);
                if (last) {
                    String message = text.toString();
                    // Clearing the buffer starts the next message empty, so two messages are never
                    // joined.
                    text.setLength(0);
                    receive(message, bindings, listener);
                }
                // Asks for the next part or message. Returning null afterwards tells the JDK the
                // data can be reused, which is allowed because it has already been copied into
                // text.
                socket.request(1);
                return null;
            }

            @Override
            public CompletionStage<?> onClose(WebSocket socket, int code, String reason) {
                status = "CLOSED";
                // completeExceptionally returns true only while the bindings are still pending. A
                // close before the bindings therefore fails connect's future, and a later close
                // reaches the listener only if this client did not close the socket itself.
                if (!bindings.completeExceptionally(new ApiClientException("Websocket closed before the bindings [code: " + code + "] [reason: " + reason + "]"))
                        && !closedByClient) {
                    listener.onClose(code, reason);
                }
                return null;
            }

            @Override
            public void onError(WebSocket socket, Throwable error) {
                status = "CLOSED";
                // A failure after the bindings is reported to the listener as a close with code
                // 1006, the websocket code for an abnormal closure.
                if (!bindings.completeExceptionally(error)) {
                    listener.onClose(1006, error.getMessage());
                }
            }
        }).exceptionally(error -> {
            status = "CLOSED";
            bindings.completeExceptionally(error);
            return null;
        });
        return bindings;
    }

    private void receive(String text, CompletableFuture<Bindings> bindings, WebsocketClientListener listener) {
        MessageEnvelope message;
        try {
            message = OBJECT_MAPPER.readValue(text, MessageEnvelope.class);
            // Only the first bindings message completes the future. Any message before it that is
            // not bindings, and every message after it, including later bindings messages, goes to
            // the listener.
            if (!bindings.isDone() && "bindings".equalsIgnoreCase(message.getType())) {
                bindings.complete(OBJECT_MAPPER.treeToValue(message.getData(), Bindings.class));
                return;
            }
        } catch (IOException e) {
            // A message that cannot be parsed, or bindings that do not map to Bindings, is logged
            // in full and dropped. In the second case the bindings future stays pending.
            log.error("Unreadable websocket message skipped: {}", text, e);
            return;
        }
        listener.onMessage(message);
    }

    /** Closes the websocket; does nothing when it never opened or is closed already. */
    public void close(int code, String reason) {
        WebSocket socket = webSocket;
        // Checking isOutputClosed keeps a second close call from sending another close frame.
        if (socket != null && !socket.isOutputClosed()) {
            closedByClient = true;
            // The future returned by sendClose is not awaited, so status is set to CLOSED before
            // the server's answer arrives.
            socket.sendClose(code, reason);
            status = "CLOSED";
        }
    }

    public String getStatus() {
        return status;
    }
}
