/*
 * Adapts the generic source to Salesforce by shaping client properties and dropping the ReplayId
 * field. GenericConnectorSource.start calls getClientProps first, then passes the object schema
 * through filterObjectSchema before converting it to a Connect schema. bufferMessage passes every
 * incoming payload through filterPayload, so the schema and the buffered values both lack
 * ReplayId. getClientProps tags the connector as salesforce, upper-cases the auth type and copies
 * the source URL into the endpoint key that auth type expects.
 */
package com.ibm.eventstreams.connect.connectivitypacksource.datasources.salesforce;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.utils.Constants;
import com.ibm.eventstreams.connect.connectivitypacksource.datasources.GenericConnectorSource;
import com.ibm.eventstreams.connect.connectivitypacksource.enums.AuthType;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

import org.apache.kafka.common.config.AbstractConfig;

@Slf4j
public class SalesforceSource extends GenericConnectorSource {

  private static final String SALESFORCE = "salesforce";

  public SalesforceSource() {
    this(SalesforceSourceConfig::new);
  }

  public SalesforceSource(Function<Map<String, ?>, AbstractConfig> configFactory) {
    super(SALESFORCE, configFactory);
  }

  /**
   * Each value is "sourceKey:targetKey". For OAUTH2_PASSWORD, the value of
   * connectivitypack.source.url is copied under connectivitypack.connector.endpoint.loginUrl.
   */
  public static final Map<String, String> AUTH_TYPE_URL_FIELD_MAPPING = new HashMap<>();

  static {
    AUTH_TYPE_URL_FIELD_MAPPING.put(
        AuthType.OAUTH2_PASSWORD.name(),
        "connectivitypack.source.url:connectivitypack.connector.endpoint.loginUrl");
    AUTH_TYPE_URL_FIELD_MAPPING.put(
        AuthType.BASIC_OAUTH.name(),
        "connectivitypack.source.url:connectivitypack.connector.endpoint.instanceUrlBasicOauth");
  }

  @Override
  public Map<String, String> getClientProps(final Map<String, String> props) {
    // props must hold the auth type key, or the upper-casing below throws.
    log.trace(
        "[{}] Entry {}.start, props={}",
        Thread.currentThread().getId(),
        this.getClass().getName(),
        props.keySet());
    // Works on a copy, so the caller's map keeps its original values and auth type case.
    Map<String, String> clientProps = new HashMap<>(props);
    clientProps.put(Constants.CONNECTOR_CONFIG, SALESFORCE);
    // The config accepts the auth type in any case; the mapping and the service name it in upper
    // case.
    String authType = props.get(SalesforceSourceConfig.SALESFORCE_CREDENTIALS_AUTH_TYPE).toUpperCase(Locale.ENGLISH);
    clientProps.put(SalesforceSourceConfig.SALESFORCE_CREDENTIALS_AUTH_TYPE, authType);
    addAuthSpecificProps(props, clientProps, authType);
    return clientProps;
  }

  private void addAuthSpecificProps(
      Map<String, String> props, Map<String, String> clientProps, String authType) {
    // An unmapped auth type adds nothing. A missing source URL puts a null value under the
    // target key.
    if (AUTH_TYPE_URL_FIELD_MAPPING.containsKey(authType)) {
      String mapping = AUTH_TYPE_URL_FIELD_MAPPING.get(authType);
      // Neither key contains a colon, so the split yields exactly two parts: source key first,
      // target key second.
      String[] parts = mapping.split(":");
      clientProps.put(parts[1], props.get(parts[0]));
    }
  }

  public JsonNode filterObjectSchema(final JsonNode objSchema) {
    if (objSchema.isObject()) {
      // Removes ReplayId from the schema's properties node in place, so the same node is returned
      // with one field fewer.
      ObjectNode propertiesNode = objSchema.withObject("properties");
      propertiesNode.remove("ReplayId");
    }
    return objSchema;
  }

  public JsonNode filterPayload(final JsonNode payload) {
    if (payload.isObject()) {

      // isObject guarantees this cast holds. The removal mutates the caller's node rather than a
      // copy, and non-object payloads pass through unchanged.
      ObjectNode objectNode = (ObjectNode) payload;

      objectNode.remove("ReplayId");

      return objectNode;
    }
    return payload;
  }

}
