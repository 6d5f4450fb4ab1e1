/*
 * Confirms that the configured object supports the configured event type. It fetches the object
 * descriptor and looks for an exact subscription path among the keys of its "paths" object. A
 * descriptor with no "paths", a missing path key, or an API failure all end in
 * IncorrectConfigurationException.
 */
package com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.validator;

import com.fasterxml.jackson.databind.JsonNode;
import com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.client.error.ApiClientException;
import com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.client.error.IncorrectConfigurationException;
import com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.client.requests.ObjectDescriptorRequest;
import com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.utils.Constants;

import java.util.Iterator;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ObjectValidator implements ConfigValidator {

  private final Map<String, String> config;
  private final ObjectDescriptorRequest objectDescriptorRequest;

  public ObjectValidator(Map<String, String> config, ObjectDescriptorRequest objectDescriptorRequest) {
    this.config = config;
    this.objectDescriptorRequest = objectDescriptorRequest;
  }

  @Override
  public void validate() throws IncorrectConfigurationException {
    try {
      JsonNode jsonNode = fetchObjectDescriptor();

      // get returns null when the field is absent, and the check below turns that into a
      // configuration error.
      JsonNode paths = jsonNode.get("paths");
      if(paths == null){
        log.error("Paths are not available for the object {}", config.get(Constants.OBJECT_CONFIG));
        throw new IncorrectConfigurationException(String.format("No paths found for the %s object descriptor call", config.get(Constants.OBJECT_CONFIG)));
      }

      if(!isEventTypePresent(paths)){
        log.error("Event type in not present in the paths ", paths);
        throw new IncorrectConfigurationException(String.format("Event type %s not present in the %s object descriptor", config.get(Constants.EVENT_CONFIG), config.get(Constants.OBJECT_CONFIG)));
      }

    } catch (ApiClientException e) {
      log.error("Error during validating the configuration from the connectivity-pack API ", e);
      throw new IncorrectConfigurationException(e);
    }
  }

  private JsonNode fetchObjectDescriptor() throws ApiClientException {
    return objectDescriptorRequest.fromConfig(config).execute();
  }

  private boolean isEventTypePresent(JsonNode paths){
    String subscriptionPath = getSubscriptionPath();
    log.debug("Subscription Path to match: {}", subscriptionPath);

    // Only the field names of "paths" are compared, by exact string equality, so any difference in
    // case or trailing slash fails the match.
    Iterator<String> allPaths = paths.fieldNames();
    while (allPaths.hasNext()) {
      String path = allPaths.next();
      log.debug("The path from the descriptor call: {}", path);
      if (path.equals(subscriptionPath)) {
        return true;
      }
    }
    log.warn("No matching path found for subscription path: {}", subscriptionPath);
    return false;
  }

  /**
   * For example, connector "app", object "obj" and event "evt" give
   * "/api/v2/applications/app/accounts/{accountName}/resources/obj/operations/evt/subscribe", with
   * the account placeholder left literal.
   */
  private String getSubscriptionPath(){
    return Constants.BASE_PATH + String.format(Constants.VALIDATE_SUBSCRIPTION_PATH, config.get(Constants.CONNECTOR_CONFIG), config.get(Constants.OBJECT_CONFIG), config.get(Constants.EVENT_CONFIG));
  }
}
