/*
 * Turns the body of a failed API response into its list of error entries by reading it as a
 * CSErrorResponse with one static Jackson mapper shared across calls.
 */
package com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.client.error;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

public class ErrorHandler {
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    public static List<CSApiError> parseErrorResponse(String responseBody)
            throws JsonMappingException, JsonProcessingException {
        // The mapper is reconfigured on every call; disabling unknown-property failure lets bodies
        // with extra fields still parse, while the inclusion setting only affects writing, not
        // this read.
        OBJECT_MAPPER.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        OBJECT_MAPPER.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        // Malformed JSON throws JsonProcessingException to the caller; the list is returned as
        // getErrors gives it.
        CSErrorResponse errorResponse = OBJECT_MAPPER.readValue(responseBody, CSErrorResponse.class);

        return errorResponse.getErrors();
    }
}
