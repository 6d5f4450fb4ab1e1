/*
 * Connects connector configuration to the connectivity pack service. The map filled by initialize
 * is read by validation, schema lookup and subscription, and each of these builds new helper
 * objects from it. Subscribing first opens a websocket and waits for its bindings, then registers
 * a subscription that carries those bindings and the caller's offset. Websocket messages that
 * match the configured object are relayed to the caller's listener, as are error and close events,
 * through one shared subscription context whose id is set once registration succeeds.
 */
package com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.ConnectivityPackSourceConnectorClient;
import com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.IConnectivityPackSubscriptionListener;
import com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.client.ConnectivityPackClient;
import com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.client.EcpWebsocketClient;
import com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.client.WebsocketClientListener;
import com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.client.error.ApiClientException;
import com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.client.error.IncorrectConfigurationException;
import com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.client.models.SubscriptionRequest;
import com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.client.models.SubscriptionResponse;
import com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.messages.Bindings;
import com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.messages.MessageEnvelope;
import com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.subscription.CloseReason;
import com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.subscription.SubscriptionContext;
import com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.utils.Constants;
import com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.validator.ValidateConfiguration;

import java.net.URI;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import javax.ws.rs.core.UriBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectivityPackSourceConnectorClientImpl implements ConnectivityPackSourceConnectorClient {

    private static final Logger log = LoggerFactory.getLogger(ConnectivityPackSourceConnectorClientImpl.class);

    public  Map<String, String> getProps() {
        return props;
    }
    /**
     * Filled only by initialize through putAll, so a second call merges into this map rather than
     * replacing it. getProps hands out this same mutable instance, and the service client,
     * validator and websocket URL logic all read from it.
     */
    private final Map<String, String> props = new HashMap<>();

    /** The Ecp websocket client. */
    private EcpWebsocketClient ecpWebsocketClient = new EcpWebsocketClient();

    /**
     * subscribe gets its client through this method rather than the field, so an override changes
     * which client connects and which one is closed after a failure.
     */
    @Override
    public EcpWebsocketClient getWebsocketClient() {
        return this.ecpWebsocketClient;
    }

    @Override
    public void initialize(Map<String, String> config) {
        log.info("Initializing connectivity-pack client for object: {}, eventType: {}",
                config.get(Constants.OBJECT_CONFIG),
                config.get(Constants.EVENT_CONFIG));
        // Keys already present are overwritten and none are removed, so earlier configuration
        // survives unless the new map replaces the same keys.
        props.putAll(config);
    }

    @Override
    public void validate() throws IncorrectConfigurationException {
        log.debug("Validating the dynamic properties cofigured for the connector for object: {}, eventType: {}",
                props.get(Constants.OBJECT_CONFIG),
                props.get(Constants.EVENT_CONFIG));
        // A new validator is built over the current props on each call, through the
        // package-private factory below.
        ValidateConfiguration validateConfiguration = createValidateConfiguration();
        validateConfiguration.validate();
    }

    @Override
    public SubscriptionResponse subscribe(final Object offset, final IConnectivityPackSubscriptionListener listener)
            throws ApiClientException {
        EcpWebsocketClient ecpWebsocketClient = getWebsocketClient();
        URI wsUri = getWebSocketUrl();
        SubscriptionResponse subscriptionResult = null;
        SubscriptionContext subscriptionContext = new SubscriptionContext();
        subscriptionContext.setObject(props.get(Constants.OBJECT_CONFIG));
        // Lowercasing with a fixed English locale keeps the matching below independent of the JVM
        // default locale. For example, object "Account" becomes "account", and message type
        // "ACCOUNT_CREATED" lowercases to "account_created", which matches.
        String expectedObject = subscriptionContext.getObject().toLowerCase(Locale.ENGLISH);

        try {
            // Connect to the websocket service and register the listener for bindings
            CompletableFuture<Bindings> wsBindingsFuture = ecpWebsocketClient.connect(wsUri,
                    new WebsocketClientListener() {
                        @Override
                        public void onMessage(final MessageEnvelope message) {
                            log.debug("Received websocket message [type: {}] [expected: {}] [position: {}]",
                                    message.getType(), expectedObject, message.getStreamPosition());

                            String messageType = message.getType().toLowerCase(Locale.ENGLISH);

                            // The error type is checked before the object match, so an error
                            // message is reported through onError and never forwarded as data,
                            // even if its type also contains the object name.
                            if (messageType.equals("error")) {
                                log.error("Error message received [content: {}]", message.getData());
                                listener.onError(subscriptionContext,
                                        new ApiClientException("Received error message from websocket"));
                                return;
                            }

                            // This is a substring test, not equality: any type that contains the
                            // object name passes, so "account" also matches "subaccount.updated".
                            // Non-matching messages are only logged and dropped.
                            if (messageType.contains(expectedObject)) {
                                log.debug("Processing message for expected object [type: {}] [object: {}]",
                                        message.getType(), expectedObject);
                                // Forward the message to the underlying listener
                                listener.onMessage(subscriptionContext, message);
                            } else {
                                log.warn("Unexpected message type received [actual: {}] [expected: {}]",
                                        message.getType(), expectedObject);
                            }
                        }

                        @Override
                        public void onClose(int code, String reason) {
                            log.info("Websocket connection closed [code: {}] [reason: {}]",
                                    code, reason);
                            // The numeric close code is turned into a string because
                            // CloseReason.from takes the code as text.
                            listener.onClose(subscriptionContext, CloseReason.from(String.valueOf(code), reason));
                        }
                    });

            // Blocks until the websocket supplies bindings, which the subscription request below
            // needs, so this wait must come first. An interrupt or a failed future surfaces as
            // InterruptedException or ExecutionException and is handled in the catch.
            Bindings bindings = wsBindingsFuture.get();
            log.info("***** Binding details for object: {} and event type: {} ",
                    props.get(Constants.OBJECT_CONFIG),
                    props.get(Constants.EVENT_CONFIG));
            log.trace("Client id: {}", bindings.getMetadata().getClientId());
            log.trace("Producer ip: {}", bindings.getMetadata().getProducerIp());

            // Instantiate the connector service client
            ConnectivityPackClient connectorServiceClient = createConnectorServiceClient();

            // Register subscription
            SubscriptionRequest subscriptionRequest = new SubscriptionRequest();
            subscriptionRequest.setObject(props.get(Constants.OBJECT_CONFIG));
            subscriptionRequest.setEventType(props.get(Constants.EVENT_CONFIG));
            subscriptionRequest.setBindings(bindings);
            subscriptionRequest.setOffset(offset);
            subscriptionResult = connectorServiceClient.createSubscription(subscriptionRequest);
            // The context id is set only here, so any message or close event delivered before
            // registration returns reaches the listener with a context that has no id from this
            // subscription yet.
            subscriptionContext.setId(subscriptionResult.getId());

        } catch (ApiClientException | InterruptedException | ExecutionException e) {
            // Handle errors during subscription
            log.error("An error occurred during subscription on websocket connection: {}", e.getMessage(), e);
            try {
                // 1011 is the websocket close code for an unexpected server-side condition.
                // Closing here ensures a failed registration does not leave the connection opened
                // above still open.
                ecpWebsocketClient.close(1011, String.format("Error during subscription for object %s with event type %s ", props.get(Constants.OBJECT_CONFIG),props.get(Constants.EVENT_CONFIG)));
            } catch (Exception exception) {
                // only logged, as the original exception that caused this is re-thrown
                log.error("Failed to close websocket: {} ", exception.getMessage(), exception);

            } finally {
                // Runs whether or not close succeeded, so the final socket state is always logged
                // before the rethrow.
                log.warn("Status of the websocket: {} ", ecpWebsocketClient.getStatus());
            }

            // The cause is wrapped and rethrown, so this method returns normally only after
            // createSubscription has produced a result.
            throw new ApiClientException("Error during creating subscription ", e);
        }

        return subscriptionResult;
    }

    @Override
    public JsonNode getObjectSchema() throws ApiClientException {
        // Create connectivity pack client with configured properties
        ConnectivityPackClient connectivityPackClient = createConnectorServiceClient();

        // Get details about the object we are going to subscribe to
        String object = props.get(Constants.OBJECT_CONFIG);
        // Uses a new service client built from props; the returned JsonNode is the service's
        // description of the configured object.
        return connectivityPackClient.describeObject(object);
    }

    private URI getWebSocketUrl() {
        String baseUrl = Constants.getConnectivityPackServiceURL();

        String wsProtocol = Constants.getWsProtocol();
        String wsPort = Constants.getWsPort();
        UriBuilder uriBuilder = UriBuilder.fromPath(wsProtocol + baseUrl + ":" + wsPort + "/");
        return uriBuilder.build();
    }

    ValidateConfiguration createValidateConfiguration() {
        return new ValidateConfiguration(props);
    }

    SubscriptionRequest createSubscriptionRequest() {
        return new SubscriptionRequest();
    }

    /**
     * A new client is built on each call from the shared props, in both subscribe and
     * getObjectSchema. Being package-private and non-final, it can be replaced by a subclass in
     * the same package.
     */
    ConnectivityPackClient createConnectorServiceClient() {
        return new ConnectivityPackClient(props);
    }
}
