/*
 * A single configuration check, which rejects the configuration by throwing
 * IncorrectConfigurationException from validate.
 */
package com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.validator;

import com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.client.error.IncorrectConfigurationException;

public interface ConfigValidator {

  void validate() throws IncorrectConfigurationException;
}
