/*
 * Runs two configuration checks against the connectivity pack API in turn over the same config
 * map: the auth schema first, then the object and event type.
 */
package com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.validator;

import com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.client.error.IncorrectConfigurationException;
import com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.client.requests.ApplicationDescriptorRequest;
import com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.client.requests.ObjectDescriptorRequest;
import com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.utils.Constants;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ValidateConfiguration {

  Map<String, String> config;

  public ValidateConfiguration(Map<String, String> config) {
    this.config = config;
  }

  /**
   * The first failing check throws, so the later one does not run; the catch rethrows the
   * exception unchanged, and callers see the validator's own exception.
   */
  public void validate() throws IncorrectConfigurationException {
    try {
      log.info("Validating the auth schema for object: {}, eventType: {}", config.get(Constants.OBJECT_CONFIG),
              config.get(Constants.EVENT_CONFIG));
      AuthSchemaValidator authSchemaValidator = createAuthSchemaValidator();
      authSchemaValidator.validate();

      log.info("Validating object, event type and credentials for object: {}, eventType: {}", config.get(Constants.OBJECT_CONFIG),
              config.get(Constants.EVENT_CONFIG));
      ObjectValidator objectValidator = createObjectValidator();
      objectValidator.validate();
    } catch (IncorrectConfigurationException e) {
      throw e;
    }
  }

  /**
   * These package-private factories build a fresh request on each call, which lets a subclass in
   * the same package supply different validators.
   */
  AuthSchemaValidator createAuthSchemaValidator() {
    return new AuthSchemaValidator(config, new ApplicationDescriptorRequest());
  }

  ObjectValidator createObjectValidator() {
    return new ObjectValidator(config, new ObjectDescriptorRequest());
  }
}
