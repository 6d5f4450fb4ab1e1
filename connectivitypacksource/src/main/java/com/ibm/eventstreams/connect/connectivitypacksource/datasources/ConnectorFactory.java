package com.ibm.eventstreams.connect.connectivitypacksource.datasources;

import java.util.List;
import java.util.Map;

import org.apache.kafka.common.Configurable;
import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.connect.source.SourceRecord;

/**
 * Contract for a data source that is configured, started at an offset, polled through getResponses
 * and stopped. Configurable supplies configure(Map), from which implementations build the value
 * returned by getConfig.
 */
public interface ConnectorFactory extends Configurable {

  /**
   * Returns the configuration associated with this factory.
   *
   * @return the {@link AbstractConfig} instance containing the source configuration.
   */
  AbstractConfig getConfig();

  /**
   * Starts the connector source with the provided configuration and offset.
   *
   * @param config the configuration for the connector source.
   * @param props the configuration properties map.
   * @param offset the offset to start from.
   * @throws Exception if the start operation fails.
   */
  void start(AbstractConfig config, Map<String, String> props, Object offset) throws Exception;

  /** Stops the connector source. */
  void stop();

  /*
   * Gets any responses available from polling. Returns empty collection if there are no messages.
   */
  List<SourceRecord> getResponses();

  /**
   * Returns the client properties derived from the provided properties.
   *
   * @param props the original configuration properties.
   * @return a map of client configuration properties.
   */
  Map<String, String> getClientProps(Map<String, String> props);

  /**
   * Indicates whether the connector source is currently running.
   *
   * @return {@code true} if running, otherwise {@code false}.
   */
  boolean isRunning();

  /**
   * Gets the error message if the connector source encountered an error.
   *
   * @return the error message, or {@code null} if no error occurred.
   */
  String getErrorMessage();
}
