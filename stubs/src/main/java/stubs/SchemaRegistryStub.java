/*
 * STAND-IN for the schema registry server, which cannot be had here. It serves the two GET calls
 * that the serdes library makes, over HTTPS, from a folder of schema files, and checks one secret.
 *
 * java stubs.SchemaRegistryStub <port> <schemas folder> <secret> <keystore.p12> <keystore password>
 */
package stubs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.SSLContext;

public class SchemaRegistryStub {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** Schemas by id, each version holding its definition as a JSON string. */
    private final Map<String, ObjectNode> schemas = new HashMap<>();
    private final String secret;
    private final AtomicInteger requests = new AtomicInteger();

    public SchemaRegistryStub(Path folder, String secret) throws IOException {
        this.secret = secret;
        List<Path> files;
        try (Stream<Path> list = Files.list(folder)) {
            files = list.filter(f -> f.toString().endsWith(".json")).sorted().collect(Collectors.toList());
        }
        for (Path file : files) {
            ObjectNode schema = (ObjectNode) MAPPER.readTree(file.toFile());
            String id = schema.get("name").asText().toLowerCase(Locale.ROOT);
            schema.put("id", id);
            int versionId = 1;
            for (var version : schema.withArray("versions")) {
                ObjectNode v = (ObjectNode) version;
                v.put("id", String.valueOf(versionId++));
                if (!v.get("definition").isTextual()) {
                    v.put("definition", MAPPER.writeValueAsString(v.get("definition")));
                }
            }
            schemas.put(id, schema);
        }
    }

    /** Requests answered so far, whatever their status. */
    public int requestCount() {
        return requests.get();
    }

    public HttpsServer start(int port, SSLContext sslContext) throws IOException {
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/", this::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        try (exchange) {
            if (!authorized(exchange.getRequestHeaders().getFirst("Authorization"))) {
                send(exchange, 401, "{\"message\":\"unauthorized\"}");
                return;
            }
            // /schemas/{id} or /schemas/{id}/versions/{versionId}, after any base path
            String path = exchange.getRequestURI().getPath();
            int at = path.indexOf("/schemas/");
            String[] parts = at < 0 ? new String[0] : path.substring(at + 1).split("/");
            ObjectNode schema = parts.length > 1 ? schemas.get(parts[1]) : null;
            if (schema == null || !"GET".equals(exchange.getRequestMethod())) {
                send(exchange, 404, "{\"message\":\"not found\"}");
            } else if (parts.length == 2) {
                ObjectNode info = schema.deepCopy();
                for (var version : info.withArray("versions")) {
                    ((ObjectNode) version).remove("definition");
                }
                send(exchange, 200, MAPPER.writeValueAsString(info));
            } else {
                ObjectNode version = parts.length == 4 && parts[2].equals("versions") ? findVersion(schema, parts[3]) : null;
                if (version == null) {
                    send(exchange, 404, "{\"message\":\"not found\"}");
                    return;
                }
                ObjectNode answer = schema.deepCopy();
                answer.remove("versions");
                answer.put("definition", version.get("definition").asText());
                ObjectNode versionInfo = version.deepCopy();
                versionInfo.remove("definition");
                answer.set("version", versionInfo);
                send(exchange, 200, MAPPER.writeValueAsString(answer));
            }
        }
    }

    private static ObjectNode findVersion(ObjectNode schema, String versionId) {
        for (var version : (ArrayNode) schema.get("versions")) {
            if (version.get("id").asText().equals(versionId)) {
                return (ObjectNode) version;
            }
        }
        return null;
    }

    /** Bearer with the secret, or Basic credentials whose password is the secret. */
    private boolean authorized(String header) {
        if (header == null) {
            return false;
        }
        if (header.startsWith("Bearer ")) {
            return header.substring(7).equals(secret);
        }
        if (header.startsWith("Basic ")) {
            try {
                String credentials = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8);
                return credentials.substring(credentials.indexOf(':') + 1).equals(secret);
            } catch (IllegalArgumentException e) {
                return false;
            }
        }
        return false;
    }

    static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 5) {
            System.err.println("usage: SchemaRegistryStub <port> <schemas folder> <secret> <keystore.p12> <keystore password>");
            System.exit(2);
        }
        SchemaRegistryStub stub = new SchemaRegistryStub(Paths.get(args[1]), args[2]);
        stub.start(Integer.parseInt(args[0]), Tls.serverContext(Paths.get(args[3]), args[4]));
        System.out.println("Schema registry stand-in on https://localhost:" + args[0] + " serving " + stub.schemas.keySet());
    }
}
