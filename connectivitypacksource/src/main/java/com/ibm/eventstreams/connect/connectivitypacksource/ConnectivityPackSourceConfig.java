/*
 * Parses and checks the connector's settings on top of Kafka's AbstractConfig. The source name is
 * looked up in a registry to find a class name, which is loaded and built as the data source. The
 * comma-separated objects list becomes a map from each object to its event types, read from one
 * extra key per object. The constructor does all of this once, so an unknown source, a class that
 * fails to load or a missing events key makes construction fail with a ConfigException.
 * getTopicName fills the stored format for one object and event type, then returns it if Kafka
 * accepts it; otherwise it corrects the name or throws, as the auto-correct flag says.
 */
package com.ibm.eventstreams.connect.connectivitypacksource;

import com.ibm.eventstreams.connect.connectivitypacksource.auth.AuthTypeBasicOAuth;
import com.ibm.eventstreams.connect.connectivitypacksource.auth.AuthTypeOAuth2Pwd;
import com.ibm.eventstreams.connect.connectivitypacksource.datasources.ConnectorFactory;
import com.ibm.eventstreams.connect.connectivitypacksource.datasources.salesforce.SalesforceSource;
import com.ibm.eventstreams.connect.connectivitypacksource.enums.AuthType;
import com.ibm.eventstreams.connect.connectivitypacksource.enums.Connector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import lombok.Getter;

import org.apache.kafka.common.Configurable;
import org.apache.kafka.common.KafkaException;
import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigDef.Importance;
import org.apache.kafka.common.config.ConfigDef.Type;
import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.errors.InvalidTopicException;
import org.apache.kafka.common.internals.Topic;
import org.apache.kafka.common.utils.Utils;

public class ConnectivityPackSourceConfig extends AbstractConfig
{
	public static final String CONNECTIVITYPACK_SOURCE = "connectivitypack.source";
	public static final String CONNECTIVITYPACK_SOURCE_DOC = "Name of the source";

	public static final String CONNECTIVITYPACK_SOURCE_OBJECTS = "connectivitypack.source.objects";
	public static final String CONNECTIVITYPACK_SOURCE_OBJECTS_DOC = "Objects of the application to which the connector is listening for events";
	public static final String CONNECTIVITYPACK_SOURCE_OBJECT_EVENTS_PREFIX = "connectivitypack.source.";
	public static final String CONNECTIVITYPACK_SOURCE_OBJECT_EVENTS_SUFFIX = ".events";
	public static final String CONNECTIVITYPACK_SOURCE_OBJECT_EVENTS_DOC = "Comma-separated list of event types for the object";

	//topic name config
	public static final String CONNECTIVITYPACK_TOPIC_NAME_FORMAT = "connectivitypack.topic.name.format";
    public static final String CONNECTIVITYPACK_TOPIC_NAME_FORMAT_DOC = 
        "Format for Kafka topic names. Use ${object} and ${eventType} as placeholders. Default is '${object}-${eventType}'";
    public static final String CONNECTIVITYPACK_TOPIC_NAME_FORMAT_DEFAULT = "${object}-${eventType}";
	public static final String CONNECTIVITYPACK_AUTO_CORRECT_TOPIC = "connectivitypack.auto.correct.invalid.topic";
	public static final String CONNECTIVITYPACK_AUTO_CORRECT_TOPIC_DOC = "Automatically convert invalid topic names to valid Kafka topics";
	public static final Boolean CONNECTIVITYPACK_AUTO_CORRECT_TOPIC_DEFAULT = false;

	// Registry of available sources and their implementing classes
	public static final Map<String, String> SOURCE_CLASS_MAPPING = new HashMap<>();
	/**
	 * Keys are enum constant names, so lookups upper-case the configured value with
	 * Locale.ENGLISH; for example "salesforce" matches "SALESFORCE".
	 */
	static 
	{
		SOURCE_CLASS_MAPPING.put(Connector.SALESFORCE.name(), SalesforceSource.class.getName());
	}

