/*
 * STAND-IN for the connectivity-pack service, which cannot be had here; it also stands in for
 * Salesforce by keeping a feed of events that anyone may post to. It serves the REST calls the
 * connector makes (application and object descriptors from data files, subscriptions) over HTTPS,
 * and sends the bindings and the subscribed events over a secure websocket.
 *
 * java stubs.ConnectivityPackStub <rest port> <websocket port> <data folder> <keystore.p12> <keystore password>
 */
package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.SSLContext;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

public class ConnectivityPackStub {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String BASE = "/api/v2/applications/";

    private final Path dataFolder;
    /** Stored events by "object/eventType"; an event's stream position is its index plus one. */
    private final Map<String, List<JsonNode>> feeds = new ConcurrentHashMap<>();
    private final Map<String, WebSocket> clients = new ConcurrentHashMap<>();
    private final List<Subscription> subscriptions = new CopyOnWriteArrayList<>();
    private HttpsServer rest;
    private WebSocketServer websocket;

    private static final class Subscription {
        final String feed;
        final WebSocket client;

        Subscription(String feed, WebSocket client) {
            this.feed = feed;
            this.client = client;
        }
    }

    public ConnectivityPackStub(Path dataFolder) {
        this.dataFolder = dataFolder;
    }

    public void start(int restPort, int websocketPort, SSLContext sslContext) throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        rest = HttpsServer.create(new InetSocketAddress(loopback, restPort), 0);
        rest.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        rest.createContext("/", this::handle);
        rest.start();

