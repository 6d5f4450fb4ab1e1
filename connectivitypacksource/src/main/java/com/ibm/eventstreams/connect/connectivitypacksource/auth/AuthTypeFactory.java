package com.ibm.eventstreams.connect.connectivitypacksource.auth;

import org.apache.kafka.common.Configurable;
import org.apache.kafka.common.config.AbstractConfig;

/**
 * A Factory for creating the credentials object, configuring them and obtaining access to them.
 */

public interface AuthTypeFactory extends Configurable {
    /**
     * Get the auth type configuration object. This is normally derived subclass of AbstractConfig
     * @return an object based upon AbstractConfig representing the configuration options
     */
    AbstractConfig getConfig();
}