	/**
	 * Keyed the same way by AuthType constant names; ValidAuthType checks configured auth types
	 * against this key set.
	 */
	public static final Map<String, String> AUTHTYPE_CLASS_MAPPING = new HashMap<>();
	static 
	{
		AUTHTYPE_CLASS_MAPPING.put(AuthType.OAUTH2_PASSWORD.name(), AuthTypeOAuth2Pwd.class.getName());	
		AUTHTYPE_CLASS_MAPPING.put(AuthType.BASIC_OAUTH.name(), AuthTypeBasicOAuth.class.getName());	
	}

	/**
	 * Only these four keys are defined. The per-object events keys are not, so they are read from
	 * the raw originals and never go through ConfigDef parsing. Source and objects have no
	 * default, which makes them required, and ValidSource rejects an unknown source name before
	 * the constructor's own lookup runs.
	 */
	public static ConfigDef config()
	{
		return new ConfigDef()
			.define(CONNECTIVITYPACK_SOURCE, Type.STRING, ConfigDef.NO_DEFAULT_VALUE, new ConnectivityPackSourceConfigValidators.ValidSource(), Importance.HIGH, CONNECTIVITYPACK_SOURCE_DOC)
			.define(CONNECTIVITYPACK_SOURCE_OBJECTS, Type.STRING, ConfigDef.NO_DEFAULT_VALUE, Importance.HIGH, CONNECTIVITYPACK_SOURCE_OBJECTS_DOC)
			.define(CONNECTIVITYPACK_TOPIC_NAME_FORMAT, Type.STRING, CONNECTIVITYPACK_TOPIC_NAME_FORMAT_DEFAULT, new ConnectivityPackSourceConfigValidators.ValidTopicNameFormat(), Importance.MEDIUM, CONNECTIVITYPACK_TOPIC_NAME_FORMAT_DOC)
			.define(CONNECTIVITYPACK_AUTO_CORRECT_TOPIC, Type.BOOLEAN, CONNECTIVITYPACK_AUTO_CORRECT_TOPIC_DEFAULT, Importance.MEDIUM, CONNECTIVITYPACK_AUTO_CORRECT_TOPIC_DOC)
			;
	}

	/**
	 * Returns null for a null class. Otherwise it builds the object with Utils.newInstance, which
	 * needs a no-argument constructor, and throws KafkaException if the object is not of the
	 * requested type.
	 */
	public static <T> T getConfiguredInstance(Class<?> configuredClass, Class<T> type, Map<String, Object> originals) 
	{
		if (configuredClass == null)
			return null;

		Object instance = Utils.newInstance(configuredClass);
		if (!type.isInstance(instance))
			throw new KafkaException(configuredClass.getName() + " is not an instance of " + type.getName());

		// configure runs before the cast, so the caller always gets an object that has already
		// seen the original settings.
		if (instance  instanceof Configurable) 
			((Configurable) instance).configure(originals);

		return type.cast(instance);
	}

	@Getter
    private final ConnectorFactory dataSource;

	/**
	 * Keys are trimmed object names. It is a HashMap, so iteration order need not follow the order
	 * in the objects list.
	 */
	private final Map<String, List<String>> objectEventTypes; // Source objects and their event types
	@Getter
	private final String topicNameFormat;

	public ConnectivityPackSourceConfig(Map<String, ?> originals)
	{
		super(config(), originals);

		String source = this.getString(CONNECTIVITYPACK_SOURCE);
		String sourceClassName = SOURCE_CLASS_MAPPING.get(source.toUpperCase(Locale.ENGLISH));
		if (sourceClassName == null)
			throw new ConfigException(CONNECTIVITYPACK_SOURCE, source, "Unknown source name. Valid options are: " + String.join(", ", SOURCE_CLASS_MAPPING.keySet()));

		try
		{
			Class<?> sourceClass = Class.forName(sourceClassName);
			// originals() passes every supplied key, including ones config() does not define, so
			// the data source can read its own settings.
			dataSource = getConfiguredInstance(sourceClass, ConnectorFactory.class, originals());
		}
		catch (ClassNotFoundException e)
		{ throw new ConfigException(CONNECTIVITYPACK_SOURCE, source, "Failed to load class for source: " + sourceClassName); }

		// Uses the raw map because the events keys are not defined in config() and so cannot be
		// read with getString.
		objectEventTypes = parseObjectEventTypes(originals);
		this.topicNameFormat = getString(CONNECTIVITYPACK_TOPIC_NAME_FORMAT);
	}

