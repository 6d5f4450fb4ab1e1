/*
 * Kafka ConfigDef validators for auth type, URL, source name and topic name format, plus helpers
 * for connector validation. validateWithConnectivityPackClient builds and initializes a client
 * from one task's properties and calls its validate method. An IncorrectConfigurationException
 * from that call is recorded as an error message on the objects entry of the returned Config
 * instead of being thrown. toValidKafkaTopicName rewrites a name into Kafka's legal characters and
 * length.
 */
package com.ibm.eventstreams.connect.connectivitypacksource;

import com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.ConnectivityPackSourceConnectorClient;
import com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.client.error.IncorrectConfigurationException;
import com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.impl.ConnectivityPackSourceConnectorClientImpl;
import com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.utils.Constants;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.kafka.common.config.Config;
import org.apache.kafka.common.config.ConfigDef.Validator;
import org.apache.kafka.common.config.ConfigException;

@Slf4j
public class ConnectivityPackSourceConfigValidators 
{
	/**
	 * A null value is rejected first. Any other value is matched case-insensitively against
	 * AUTHTYPE_CLASS_MAPPING keys.
	 */
	public static class ValidAuthType implements Validator 
	{
		@Override
		public void ensureValid(String name, Object value) 
		{
			if (value == null)
				throw new ConfigException(name, "null", "entry must be non null");
		
			String authTypeName = ((String) value).toUpperCase(Locale.ENGLISH);
			if (!ConnectivityPackSourceConfig.AUTHTYPE_CLASS_MAPPING.containsKey(authTypeName))
				throw new ConfigException(name, value, "Unknown auth Type. Valid options are: " + String.join(", ", ConnectivityPackSourceConfig.AUTHTYPE_CLASS_MAPPING.keySet()));
		}

	}
	
	/**
	 * A null or empty value passes, so the setting is optional. Anything else only has to parse as
	 * a java.net.URL; nothing is contacted.
	 */
	public static class ValidURL implements Validator 
	{
        @Override
        public void ensureValid(String name, Object value) 
		{
            String stringValue = (String) value;
            if (stringValue != null && !stringValue.isEmpty()) 
			{
                try 
				{ new URL(stringValue);
                } 
				catch (MalformedURLException exception)
				{ throw new ConfigException(name, value, "Value must be a valid URL"); }
            }
        }
    }

	public static class ValidSource implements Validator 
	{
		@Override
		public void ensureValid(String name, Object value) 
		{
			// The value is upper-cased with Locale.ENGLISH to match the registry keys, the same
			// way the config constructor does it.
			String sourceName = ((String) value).toUpperCase(Locale.ENGLISH);
			if (!ConnectivityPackSourceConfig.SOURCE_CLASS_MAPPING.containsKey(sourceName))
				throw new ConfigException(name, value, "Unknown source name. Valid options are: " + String.join(", ", ConnectivityPackSourceConfig.SOURCE_CLASS_MAPPING.keySet()));
		}

	}
	
    public static class ValidTopicNameFormat implements Validator 
	{
        @Override
        public void ensureValid(String name, Object value) 
		{
            // Any string passes, including one with no placeholders, which would give every object
            // and event type pair the same topic.
            if (value == null || !(value instanceof String)) 
                throw new ConfigException(name, value, "Must be a non-null string");
        }
    }
    
    /**
     * Skipped when the objects entry is missing or its value is null, because Optional.map then
     * yields an empty result. Exceptions other than IncorrectConfigurationException propagate to
     * the caller.
     */
    public static void validateWithConnectivityPackClient(Config config, Map<String, String> taskProps) 
	{
		Optional<String> objectConfig = getObjectConfig(config);
        if (objectConfig.isPresent())
		{
			try
			{
				log.debug("{}", taskProps);
				ConnectivityPackSourceConnectorClient client = createAndInitializeClient(taskProps);
				client.validate();
			}
			catch (IncorrectConfigurationException e)
			{ handleValidationError(config, taskProps, e);	}
        }
    }
    
    /**
     * Each character outside [a-zA-Z0-9._-] becomes '-', so "a b/c" becomes "a-b-c". An empty
     * input returns an empty string.
     */
    public static String toValidKafkaTopicName(String name) 
	{
        StringBuilder validTopicName = new StringBuilder();
        
        for (int i = 0; i < name.length(); i++) 
		{
            char c = name.charAt(i);
            if (isValidKafkaChar(c))
                validTopicName.append(c);
            else 
                validTopicName.append('-');
        }
        
        // Only the first character is changed, so "." becomes "-" and ".." becomes "-.", avoiding
        // the names Kafka reserves. The cut at 249 matches Kafka's topic name length limit.
        if (validTopicName.length() > 0 && validTopicName.charAt(0) == '.')
            validTopicName.setCharAt(0, '-');
        if (validTopicName.length() > 249)
            validTopicName.setLength(249);
        return validTopicName.toString();
    }

	/**
	 * Returns the client after initialize has run, so the caller can call validate on it directly.
	 */
	static ConnectivityPackSourceConnectorClient createAndInitializeClient(Map<String, String> taskProps) 
	{
		ConnectivityPackSourceConnectorClient client = new ConnectivityPackSourceConnectorClientImpl();
		client.initialize(taskProps);
		
		return client;
	}
    
    // ----- private -----
    private static Optional<String> getObjectConfig(Config config) 
	{
    	// Takes the first config value named after the objects key; the result is empty if its
    	// value is null.
    	return config.configValues().stream()
    			.filter(cv -> cv.name().equals(ConnectivityPackSourceConfig.CONNECTIVITYPACK_SOURCE_OBJECTS))
    			.findFirst()
    			.map(cv -> (String) cv.value());
	} 
    
    /**
     * %s formats the exception with its toString, so its class name appears in the message. The
     * message goes on the objects entry because the event keys have no ConfigValue of their own.
     */
    private static void handleValidationError(Config config, Map<String, String> taskProps, IncorrectConfigurationException e) 
	{
		String errorMessage = String.format("Validation failed for object: %s and eventType: %s. Error: %s", 
				taskProps.get(Constants.OBJECT_CONFIG),
				taskProps.get(Constants.EVENT_CONFIG), e);
		
		config.configValues().stream()
				.filter(cv -> cv.name().equals(ConnectivityPackSourceConfig.CONNECTIVITYPACK_SOURCE_OBJECTS))
				.findFirst()
				.ifPresent(cv -> cv.addErrorMessage(errorMessage));
		log.error("Validation error occurred", e);
	}
    
    /**
     * Only ASCII letters and digits count, so accented or other non-ASCII letters are replaced
     * with '-'.
     */
    private static boolean isValidKafkaChar(char c) 
	{ return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '.' || c == '_' || c == '-'; }
}
