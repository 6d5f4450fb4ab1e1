package com.ibm.eventstreams.connect.connectivitypacksource;

import com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.utils.Constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.kafka.common.config.Config;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.config.ConfigValue;
import org.apache.kafka.common.errors.InvalidTopicException;
import org.apache.kafka.connect.connector.Task;
import org.apache.kafka.connect.source.ExactlyOnceSupport;
import org.apache.kafka.connect.source.SourceConnector;

/**
 * Emits one task config per object and event type pair.
 */
@Slf4j
public class ConnectivityPackSourceConnector extends SourceConnector
{
	protected static final String VERSION = "1.0.0";
	private static final String TASKS_MAX = "tasks.max";

	@Getter
	private Map<String, String> configProps;
	@Setter @Getter
	private ConnectivityPackSourceConfig config;
	
	public ConfigDef config() 
	{ return ConnectivityPackSourceConfig.config(); }

	public Class<? extends Task> taskClass() 
	{ return ConnectivityPackSourceTask.class; }

	public void start(Map<String, String> props) 
	{
		log.trace("[{}] Entry {}.start, props={}", Thread.currentThread().getId(), this.getClass().getName(), props);
		log.info("Starting connector");

		this.configProps = props;
		this.config = new ConnectivityPackSourceConfig(props);

		log.trace("[{}]  Exit {}.start", Thread.currentThread().getId(), this.getClass().getName());
	}

	public List<Map<String, String>> taskConfigs(int maxTasks) 
	{
		log.trace("[{}] Entry {}.taskConfigs, maxTasks={}", Thread.currentThread().getId(), this.getClass().getName(), maxTasks);
		log.info("Generating task configurations");

		log.trace("maxTasks={}", maxTasks);
		// maxTasks is only logged. The list size always equals the number of object and event type
		// pairs, and validate reports a tasks.max below that.
		List<Map<String, String>> taskConfigs = getTaskConfigs(configProps, config);
		
		return taskConfigs;
	}

	public void stop() 
	{
		log.trace("[{}] Entry {}.stop", Thread.currentThread().getId(), this.getClass().getName());
		log.info("Stopping connector");

		configProps = null;
		config = null;

		log.trace("[{}]  Exit {}.stop", Thread.currentThread().getId(), this.getClass().getName());
	}
	
	/*
	 * Validate the connector configuration, including running the connector's preflight checks
	 * against the source system to validate connectvitypack client - IncorrectConfigurationException
	 */	
	@Override
	public Config validate(Map<String, String> connectorConfigs)
	{
		// Defined keys are checked first. A missing or invalid one is returned with its error, as
		// the checks below need a config that parses.
		Config validatedConfig = super.validate(connectorConfigs);
		if (validatedConfig.configValues().stream().anyMatch(cv -> !cv.errorMessages().isEmpty()))
			return validatedConfig;
		
		try
		{
			ConnectivityPackSourceConfig connectivityPackSourceConfig = new ConnectivityPackSourceConfig(connectorConfigs);
			// Task configs for the preflight check are built from the data source's client props, not
			// the raw connector map.
			List<Map<String, String>> taskConfigs = getTaskConfigs(connectivityPackSourceConfig.getDataSource().getClientProps(connectorConfigs), connectivityPackSourceConfig);
			for (Map<String, String> taskprops : taskConfigs)
				ConnectivityPackSourceConfigValidators.validateWithConnectivityPackClient(validatedConfig, taskprops);
			
			// Each pair needs a task of its own, and Connect fails a connector that gives more task
			// configs than tasks.max (1 when unset).
			String tasksMax = connectorConfigs.getOrDefault(TASKS_MAX, "1").trim();
			if (tasksMax.matches("\\d{1,9}") && taskConfigs.size() > Integer.parseInt(tasksMax))
				validatedConfig.configValues().add(new ConfigValue(TASKS_MAX, tasksMax, List.of(), List.of(
						"Must be at least " + taskConfigs.size() + ", one task for each object and event type pair")));
		}
		catch (ConfigException | InvalidTopicException e)
		{
			// Event type, auth type and credential keys are not in config(), so their errors go on
			// the objects entry, and a topic name that is not valid on the name format entry.
			String name = e instanceof InvalidTopicException ? ConnectivityPackSourceConfig.CONNECTIVITYPACK_TOPIC_NAME_FORMAT : ConnectivityPackSourceConfig.CONNECTIVITYPACK_SOURCE_OBJECTS;
			validatedConfig.configValues().stream().filter(cv -> cv.name().equals(name)).findFirst().ifPresent(cv -> cv.addErrorMessage(e.getMessage()));
		}
		
		return validatedConfig;
	}
	public String version() 
	{ return VERSION; }

	/**
	 * Reported as SUPPORTED whatever the props are.
	 */
	public ExactlyOnceSupport exactlyOnceSupport(Map<String, String> props) 
	{ return ExactlyOnceSupport.SUPPORTED; }
	
	// ----- private -----
	private List<Map<String, String>> getTaskConfigs(Map<String, String> configProps, ConnectivityPackSourceConfig config) 
	{
		Map<String, List<String>> objectEventTypes = config.getObjectEventTypes();
		List<Map<String, String>> taskConfigs = new ArrayList<>();
		
		List<Map<String, String>> lstObjEventType = objectEventTypes.entrySet().stream().flatMap(
		        entry -> entry.getValue().stream().map(
		                eventType -> Map.of("object", entry.getKey(), "eventType", eventType)
		        )
		).collect(Collectors.toList());
		
		int totalCombinations = lstObjEventType.size();
        log.debug("Total object-event type combinations: {}", totalCombinations);
        
        for (Map<String, String> taskCombination : lstObjEventType) 
		{
		    // Each task gets its own copy, so adding the per-task keys never changes the shared
		    // props.
		    Map<String, String> taskProps = new HashMap<>(configProps);
		    taskProps.put(Constants.OBJECT_CONFIG, taskCombination.get("object"));
		    taskProps.put(Constants.EVENT_CONFIG, taskCombination.get("eventType"));
		    taskProps.put(Constants.TOPIC, config.getTopicName(taskCombination.get("object"), taskCombination.get("eventType")));
		    
		    taskConfigs.add(taskProps);
		}
		
		log.info("Created {} task configurations", taskConfigs.size());
		log.trace("[{}]  Exit {}.taskConfigs, retval={}", Thread.currentThread().getId(), this.getClass().getName(), taskConfigs);
		
		return taskConfigs;
	}
}
