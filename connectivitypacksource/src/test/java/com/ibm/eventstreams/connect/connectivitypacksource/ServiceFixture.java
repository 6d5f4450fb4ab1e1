/*
 * Prepares TLS and starts a ConnectivityPackStub once per JVM, in a static initializer that tests
 * trigger by reading STUB. The initializer creates a key pair with the JDK's keytool and exports
 * its certificate to where KeyStoreProvider reads it, so the connector's clients trust the stub.
 * It also gives tests a base connector configuration and a way to post events to the stub's feed.
 */
package com.ibm.eventstreams.connect.connectivitypacksource;

import com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.client.KeyStoreProvider;
import com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.client.SSLFactoryUtil;
import com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.utils.Constants;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import stubs.ConnectivityPackStub;
import stubs.Tls;

/**
 * Starts the connectivity-pack stand-in on the ports and certificate that the build's environment
 * names (CONNECTIVITYPACK_API_PORT, WS_PORT, CERTS_PATH), with a key pair made by keytool.
 */
public final class ServiceFixture {
    /**
     * Stays null only if the initializer fails, and then the class cannot be used at all.
     */
    public static final ConnectivityPackStub STUB;

    static {
        try {
            Path certs = Paths.get(Constants.getCertsPath());
            // The key store sits next to the certificates directory, not inside it, so only the
            // exported certificate is in the directory the client reads.
            Path keyStore = certs.resolveSibling("connectivitypack-test.p12");
            Files.createDirectories(certs);
            if (!Files.exists(keyStore)) {
                keytool("-genkeypair", "-alias", "service", "-keyalg", "RSA", "-dname", "CN=localhost",
                        "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "2", "-keystore", keyStore.toString());
                // Writes the public certificate as PEM to the file named by SERVER_CA_CERT, which
                // is the file KeyStoreProvider loads.
                keytool("-exportcert", "-rfc", "-alias", "service", "-keystore", keyStore.toString(),
                        "-file", certs.resolve(Constants.SERVER_CA_CERT).toString());
            }
            // The stub's data is found by a path relative to the working directory, one level up
            // under stubs/connectivitypack.
            STUB = new ConnectivityPackStub(Paths.get("..", "stubs", "connectivitypack"));
            // Uses the same port settings that the connector's clients read from Constants, so
            // both sides meet on the same ports.
            STUB.start(Integer.parseInt(Constants.getConnectivitypackApiPort()), Integer.parseInt(Constants.getWsPort()),
                    Tls.serverContext(keyStore, "changeit"));
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private ServiceFixture() {
    }

    private static void keytool(String... args) throws Exception {
        // Five extra slots hold the keytool path and the four store options. For example, two
        // arguments give a command of 2 + 5 = 7 strings: the path, the arguments, then the store
        // type and password options.
        String[] command = new String[args.length + 5];
        command[0] = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        System.arraycopy(args, 0, command, 1, args.length);
        System.arraycopy(new String[] {"-storetype", "PKCS12", "-storepass", "changeit"}, 0, command, args.length + 1, 4);
        // inheritIO shows keytool's output in the build log, and any non-zero exit stops the
        // initializer.
        if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) {
            throw new IllegalStateException("keytool failed");
        }
    }

    /** A Salesforce source configuration for Account (CREATED, UPDATED) and Contact (CREATED). */
    public static Map<String, String> connectorConfig() {
        Map<String, String> config = new HashMap<>();
        config.put("tasks.max", "3");
        config.put("connectivitypack.source", "salesforce");
        config.put("connectivitypack.source.objects", "Account,Contact");
        config.put("connectivitypack.source.Account.events", "CREATED,UPDATED");
        config.put("connectivitypack.source.Contact.events", "CREATED");
        config.put("connectivitypack.source.url", "https://login.salesforce.test");
        config.put("connectivitypack.source.credentials.authType", "OAUTH2_PASSWORD");
        config.put("connectivitypack.source.credentials.username", "user");
        config.put("connectivitypack.source.credentials.password", "password");
        config.put("connectivitypack.source.credentials.clientIdentity", "client");
        config.put("connectivitypack.source.credentials.clientSecret", "secret");
        return config;
    }

    /** Posts an event to the stand-in's feed, as a person would with curl; gives its stream position. */
    static String postEvent(String object, String eventType, String json) throws Exception {
        // This client trusts the same exported certificate as the connector.
        HttpClient client = HttpClient.newBuilder().sslContext(SSLFactoryUtil.buildSslContext(new KeyStoreProvider())).build();
        HttpResponse<String> response = client.send(HttpRequest.newBuilder(URI.create("https://localhost:" + Constants.getConnectivitypackApiPort()
                + "/api/v2/applications/salesforce/accounts/account-name/resources/" + object + "/operations/" + eventType + "/events"))
                .POST(HttpRequest.BodyPublishers.ofString(json)).build(), HttpResponse.BodyHandlers.ofString());
        // The stub answers a stored event with 201, and any other status fails the caller with the
        // response body.
        if (response.statusCode() != 201) {
            throw new IllegalStateException(response.body());
        }
        // Keeps only the digits of streamPosition. If the body does not match the pattern,
        // replaceAll returns it unchanged.
        return response.body().replaceAll(".*\"streamPosition\":\"(\\d+)\".*", "$1");
    }
}
