package com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.client.requests;

import com.fasterxml.jackson.databind.JsonNode;
import com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.utils.Constants;

import java.util.Map;

public class ObjectDescriptorRequest
        extends ConnectivityPackRestRequest<JsonNode> {

    /**
     * Initializes the request with the default HTTP method and URI template.
     */
    public ObjectDescriptorRequest() {
        // Uses both the application name and the object name from config. This GET sends no
        // request body.
        super(Constants.HTTP_GET, Constants.OBJECT_DESCRIPTOR_PATH, JsonNode.class);
    }

    /**
     * Sets properties of the request from config properties.
     *
     * @param config Config properties defined in the configuration file
     */
    @Override
    public ObjectDescriptorRequest fromConfig(Map<String, String> config) {
        // Overridden only to return this subtype for call chaining.
        super.fromConfig(config);
        return this;
    }

}
