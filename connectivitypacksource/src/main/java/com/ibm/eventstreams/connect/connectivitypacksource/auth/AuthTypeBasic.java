/*
 * Turns raw connector properties into a parsed basic-auth config. configure builds it through the
 * stored factory and getConfig returns it, so getConfig yields null until configure has run.
 */
package com.ibm.eventstreams.connect.connectivitypacksource.auth;

import java.util.Map;
import java.util.function.Function;

import org.apache.kafka.common.config.AbstractConfig;

public class AuthTypeBasic implements AuthTypeFactory {

    private AuthTypeBasicConfig authTypeBasicConfig;
    private final Function<Map<String, ?>, AuthTypeBasicConfig> configFactory;

    public AuthTypeBasic() {
        this(AuthTypeBasicConfig::new);
    }

    /**
     * Accepts any factory from a property map to a config; the no-argument constructor passes the
     * AuthTypeBasicConfig constructor.
     */
    public AuthTypeBasic(Function<Map<String, ?>, AuthTypeBasicConfig> configFactory) {
        this.configFactory = configFactory;
    }

    @Override
    public void configure(Map<String, ?> configs) {
        authTypeBasicConfig = configFactory.apply(configs);
    }

    @Override
    public AbstractConfig getConfig() {
        return authTypeBasicConfig;
    }
}
