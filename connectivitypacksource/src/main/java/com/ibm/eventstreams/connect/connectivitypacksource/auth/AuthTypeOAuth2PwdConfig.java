/*
 * Defines the properties for OAuth2 password-grant login and parses them once, at construction,
 * into typed final fields with Lombok getters. The login URL also passes through ValidURL. The
 * other four use the define overload without a default, which Kafka also treats as required, so
 * every property must be present or the constructor throws.
 */
package com.ibm.eventstreams.connect.connectivitypacksource.auth;

import static org.apache.kafka.common.config.ConfigDef.NO_DEFAULT_VALUE;

import com.ibm.eventstreams.connect.connectivitypacksource.ConnectivityPackSourceConfigValidators;

import java.util.Map;

import lombok.Getter;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigDef.Importance;
import org.apache.kafka.common.config.ConfigDef.Type;
import org.apache.kafka.common.config.types.Password;

@Getter
public class AuthTypeOAuth2PwdConfig extends AbstractConfig {

    /**
     * This key is shared with the instance URL of AuthTypeBasicOAuthConfig, so both auth types
     * read one URL property.
     */
    public static final String LOGIN_URL = "connectivitypack.source.url";
    public static final String LOGIN_URL_DOC = "The URL endpoint used for OAuth2 login authentication.";

    public static final String USERNAME = "connectivitypack.source.credentials.username";
    public static final String USERNAME_DOC = "The username required for OAuth2 authentication.";

    public static final String PASSWORD = "connectivitypack.source.credentials.password";
    public static final String PASSWORD_DOC = "The password associated with the OAuth2 username for authentication.";

    public static final String CLIENT_IDENTITY = "connectivitypack.source.credentials.clientIdentity";
    public static final String CLIENT_IDENTITY_DOC = "The client identity (client ID) required for OAuth2 authentication.";

    public static final String CLIENT_SECRET = "connectivitypack.source.credentials.clientSecret";
    public static final String CLIENT_SECRET_DOC = "The client secret associated with the client identity for OAuth2 authentication.";

    private final String loginUrl;
    private final String username;
    /**
     * password and clientSecret are Password values that show as hidden when logged; the username
     * and client identity are plain strings.
     */
    private final Password password;
    private final String clientIdentity;
    private final Password clientSecret;

    public static ConfigDef config() {
        return new ConfigDef()
                .define(LOGIN_URL, Type.STRING, NO_DEFAULT_VALUE, new ConnectivityPackSourceConfigValidators.ValidURL(), Importance.HIGH, LOGIN_URL_DOC)
                .define(USERNAME, Type.STRING, Importance.HIGH, USERNAME_DOC)
                .define(PASSWORD, Type.PASSWORD, Importance.HIGH, PASSWORD_DOC)
                .define(CLIENT_IDENTITY, Type.STRING, Importance.HIGH, CLIENT_IDENTITY_DOC)
                .define(CLIENT_SECRET, Type.PASSWORD, Importance.HIGH, CLIENT_SECRET_DOC);
    }

    /**
     * The constructor accepts any map type, so the String-keyed Function used by AuthTypeOAuth2Pwd
     * can still refer to it.
     */
    public AuthTypeOAuth2PwdConfig(final Map<?, ?> originals) {
        super(config(), originals);

        // Initialize fields directly using AbstractConfig methods
        loginUrl = getString(LOGIN_URL);
        username = getString(USERNAME);
        password = getPassword(PASSWORD);
        clientIdentity = getString(CLIENT_IDENTITY);
        clientSecret = getPassword(CLIENT_SECRET);
    }

}
