/*
 * Declares and reads the four properties needed for basic login: username, password, instance URL
 * and security token. config() builds the ConfigDef that AbstractConfig uses in the constructor to
 * parse and check the supplied map. The Lombok-backed fields then copy the parsed values out for
 * callers.
 */
package com.ibm.eventstreams.connect.connectivitypacksource.auth;

import com.ibm.eventstreams.connect.connectivitypacksource.ConnectivityPackSourceConfigValidators;

import java.util.Map;

import lombok.Getter;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.types.Password;

public class AuthTypeBasicConfig extends AbstractConfig {

    public static final String USERNAME = "connectivitypack.source.credentials.username";
    public static final String USERNAME_DOC = "Username required to log in to the Salesforce instance.";

    public static final String PASSWORD = "connectivitypack.source.credentials.password";
    public static final String PASSWORD_DOC = "Password required to log in to the Salesforce instance.";

    public static final String INSTANCE_URL = "connectivitypack.source.url";
    public static final String INSTANCE_URL_DOC = "The Salesforce instance URL to which the user will connect.";

    public static final String SECURITY_TOKEN = "connectivitypack.source.credentials.securityToken";
    public static final String SECURITY_TOKEN_DOC = "The security token required for API access in Salesforce.";


    /**
     * None of the four keys has a default, so AbstractConfig parsing throws a ConfigException when
     * any one is absent. The URL also passes through the ValidURL validator, and the PASSWORD type
     * keeps secrets masked in Password.toString.
     */
    public static ConfigDef config() {
        return new ConfigDef()
                .define(USERNAME, ConfigDef.Type.STRING, ConfigDef.NO_DEFAULT_VALUE, ConfigDef.Importance.HIGH, USERNAME_DOC)
                .define(PASSWORD, ConfigDef.Type.PASSWORD, ConfigDef.NO_DEFAULT_VALUE, ConfigDef.Importance.HIGH, PASSWORD_DOC)
                .define(INSTANCE_URL, ConfigDef.Type.STRING, ConfigDef.NO_DEFAULT_VALUE, new ConnectivityPackSourceConfigValidators.ValidURL(), ConfigDef.Importance.HIGH, INSTANCE_URL_DOC)
                .define(SECURITY_TOKEN, ConfigDef.Type.PASSWORD, ConfigDef.NO_DEFAULT_VALUE, ConfigDef.Importance.HIGH, SECURITY_TOKEN_DOC);
    }

    public AuthTypeBasicConfig(final Map<String, ?> originals) {
        super(config(), originals);
    }
    /**
     * Field initializers run right after super() returns, so the parsed values are already
     * available to getString and getPassword here. Lombok generates a getter for each field.
     */
    @Getter
    private final String userName = getString(USERNAME);
    @Getter
    private final Password password = getPassword(PASSWORD);
    @Getter
    private final String instanceUrl = getString(INSTANCE_URL);
    @Getter
    private final Password securityToken = getPassword(SECURITY_TOKEN);
}
