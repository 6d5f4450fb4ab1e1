/*
 * Defines the property set for basic OAuth credentials and parses it once, at construction, into
 * typed final fields exposed through Lombok getters. Every property is required, and the URL is
 * also checked by the shared ValidURL validator, so a bad or incomplete map fails in the
 * constructor rather than later.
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
public class AuthTypeBasicOAuthConfig extends AbstractConfig {

    public static final String ACCESS_TOKEN = "connectivitypack.source.credentials.accessTokenBasicOauth";
    public static final String ACCESS_TOKEN_DOC = "The access token used for OAuth authentication.";

    public static final String REFRESH_TOKEN = "connectivitypack.source.credentials.refreshTokenBasicOauth";
    public static final String REFRESH_TOKEN_DOC = "The refresh token used to renew the OAuth access token.";

    public static final String CLIENT_IDENTITY = "connectivitypack.source.credentials.clientIdentity";
    public static final String CLIENT_IDENTITY_DOC = "The client identifier used for the OAuth process.";

    public static final String CLIENT_SECRET = "connectivitypack.source.credentials.clientSecret";
    public static final String CLIENT_SECRET_DOC = "The client secret used for the OAuth process.";

    /**
     * Despite its name, this key is the same URL property that AuthTypeOAuth2PwdConfig reads as
     * its login URL.
     */
    public static final String INSTANCE_URL_SECRET = "connectivitypack.source.url";
    public static final String INSTANCE_URL_SECRET_DOC = "The URL endpoint of the OAuth2 instance.";

    /**
     * The tokens and the secret are kept as Password values, so they print as hidden in logs and
     * toString output; callers need value() to get the text.
     */
    private final Password accessToken;
    private final Password refreshToken;
    private final String clientIdentity;
    private final Password clientSecret;
    private final String instanceUrl;

    /**
     * NO_DEFAULT_VALUE marks each property as required, and AbstractConfig throws a
     * ConfigException for any that is absent.
     */
    public static ConfigDef config() {
        return new ConfigDef()
                .define(ACCESS_TOKEN, Type.PASSWORD, NO_DEFAULT_VALUE, Importance.HIGH, ACCESS_TOKEN_DOC)
                .define(REFRESH_TOKEN, Type.PASSWORD, NO_DEFAULT_VALUE, Importance.HIGH, REFRESH_TOKEN_DOC)
                .define(CLIENT_IDENTITY, Type.STRING, NO_DEFAULT_VALUE, Importance.HIGH, CLIENT_IDENTITY_DOC)
                .define(CLIENT_SECRET, Type.PASSWORD, NO_DEFAULT_VALUE, Importance.HIGH, CLIENT_SECRET_DOC)
                .define(INSTANCE_URL_SECRET, Type.STRING, NO_DEFAULT_VALUE, new ConnectivityPackSourceConfigValidators.ValidURL(), Importance.HIGH, INSTANCE_URL_SECRET_DOC);
    }

    public AuthTypeBasicOAuthConfig(final Map<String, ?> originals) {
        // super parses and validates the map against config(), so the getters below read values
        // that are already typed.
        super(config(), originals);

        accessToken = getPassword(ACCESS_TOKEN);
        refreshToken = getPassword(REFRESH_TOKEN);
        clientIdentity = getString(CLIENT_IDENTITY);
        clientSecret = getPassword(CLIENT_SECRET);
        instanceUrl = getString(INSTANCE_URL_SECRET);
    }
}
