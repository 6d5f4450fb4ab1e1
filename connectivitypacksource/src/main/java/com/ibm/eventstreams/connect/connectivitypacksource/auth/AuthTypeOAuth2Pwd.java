/*
 * Holds the OAuth2 password-flow credential config: configure builds an AuthTypeOAuth2PwdConfig
 * from the raw properties through the injected, replaceable factory, and getConfig returns that
 * object, or null before configure runs.
 */
package com.ibm.eventstreams.connect.connectivitypacksource.auth;

import java.util.Map;
import java.util.function.Function;

import org.apache.kafka.common.config.AbstractConfig;

public class AuthTypeOAuth2Pwd implements AuthTypeFactory {

    private AuthTypeOAuth2PwdConfig authTypeOAuth2PwdConfig;
    private final Function<Map<String, ?>, AuthTypeOAuth2PwdConfig> configFactory;

    public AuthTypeOAuth2Pwd() {
        this(AuthTypeOAuth2PwdConfig::new);
    }

    // Constructor accepts the factory used to build the config
    public AuthTypeOAuth2Pwd(Function<Map<String, ?>, AuthTypeOAuth2PwdConfig> configFactory) {
        this.configFactory = configFactory;
    }

    @Override
    public void configure(Map<String, ?> configs) {
        authTypeOAuth2PwdConfig = configFactory.apply(configs);
    }

    @Override
    public AbstractConfig getConfig() {
        return authTypeOAuth2PwdConfig;
    }
}
