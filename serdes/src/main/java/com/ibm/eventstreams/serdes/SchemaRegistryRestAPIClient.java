/*
 * Builds GET requests against a base URL, sends them with java.net.http, maps the HTTP status to
 * this package's exceptions, and parses successful bodies with Jackson into the public response
 * classes. Each request carries the constructor headers and then the per-call headers. Both get
 * overloads call send and then read, and send throws before read is reached on any status outside
 * 2xx. When skipSslValidation is set, the HTTP client uses a TLS context that accepts any
 * certificate.
 */
package com.ibm.eventstreams.serdes;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.eventstreams.serdes.exceptions.SchemaNotFoundException;
import com.ibm.eventstreams.serdes.exceptions.SchemaRegistryApiException;
import com.ibm.eventstreams.serdes.exceptions.SchemaRegistryAuthException;
import com.ibm.eventstreams.serdes.exceptions.SchemaRegistryConnectionException;
import com.ibm.eventstreams.serdes.exceptions.SchemaRegistryServerErrorException;

import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

/**
 * Client for the Schema Registry REST API: fetches a schema with its versions, or one version
 * with its definition.
 */
public class SchemaRegistryRestAPIClient {

    /**
     * Shared by all instances. Unknown JSON fields are ignored, so extra properties in a response
     * do not fail parsing.
     */
    private static final ObjectMapper mapper = new ObjectMapper()
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    private final String apiUrl;
    private final Map<String, String> headers;
    private final HttpClient httpClient;

    /**
     * @param apiUrl base URL of the schema registry API
     * @param properties client configuration properties
     * @param headers headers sent with every request, such as Authorization
     * @param skipSslValidation trust any certificate and skip the host name check
     * @throws KeyManagementException
     * @throws NoSuchAlgorithmException
     */
    public SchemaRegistryRestAPIClient(String apiUrl, Properties properties, Map<String, String> headers, boolean skipSslValidation) throws KeyManagementException, NoSuchAlgorithmException {
        this.apiUrl = apiUrl.endsWith("/") ? apiUrl.substring(0, apiUrl.length() - 1) : apiUrl;
        // A null map becomes empty so send can iterate it without a null check.
        this.headers = headers != null ? headers : new HashMap<>();
        HttpClient.Builder builder = HttpClient.newBuilder();
        // Without the flag, the builder keeps its default SSL context and default certificate
        // checks.
        if (skipSslValidation) {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null key managers and a null SecureRandom select the defaults; the only trust
            // manager accepts every chain.
            sslContext.init(null, new TrustManager[] { new TrustAllManager() }, null);
            builder.sslContext(sslContext);
        }
        httpClient = builder.build();
    }

    /**
     * Fetch one version of a schema, with its definition.
     */
    public SchemaResponse get(String schemaId, String versionId, Map<String, String> headers) throws SchemaNotFoundException, SchemaRegistryAuthException, SchemaRegistryApiException, SchemaRegistryServerErrorException, SchemaRegistryConnectionException {
        // Schema "abc" with version "3" requests apiUrl + "/schemas/abc/versions/3". The ids are
        // concatenated as given, so characters not legal in a URI make URI.create throw
        // IllegalArgumentException.
        String body = send("/schemas/" + schemaId + "/versions/" + versionId, headers, schemaId, versionId);
        return read(body, SchemaResponse.class);
    }

    /**
     * Fetch a schema with the list of its versions.
     */
    public SchemaInfoResponse get(String schemaId, Map<String, String> headers) throws SchemaNotFoundException, SchemaRegistryAuthException, SchemaRegistryApiException, SchemaRegistryServerErrorException, SchemaRegistryConnectionException {
        // A null versionId makes a 404 report only the schema id.
        String body = send("/schemas/" + schemaId, headers, schemaId, null);
        return read(body, SchemaInfoResponse.class);
    }

    private String send(String path, Map<String, String> callHeaders, String schemaId, String versionId) throws SchemaNotFoundException, SchemaRegistryAuthException, SchemaRegistryApiException, SchemaRegistryServerErrorException, SchemaRegistryConnectionException {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(apiUrl + path)).GET();
        // Constructor headers are added with header(), which appends. Per-call headers then use
        // setHeader, so a per-call Authorization replaces the constructor's rather than sending
        // both.
        headers.forEach(request::header);
        if (callHeaders != null) {
            callHeaders.forEach(request::setHeader);
        }
        HttpResponse<String> response;
        try {
            response = httpClient.send(request.build(), HttpResponse.BodyHandlers.ofString());
        } catch (IOException e) {
            throw new SchemaRegistryConnectionException(e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before wrapping, so code further up can still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new SchemaRegistryConnectionException(e);
        }
        // Checked in order: 404, then 401 or 403, then any 5xx, then anything else outside 2xx
        // such as 400 or a 3xx (the default client does not follow redirects). Any 2xx body is
        // returned, even an empty one.
        int status = response.statusCode();
        if (status == 404) {
            throw versionId == null ? new SchemaNotFoundException(schemaId) : new SchemaNotFoundException(schemaId, versionId);
        } else if (status == 401 || status == 403) {
            throw new SchemaRegistryAuthException(status);
        } else if (status >= 500) {
            throw new SchemaRegistryServerErrorException(status, response.body());
        } else if (status < 200 || status >= 300) {
            throw new SchemaRegistryApiException(status);
        }
        return response.body();
    }

    /**
     * A 2xx body that fails to parse, including an empty one, is reported as an API error with
     * status 200, since the HTTP exchange itself succeeded.
     */
    private <T> T read(String body, Class<T> type) throws SchemaRegistryApiException {
        try {
            return mapper.readValue(body, type);
        } catch (IOException e) {
            throw new SchemaRegistryApiException(200, e);
        }
    }

    /**
     * Trusts every certificate. As an extended trust manager it also replaces the host name
     * check that the JDK would otherwise run against the engine's endpoint identification.
     */
    private static class TrustAllManager extends X509ExtendedTrustManager {
        public void checkClientTrusted(X509Certificate[] chain, String authType) {}
        public void checkServerTrusted(X509Certificate[] chain, String authType) {}
        public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) {}
        public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) {}
        public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {}
        public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {}
        /**
         * No issuers are advertised for client certificate selection.
         */
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }

    public static class StateResponse {
        public String state;
        public String comment;
    }

    /**
     * Jackson fills these public fields by matching JSON property names; id is a String, so
     * numeric parsing is left to the caller.
     */
    public static class VersionResponse {
        public String id;
        public String name;
        public StateResponse state;
        public boolean enabled;
    }

    public static class SchemaInfoResponse {
        public String id;
        public String name;
        public StateResponse state;
        public boolean enabled;
        public List<VersionResponse> versions;
    }

    public static class SchemaResponse {
        public String id;
        public String name;
        public StateResponse state;
        public boolean enabled;
        public VersionResponse version;
        public String definition;
    }
}