	public String getTopicName(String objectName, String eventType) 
	{
		// replace changes every occurrence. With the default format, object "Account" and event
		// type "CREATED" give "Account-CREATED".
		String topicName = getTopicNameFormat()
				.replace("${object}", objectName)
				.replace("${eventType}", eventType);
		
		try 
		{
			Topic.validate(topicName); 
			return topicName;
		} 
		catch (InvalidTopicException e) 
		{
			// With the flag on, "My Object-CREATED" fails Kafka's check because of the space and
			// comes back as "My-Object-CREATED". With the flag off, a new exception carrying only
			// the name is thrown.
			if (getBoolean(CONNECTIVITYPACK_AUTO_CORRECT_TOPIC)) 
				return ConnectivityPackSourceConfigValidators.toValidKafkaTopicName(topicName);
			else
				throw new InvalidTopicException("Invalid topic name: " + topicName);
		}
	}

	/**
	 * The wrapper blocks adding or replacing entries; the event type lists inside are the same
	 * list objects the parser built.
	 */
	public Map<String, List<String>> getObjectEventTypes() 
	{ return Collections.unmodifiableMap(objectEventTypes); }
	
	private Map<String, List<String>> parseObjectEventTypes(Map<String, ?> configs) 
	{
        Map<String, List<String>> result = new HashMap<>();
        
        // Parse the source objects
        String sourceObjectsString = this.getString(CONNECTIVITYPACK_SOURCE_OBJECTS);
        // The STRING type accepts an empty value, so emptiness has to be rejected here.
        if (sourceObjectsString == null || sourceObjectsString.isEmpty())
            throw new ConfigException(CONNECTIVITYPACK_SOURCE_OBJECTS, sourceObjectsString, "Must be non-empty");

        // Parse events for each source object
        String[] sourceObjects = sourceObjectsString.split(",");
        for (String sourceObject : sourceObjects) 
		{
            // The key uses the trimmed name. For objects "Account, Contact", the second key is
            // "connectivitypack.source.Contact.events". A blank entry such as in "A,,B" yields a
            // key with no object name, which is usually absent and so fails below.
            String eventsKey = CONNECTIVITYPACK_SOURCE_OBJECT_EVENTS_PREFIX + sourceObject.trim() +
            		CONNECTIVITYPACK_SOURCE_OBJECT_EVENTS_SUFFIX;
			// The cast throws ClassCastException if a caller put a non-String value under this
			// key.
			String eventsString = (String) configs.get(eventsKey);

            // The message shows the untrimmed object name, so leading spaces from the list appear
            // in it.
            if (eventsString == null || eventsString.isEmpty()) 
                throw new ConfigException(eventsKey, eventsString, "Must be non-empty for source object: " + sourceObject);

            List<String> eventTypes = new ArrayList<>();
            // Each event is trimmed. Duplicates are kept, and a blank middle entry such as in
            // "CREATED,,UPDATED" becomes an empty string, while String.split drops trailing empty
            // parts, so "CREATED," gives only "CREATED".
            for (String event : eventsString.split(",")) 
			{
                try
				{ eventTypes.add(event.trim());
				} 
				catch (IllegalArgumentException e) 
				{ throw new ConfigException(eventsKey, event, "Invalid event type for source object: " + sourceObject); }
            }
            
            // If an object name is repeated it maps to the same events key, so the later put
            // stores an identical list.
            result.put(sourceObject.trim(), eventTypes);
        }
        
        return result;
    }
}
