/*
 * Builds and holds the basic OAuth credential config: configure turns the raw property map into an
 * AuthTypeBasicOAuthConfig through the injected factory, and getConfig returns that object, or
 * null if configure has not yet been called.
 */
package com.ibm.eventstreams.connect.connectivitypacksource.auth;

import java.util.Map;
import java.util.function.Function;

import org.apache.kafka.common.config.AbstractConfig;

public class AuthTypeBasicOAuth implements AuthTypeFactory {

    private AuthTypeBasicOAuthConfig authTypeBasicOAuthConfig;
    private final Function<Map<String, ?>, AuthTypeBasicOAuthConfig> configFactory;

    public AuthTypeBasicOAuth() {
        this(AuthTypeBasicOAuthConfig::new);
    }

    // Constructor accepts the factory used to build the config
    public AuthTypeBasicOAuth(Function<Map<String, ?>, AuthTypeBasicOAuthConfig> configFactory) {
        this.configFactory = configFactory;
    }

    @Override
    public void configure(Map<String, ?> configs) {
        authTypeBasicOAuthConfig = configFactory.apply(configs);
    }

    @Override
    public AbstractConfig getConfig() {
        return authTypeBasicOAuthConfig;
    }
}
