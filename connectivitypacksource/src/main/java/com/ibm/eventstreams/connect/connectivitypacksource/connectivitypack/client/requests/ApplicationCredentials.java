/*
 * Builds a JSON application-credential header from connector config. Keys under the credentials
 * prefix and the endpoint prefix are gathered into two maps, which are combined with the auth type
 * and serialized as one header value. RequestInitializer adds that header to each request through
 * build.
 */
package com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.client.requests;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.utils.Constants;
import com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.utils.Util;

import java.net.http.HttpRequest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApplicationCredentials {

    /**
     * Instances come only through from, whose map replaces this initial empty one.
     */
    Map<String, Object> authPayload = new HashMap<>();

    private ApplicationCredentials(Map<String, Object> authPayload) {
        this.authPayload = authPayload;
    }

    public static ApplicationCredentials from(Map<String, String> config) {
        // Each returned name is used as the map key as is, and its value is read back by joining
        // the prefix and the name again.
        List<String> connectorCreds = Util.getFieldProperties(config, Constants.CREDENTIALS_PREFIX);
        List<String> endpointUrl = Util.getFieldProperties(config, Constants.ENDPOINT_PREFIX);

        Map<String, String> credentials = new HashMap<>();
        Map<String, String> endpoint = new HashMap<>();
        Map<String, Object> authPayload = new HashMap<>();

        connectorCreds.forEach(prop ->
                credentials.put(prop, config.get(Constants.CREDENTIALS_PREFIX.concat(prop))));
        // The auth type is written twice: inside the credentials map and at the top level of the
        // payload.
        credentials.put("authType", config.get(Constants.AUTH_TYPE_CONFIG));
        endpointUrl.forEach(prop ->
                endpoint.put(prop, config.get(Constants.ENDPOINT_PREFIX.concat(prop))));


        authPayload.put("credentials", credentials);
        authPayload.put("endpoint", endpoint);
        authPayload.put("authType", config.get(Constants.AUTH_TYPE_CONFIG));

        return new ApplicationCredentials(authPayload);
    }


    /**
     * Adds the whole payload as a single header value; Jackson writes null map values, such as an
     * absent auth type, as JSON null.
     */
    public void build(HttpRequest.Builder builder) throws JsonProcessingException {
        builder.header(Constants.X_IBM_APPLICATION_CREDENTIAL, getAuthHeader());
    }

    String getAuthHeader() throws JsonProcessingException {
        // A new mapper is made on each call, and a serialization failure reaches the caller of
        // build as JsonProcessingException.
        return new ObjectMapper().writeValueAsString(authPayload);
    }

}
