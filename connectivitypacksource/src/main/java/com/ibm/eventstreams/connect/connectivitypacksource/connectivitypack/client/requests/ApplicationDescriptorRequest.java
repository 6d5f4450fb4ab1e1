package com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.client.requests;

import com.fasterxml.jackson.databind.JsonNode;
import com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.utils.Constants;

import java.util.Map;

public class ApplicationDescriptorRequest
        extends ConnectivityPackRestRequest<JsonNode> {

    /**
     * Initializes the request with the default HTTP method and URI template.
     */
    public ApplicationDescriptorRequest() {
        // Only {applicationName} is used by this template. The object name in the path map has no
        // effect here.
        super(Constants.HTTP_GET, Constants.APPLICATION_NAME_PATH, JsonNode.class);
    }

    /**
     * Sets properties of the request from config properties.
     *
     * @param config Config properties defined in the configuration file
     */
    @Override
    public ApplicationDescriptorRequest fromConfig(Map<String, String> config) {
        // Overridden only to return this subtype for call chaining.
        super.fromConfig(config);

        return this;
    }

}
