/*
 * Runs one HTTPS schema registry stub for the whole test run and hands out client settings that
 * reach it. The constructor makes a PKCS12 key pair with the JDK's keytool under target unless one
 * is already there, then loads the stub's schemas from the stubs module's schemas folder and
 * starts the stub on a free port. config() builds the API URL from the port the server actually
 * bound. It turns off certificate checks, since keytool's certificate is self-signed, and passes
 * SECRET as the SASL password.
 */
package com.ibm.eventstreams.serdes;

import com.sun.net.httpserver.HttpsServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import stubs.SchemaRegistryStub;
import stubs.Tls;

/**
 * Starts the schema registry stand-in over HTTPS with a key pair made by keytool, and gives the
 * client configuration that points at it.
 */
class RegistryFixture {
    /**
     * The stub accepts a Bearer token equal to this value, or Basic credentials whose password
     * equals it.
     */
    static final String SECRET = "registry-secret";
    /** One stand-in for all the tests of this module's run. */
    static final RegistryFixture INSTANCE;

    static {
        try {
            INSTANCE = new RegistryFixture();
        } catch (Exception e) {
            // A failure here fails the first class that touches INSTANCE, and the JVM then refuses
            // any later use of this class.
            throw new ExceptionInInitializerError(e);
        }
    }

    final SchemaRegistryStub stub;
    final HttpsServer server;

    private RegistryFixture() throws Exception {
        Path keyStore = Paths.get("target", "registry-test.p12");
        if (!Files.exists(keyStore)) {
            Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "registry", "-keyalg", "RSA", "-dname", "CN=localhost",
                    "-keystore", keyStore.toString(), "-storetype", "PKCS12", "-storepass", "changeit", "-validity", "2")
                    .inheritIO().start();
            // waitFor blocks until keytool exits, so the server never starts on a key store that
            // was not written.
            if (keytool.waitFor() != 0) {
                throw new IllegalStateException("keytool failed");
            }
        }
        stub = new SchemaRegistryStub(Paths.get("..", "stubs", "schemas"), SECRET);
        // Port 0 lets the system choose a free port, which config() reads back from the server's
        // address.
        server = stub.start(0, Tls.serverContext(keyStore, "changeit"));
    }

    Map<String, Object> config() {
        Map<String, Object> config = new HashMap<>();
        config.put(SchemaRegistryConfig.PROPERTY_API_URL, "https://localhost:" + server.getAddress().getPort());
        config.put(SchemaRegistryConfig.PROPERTY_API_SKIP_SSL_VALIDATION, true);
        config.put("sasl.jaas.config", "org.apache.kafka.common.security.plain.PlainLoginModule required username=\"token\" password=\"" + SECRET + "\";");
        return config;
    }

    Properties properties() {
        Properties properties = new Properties();
        properties.putAll(config());
        return properties;
    }
}
