package com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.client.requests;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.client.KeyStoreProvider;
import com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.client.SSLFactoryUtil;
import com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.client.error.ApiClientException;
import com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.client.error.CSApiError;
import com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.client.error.ErrorHandler;
import com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.utils.Constants;

import java.io.IOException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import lombok.extern.slf4j.Slf4j;

/**
 * Base for one connectivity-pack API call. Subclasses fix the method, URI template and response
 * type, and may supply a body through getContent. fromConfig must run before execute.
 */
@Slf4j
public class ConnectivityPackRestRequest<T> {
    String applicationName;
    String resourceName;
    ApplicationCredentials appCredentials;
    ConnectivityPackLoggingHeaders loggingHeaders;

    private final ObjectMapper objectMapper;
    // Used for setting path parameters
    protected Map<String, String> pathMap = new HashMap<>();
    // Used for response type for deserialization of response body

    private final Class<T> responseType;
    //Used for specifying HTTP method for making a request
    private final String method;
    // URI template for constructing the final URI dynamically
    private final String uriTemplate;

    /**
     * Initializes the object mapper.
     *
     * @param method       The HTTP method to use for the request [GET, POST...]
     * @param uriTemplate  The URI template to use for the API call
     * @param responseType The response type of the API call
     */
    public ConnectivityPackRestRequest(String method, String uriTemplate, Class<T> responseType) {
        objectMapper = new ObjectMapper();
        // Unknown response fields are ignored. Null fields are left out of request bodies. Empty
        // beans such as Subscription are written as {} instead of failing.
        objectMapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        objectMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
        this.method = method;
        this.uriTemplate = uriTemplate;
        this.responseType = responseType;
    }

    /**
     * Sets properties of the request from config properties.
     *
     * @param config Config properties defined in the configuration file
     */
    public ConnectivityPackRestRequest<T> fromConfig(Map<String, String> config) {
        // These values fill the {applicationName} and {objectName} placeholders when execute runs.
        applicationName = config.get(Constants.CONNECTOR_CONFIG);
        resourceName = config.get(Constants.OBJECT_CONFIG);
        appCredentials = ApplicationCredentials.from(config);
        loggingHeaders = ConnectivityPackLoggingHeaders.from(config);
        return this;
    }

    /**
     * Execute the API request.
     *
     * @return Response object.
     * @throws ApiClientException in case of an internal or Service error.
     */
    public T execute() throws ApiClientException {
        try {
            String payload = preparePayload();
            // Entries are set at execute time, so keys a subclass added earlier, such as
            // eventType, stay in the map alongside them.
            preparePathMap();

            RequestInitializer requestInitializer = buildRequestInitializer(payload);
            HttpRequest httpRequest = requestInitializer.buildRequest();
            HttpClient httpClient = getHttpClient();
            log.info("Invoking the connectivity-pack API {} ", httpRequest.uri().toString());
            HttpResponse<String> response = httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofString());

            return handleResponse(response);
        } catch (JsonProcessingException e) {
            log.error("Error while processing the connectivity-pack API Response ", e);
            throw new ApiClientException("Error while processing the connectivity-pack API Response", e);
        } catch (IOException | InterruptedException e) {
            log.error("Error during connectivity-pack API communication ", e);
            throw new ApiClientException("Error during connectivity-pack API communication", e);
        }
    }

    /**
     * Initializes the HTTPClient by generating a SSL Context using the certificates configured for the connector.
     *
     * @return HttpClient
     * @throws ApiClientException in case of an internal or Service error.
     */
    HttpClient getHttpClient() throws ApiClientException {
        // A new SSL context and client are built on every call, from the certificates configured
        // for the connector.
        SSLContext sslContext = SSLFactoryUtil.buildSslContext(new KeyStoreProvider());
        return HttpClient.newBuilder().sslContext(sslContext).build();
    }

    /**
     * Each create resource request can override this method to override the object
     * creation
     *
     * @return Object to be used in building the HTTP Payload
     */
    protected Object getContent() {
        // With null content the payload serializes to the string "null". buildRequest still sends
        // no body unless the method is POST.
        return null;
    }

    /**
     * Prepares the payload.
     *
     * @return payload
     */
    private String preparePayload() throws JsonProcessingException {
        return objectMapper.writeValueAsString(getContent());
    }

    /**
     * Prepares the path map.
     */
    private void preparePathMap() {
        pathMap.put(Constants.APPLICATION_NAME, applicationName);
        pathMap.put(Constants.OBJECT_NAME, resourceName);
    }

    /**
     * Builds the request initializer.
     *
     * @param payload HTTP(s) request body
     * @return HttpRequestInitializer
     */
    private RequestInitializer buildRequestInitializer(String payload) {
        return new RequestInitializer.Builder()
                .withMethod(method)
                .withPathMap(pathMap)
                .withAppCredentials(appCredentials)
                .withLoggingHeaders(loggingHeaders)
                .withUriTemplate(uriTemplate)
                .withContent(payload)
                .build();
    }

    /**
     * Handles the response from the server.
     *
     * @param response the server response
     * @return result object after successful parsing of response
     */
    private T handleResponse(HttpResponse<String> response) throws ApiClientException, JsonProcessingException {
        if (isSuccessful(response)) {
            return convertResponse(response.body(), responseType);
        } else {
            return handleErrorResponse(response);
        }
    }

    /**
     * Checks if the response is successful.
     *
     * @param response the server response
     * @return true if the response is successful
     */
    private boolean isSuccessful(HttpResponse<String> response) {
        // Only 2xx counts as success. 3xx and every other status go to error handling.
        return response.statusCode() >= 200 && response.statusCode() < 300;
    }

    /**
     * Converts the response body to the specified type.
     *
     * @param response the server response
     * @return result object after successful parsing of response
     */
    private T convertResponse(String response, Class<T> responseType)
            throws ApiClientException, JsonProcessingException {
        return objectMapper.readValue(response, this.responseType);
    }

    /**
     * Handles the error response from the server.
     *
     * @param response the server response
     * @return result object after successful parsing of response
     */
    private T handleErrorResponse(HttpResponse<String> response) throws ApiClientException, JsonProcessingException {
        // The error body must be JSON. A non-JSON body raises JsonProcessingException, which
        // execute reports as a response-processing error.
        JsonNode jsonNode = objectMapper.readTree(response.body());
        if (jsonNode.has("errors")) {
            log.error("Error from connectivity-pack API {} ", response.body());
            List<CSApiError> apiErrors = ErrorHandler.parseErrorResponse(response.body());
            if (!apiErrors.isEmpty()) {
                // Only the first error is carried in the exception message.
                throw new ApiClientException(apiErrors.get(0).toString());
            }
        } else {
            log.error("An internal error occurred in connectivity-pack API {} ", response.body());
            // Without an errors field, the status code and the raw body go into the message.
            throw new ApiClientException("An internal error occurred in connectivity-pack API: "
                    + response.statusCode() + ", Response: " + response.body());
        }
        return null;
    }
}
