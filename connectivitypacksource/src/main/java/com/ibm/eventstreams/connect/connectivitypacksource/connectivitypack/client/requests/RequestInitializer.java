/*
 * Turns an HTTP method, URI template, path-parameter map, JSON body and two header sources into a
 * java.net.http request. The nested Builder gathers the values, and its build passes them to the
 * constructor. buildRequest fills the template placeholders and prefixes protocol, host, port and
 * base path. It then picks a body and lets the credentials and logging headers add their own
 * headers. ConnectivityPackRestRequest makes a new initializer for each execute call.
 */
package com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.client.requests;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.client.error.ApiClientException;
import com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.utils.Constants;

import java.net.URI;
import java.net.http.HttpRequest;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class RequestInitializer {
    private final String method;
    private final String uriTemplate;
    private final Map<String, String> pathMap;
    private final String content;
    private final ApplicationCredentials applicationCredentials;
    private final ConnectivityPackLoggingHeaders loggingHeaders;

    /**
     * Fields are copied by reference, so the path map stays the same object the caller passed in.
     */
    public RequestInitializer(Builder builder) {
        this.method = builder.method;
        this.applicationCredentials = builder.applicationCredentials;
        this.loggingHeaders = builder.loggingHeaders;
        this.content = builder.content;
        this.uriTemplate = builder.uriTemplate;
        this.pathMap = builder.pathMap;
    }

    /**
     * Builds an HttpRequest object based on the provided configuration.
     *
     * @return The constructed HttpRequest object.
     */
    public HttpRequest buildRequest() throws ApiClientException, JsonProcessingException {
        log.debug("Building http request");
        String path = buildPath(uriTemplate, pathMap);
        // URI.create throws IllegalArgumentException if the filled-in path is not a valid URI, for
        // example when a path value contains a space or a placeholder was left unreplaced.
        HttpRequest.Builder requestBuilder = HttpRequest.newBuilder().uri(URI.create(path));


        // A body and JSON content type are set only for POST, matched case-insensitively, with
        // non-null content; every other case sends no body, so any payload string passed with a
        // GET is dropped.
        if (content != null && method.equalsIgnoreCase(Constants.HTTP_POST)) {
            log.debug("Method: {} and paylod: {}", Constants.HTTP_POST, content);
            requestBuilder
                    .method(method, HttpRequest.BodyPublishers.ofString(content))
                    .header(Constants.CONTENT_TYPE, "application/json");
        } else {
            requestBuilder.method(method, HttpRequest.BodyPublishers.noBody());
        }
        // The null checks let a request be built without either header source; credential headers
        // are added before logging headers.
        if (applicationCredentials!=null) {
            applicationCredentials.build(requestBuilder);
        }
        if (loggingHeaders != null) {
            loggingHeaders.build(requestBuilder);
        }
        return requestBuilder.build();
    }

    /**
     * Build the complete path by replacing placeholders in the URI template
     * with actual values from the path map.
     *
     * @param uriTemplate The template with placeholders.
     * @param pathMap     The map of placeholder keys with values for the client endpoint.
     * @return Formatted URI path.
     */
    private String buildPath(String uriTemplate, Map<String, String> pathMap) {
        // Each {key} in the template is replaced by its map value, for example
        // "/apps/{a}/objects/{o}" with a=x and o=y becomes "/apps/x/objects/y". Keys with no
        // placeholder are ignored, and a null value makes replace throw NullPointerException.
        if (pathMap != null && !pathMap.isEmpty()) {
            for (Map.Entry<String, String> entry : pathMap.entrySet()) {
                uriTemplate = uriTemplate.replace("{" + entry.getKey() + "}", entry.getValue());
            }
        }
        return constructPath(uriTemplate);
    }

    /**
     * Constructs the complete URL using the given relative URL.
     *
     * @param relativeUrl The relative URL to be appended to the base URL.
     * @return The constructed full URL.
     */
    private String constructPath(String relativeUrl) {
        // A leading slash is added when missing, so "a/b" and "/a/b" give the same URL. The
        // protocol is joined to the host with no separator added, so any scheme delimiter must
        // come from getProtocol.
        String formattedUrl = relativeUrl.startsWith("/") ? relativeUrl : "/" + relativeUrl;
        String protocol = Constants.getProtocol();
        String csApiPort = Constants.getConnectivitypackApiPort();

        String url = protocol + Constants.getConnectivityPackServiceURL()
                + ":" + csApiPort + Constants.BASE_PATH + formattedUrl;
        log.debug("CS API URL: {}", url);
        return url;
    }

    /**
     * Each with method sets one field and returns the same builder. Unset fields stay null, and
     * build does no checks, so a missing template or method only fails once buildRequest uses it.
     */
    public static class Builder {
        private String method;
        private String uriTemplate;
        private Map<String, String> pathMap;
        private String content;
        private ApplicationCredentials applicationCredentials;
        private ConnectivityPackLoggingHeaders loggingHeaders;

        public Builder withMethod(String method) {
            this.method = method;
            return this;
        }

        public Builder withUriTemplate(String uriTemplate) {
            this.uriTemplate = uriTemplate;
            return this;
        }

        public Builder withPathMap(Map<String, String> pathMap) {
            this.pathMap = pathMap;
            return this;
        }

        public Builder withContent(String content) {
            this.content = content;
            return this;
        }

        public Builder withAppCredentials(ApplicationCredentials applicationCredentials) {
            this.applicationCredentials = applicationCredentials;
            return this;
        }

        public Builder withLoggingHeaders(ConnectivityPackLoggingHeaders loggingHeaders) {
            this.loggingHeaders = loggingHeaders;
            return this;
        }

        public RequestInitializer build() {
            return new RequestInitializer(this);
        }
    }
}
