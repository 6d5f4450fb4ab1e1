/*
 * Static helpers shared by the validators: extracting config key suffixes by prefix, evaluating a
 * JSONata expression once over a JSON string, and mapping a connector name to its source class.
 */
package com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.utils;

import com.dashjoin.jsonata.Jsonata;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.eventstreams.connect.connectivitypacksource.datasources.salesforce.SalesforceSource;
import com.ibm.eventstreams.connect.connectivitypacksource.enums.Connector;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.kafka.common.config.ConfigException;

public class Util {

  public static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

  /**
   * Keeps only the keys that start with prefix and strips the prefix. For example,
   * "connectivitypack.source.credentials." turns "connectivitypack.source.credentials.username"
   * into "username"; order follows the map's key iteration.
   */
  public static List<String> getFieldProperties(Map<String, String> properties, String prefix) {
    return properties.keySet().stream().filter(key -> key.startsWith(prefix))
      .map(props -> props.substring(prefix.length())).collect(Collectors.toList());
  }

  /**
   * Compiles the expression and parses the JSON on every call; the JSON must be an object at its
   * top level because it is read into a Map.
   */
  public static Object queryJson(String jsonString, String expressionString) throws JsonProcessingException {
    Jsonata expression = Jsonata.jsonata(expressionString);
    Map<String, Object> data = OBJECT_MAPPER.readValue(jsonString, Map.class);
    return expression.evaluate(data);
  }

  public static String getConnectorClassName(String connectorName) {
    try {
      // Trimming and upper-casing with a fixed locale lets " salesforce " match SALESFORCE; an
      // unknown name makes valueOf throw IllegalArgumentException, which is rethrown below as
      // ConfigException.
      Connector connector = Connector.valueOf(connectorName.trim().toUpperCase(Locale.ENGLISH));
      String name;
      switch (connector) {
        case SALESFORCE:
          name = SalesforceSource.class.getName();
          break;
        // Any enum constant without its own case returns this text instead of a class name, and no
        // exception is raised.
        default:
          return "No such connector integrated";
      }
      return name;
    } catch (IllegalArgumentException e) {
      throw new ConfigException(connectorName, "Invalid source given in connectivitypack.source : " + connectorName);
    }
  }

}
