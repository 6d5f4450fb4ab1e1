/*
 * Defines and checks the Salesforce auth-type setting, then builds the matching auth factory. The
 * ConfigDef requires the setting with no default and runs ValidAuthType on it. The constructor
 * upper-cases the value and looks it up in the shared AUTHTYPE_CLASS_MAPPING, narrowed to the
 * types Salesforce supports. It then loads the mapped class and builds a configured
 * AuthTypeFactory from all original settings. An unsupported type, or a class that cannot be
 * loaded, raises a ConfigException naming the setting.
 */
package com.ibm.eventstreams.connect.connectivitypacksource.datasources.salesforce;

import com.ibm.eventstreams.connect.connectivitypacksource.ConnectivityPackSourceConfig;
import com.ibm.eventstreams.connect.connectivitypacksource.ConnectivityPackSourceConfigValidators;
import com.ibm.eventstreams.connect.connectivitypacksource.auth.AuthTypeFactory;
import com.ibm.eventstreams.connect.connectivitypacksource.enums.AuthType;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Getter;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigException;

@Getter
public class SalesforceSourceConfig extends AbstractConfig {

  public static final String SALESFORCE_CREDENTIALS_AUTH_TYPE =
    "connectivitypack.source.credentials.authType";
  public static final String SALESFORCE_CREDENTIALS_AUTH_TYPE_DOC =
    "Authentication type of Salesforce Credentials";

  private final AuthTypeFactory authType;
  /**
   * Only these two names survive getSupportedAuthTypeMap, even if the shared mapping holds more.
   */
  private final Set<String> supportedAuthType =
    Set.of(AuthType.OAUTH2_PASSWORD.name(), AuthType.BASIC_OAUTH.name());

  public static ConfigDef config() {
    return new ConfigDef()
      .define(
        SALESFORCE_CREDENTIALS_AUTH_TYPE,
        ConfigDef.Type.STRING,
        ConfigDef.NO_DEFAULT_VALUE,
        new ConnectivityPackSourceConfigValidators.ValidAuthType(),
        ConfigDef.Importance.HIGH,
        SALESFORCE_CREDENTIALS_AUTH_TYPE_DOC
      );
  }

  public SalesforceSourceConfig(Map<String, ?> originals) {
    super(config(), originals);
    final String authTypeName = getString(SALESFORCE_CREDENTIALS_AUTH_TYPE);
    Map<String, String> supportedAuthTypeMap = getSupportedAuthTypeMap();
    // Case-insensitive lookup: for example, "basic_oauth" becomes BASIC_OAUTH and finds its class
    // name.
    String authTypeClassName = supportedAuthTypeMap.get(authTypeName.toUpperCase(Locale.ENGLISH));

    // Null means the type passed the validator but is not one of the Salesforce types. The message
    // lists the accepted keys.
    if (authTypeClassName == null) {
      throw new ConfigException(SALESFORCE_CREDENTIALS_AUTH_TYPE, authTypeName,
        "Unknown auth type. Valid options are: " + String.join(", ", supportedAuthTypeMap.keySet()));
    }
    try {
      Class<?> authTypeClass = Class.forName(authTypeClassName);
      // originals() passes every raw setting, not just the auth type, so the factory can read its
      // own credential keys.
      authType = ConnectivityPackSourceConfig.getConfiguredInstance(authTypeClass, AuthTypeFactory.class, originals());
    } catch (ClassNotFoundException e) {
      throw new ConfigException(SALESFORCE_CREDENTIALS_AUTH_TYPE, authTypeName,
        "Failed to load class for source: " + authTypeClassName);
    }
  }

  /**
   * Keeps only mapping entries whose key is in supportedAuthType. The mapping's keys are unique,
   * so toMap sees no duplicates.
   */
  private Map<String, String> getSupportedAuthTypeMap() {
    return ConnectivityPackSourceConfig.AUTHTYPE_CLASS_MAPPING
        .entrySet()
        .stream()
        .filter(authType -> supportedAuthType.contains(authType.getKey()))
        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
  }
}