        CountDownLatch started = new CountDownLatch(1);
        websocket = new WebSocketServer(new InetSocketAddress(loopback, websocketPort)) {
            @Override
            public void onOpen(WebSocket client, ClientHandshake handshake) {
                String clientId = UUID.randomUUID().toString();
                client.setAttachment(clientId);
                clients.put(clientId, client);
                ObjectNode bindings = MAPPER.createObjectNode().put("type", "bindings");
                bindings.putObject("data").putObject("metadata").put("clientId", clientId)
                        .put("producerIp", client.getRemoteSocketAddress().getAddress().getHostAddress());
                client.send(bindings.toString());
            }

            @Override
            public void onClose(WebSocket client, int code, String reason, boolean remote) {
                if (client.getAttachment() != null) {
                    clients.remove((String) client.getAttachment());
                }
                subscriptions.removeIf(subscription -> subscription.client == client);
            }

            @Override
            public void onMessage(WebSocket client, String message) {
            }

            @Override
            public void onError(WebSocket client, Exception e) {
                System.err.println("websocket error: " + e);
                started.countDown();
            }

            @Override
            public void onStart() {
                started.countDown();
            }
        };
        websocket.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(sslContext));
        websocket.setReuseAddr(true);
        websocket.start();
        started.await();
    }

    public void stop() throws InterruptedException {
        rest.stop(0);
        websocket.stop(1000);
    }

    /** Closes every websocket from the service's side, as when the service goes away. */
    public void closeWebsockets(int code, String reason) {
        clients.values().forEach(client -> client.close(code, reason));
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            String[] parts = path.startsWith(BASE) ? path.substring(BASE.length()).split("/") : new String[0];
            String method = exchange.getRequestMethod();
            boolean feed = parts.length == 8 && parts[7].equals("events");
            if (!feed && exchange.getRequestHeaders().getFirst("x-ibm-appconnect-transaction-id") == null) {
                error(exchange, 400, "Missing header x-ibm-appconnect-transaction-id");
            } else if (parts.length == 1 && method.equals("GET")) {
                JsonNode descriptor = read(parts[0] + ".json");
                reply(exchange, descriptor, "Application " + parts[0] + " not found");
            } else if (parts.length == 6 && parts[3].equals("objects") && parts[5].equals("descriptor") && method.equals("GET")) {
                reply(exchange, read("objects/" + parts[4] + ".json"), "Object " + parts[4] + " not found");
            } else if (parts.length == 8 && parts[3].equals("resources") && parts[5].equals("operations") && method.equals("POST")) {
                JsonNode object = read("objects/" + parts[4] + ".json");
                String operation = "/api/v2/applications/" + parts[0] + "/accounts/{accountName}/resources/" + parts[4] + "/operations/" + parts[6] + "/subscribe";
                if (object == null || !object.path("paths").has(operation)) {
                    error(exchange, 404, "Object " + parts[4] + " has no event type " + parts[6]);
                } else if (parts[7].equals("subscribe")) {
                    subscribe(exchange, parts[0], parts[4] + "/" + parts[6]);
                } else if (feed) {
                    post(exchange, parts[4] + "/" + parts[6]);
                } else {
                    error(exchange, 404, "Not found: " + path);
                }
            } else {
                error(exchange, 404, "Not found: " + path);
            }
        }
    }

    private void subscribe(HttpExchange exchange, String application, String feed) throws IOException {
        String missing = missingCredential(read(application + ".json"), exchange.getRequestHeaders().getFirst("x-ibm-application-credential"));
        if (missing != null) {
            error(exchange, 401, missing);
            return;
        }
        JsonNode payload = MAPPER.readTree(exchange.getRequestBody());
        WebSocket client = clients.get(payload.path("bindings").path("metadata").path("clientId").asText());
        if (client == null) {
            error(exchange, 400, "No websocket is bound to this subscription");
            return;
        }
        List<JsonNode> events = feeds.computeIfAbsent(feed, key -> new ArrayList<>());
        synchronized (events) {
            if (payload.hasNonNull("streamPosition")) {
                for (int position = Integer.parseInt(payload.get("streamPosition").asText()) + 1; position <= events.size(); position++) {
                    send(client, feed, events.get(position - 1), position);
                }
            }
            subscriptions.add(new Subscription(feed, client));
        }
        SchemaRegistryStub.send(exchange, 200, MAPPER.createObjectNode().put("id", UUID.randomUUID().toString()).toString());
    }

    private void post(HttpExchange exchange, String feed) throws IOException {
        JsonNode event = MAPPER.readTree(exchange.getRequestBody());
        if (event == null || !event.isObject()) {
            error(exchange, 400, "An event is a JSON object");
            return;
        }
        List<JsonNode> events = feeds.computeIfAbsent(feed, key -> new ArrayList<>());
        int position;
        synchronized (events) {
            events.add(event);
            position = events.size();
            for (Subscription subscription : subscriptions) {
                if (subscription.feed.equals(feed)) {
                    send(subscription.client, feed, event, position);
                }
            }
        }
        SchemaRegistryStub.send(exchange, 201, MAPPER.createObjectNode().put("streamPosition", String.valueOf(position)).toString());
    }

    private static void send(WebSocket client, String feed, JsonNode event, int position) {
        ObjectNode message = MAPPER.createObjectNode().put("type", feed.replace('/', '.'));
        message.set("data", event);
        message.put("streamPosition", String.valueOf(position));
        client.send(message.toString());
    }

    /**
     * Walks the descriptor's if/then/else chain to the branch of the credential's auth type, and
     * names the first credential or endpoint field that it requires and the credential lacks.
     */
    private static String missingCredential(JsonNode descriptor, String header) throws IOException {
        JsonNode credential = header == null ? JsonNodeFactory.instance.objectNode() : MAPPER.readTree(header);
        String authType = credential.path("authType").asText();
        JsonNode branch = descriptor.path("credential_descriptors").path("items");
        while (!branch.isMissingNode() && !authType.equals(branch.path("if").path("properties").path("authType").path("enum").path(0).asText())) {
            branch = branch.path("else");
        }
        if (branch.isMissingNode()) {
            return "Unsupported auth type: " + authType;
        }
        for (String part : new String[] {"credentials", "endpoint"}) {
            for (JsonNode field : branch.path("then").path("properties").path(part).path("required")) {
                if (credential.path(part).path(field.asText()).asText().isEmpty()) {
                    return "Missing " + part + " field " + field.asText();
                }
            }
        }
        return null;
    }

    private JsonNode read(String file) throws IOException {
        Path path = dataFolder.resolve(file).normalize();
        return path.startsWith(dataFolder.normalize()) && Files.isRegularFile(path) ? MAPPER.readTree(path.toFile()) : null;
    }

    private static void reply(HttpExchange exchange, JsonNode body, String notFound) throws IOException {
        if (body == null) {
            error(exchange, 404, notFound);
        } else {
            SchemaRegistryStub.send(exchange, 200, body.toString());
        }
    }

    private static void error(HttpExchange exchange, int status, String message) throws IOException {
        ObjectNode body = MAPPER.createObjectNode();
        body.putArray("errors").addObject().put("code", String.valueOf(status)).put("message", message);
        SchemaRegistryStub.send(exchange, status, body.toString());
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 5) {
            System.err.println("usage: ConnectivityPackStub <rest port> <websocket port> <data folder> <keystore.p12> <keystore password>");
            System.exit(2);
        }
        new ConnectivityPackStub(Paths.get(args[2])).start(Integer.parseInt(args[0]), Integer.parseInt(args[1]),
                Tls.serverContext(Paths.get(args[3]), args[4]));
        System.out.println("Connectivity-pack stand-in: REST on https://localhost:" + args[0] + ", websocket on wss://localhost:" + args[1]);
    }
}
