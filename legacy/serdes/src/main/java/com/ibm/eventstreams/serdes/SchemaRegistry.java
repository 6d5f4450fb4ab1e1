package com.ibm.eventstreams.serdes;

import com.ibm.eventstreams.serdes.exceptions.InvalidPropertyValueException;
import com.ibm.eventstreams.serdes.exceptions.PropertyNotFoundException;
import com.ibm.eventstreams.serdes.exceptions.SchemaNotFoundException;
import com.ibm.eventstreams.serdes.exceptions.SchemaRegistryApiException;
import com.ibm.eventstreams.serdes.exceptions.SchemaRegistryAuthException;
import com.ibm.eventstreams.serdes.exceptions.SchemaRegistryConnectionException;
import com.ibm.eventstreams.serdes.exceptions.SchemaRegistryServerErrorException;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections4.map.LRUMap;
import org.apache.kafka.common.header.Headers;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SchemaRegistry {

	private static Logger logger = LoggerFactory
			.getLogger(SchemaRegistry.class);

	private SchemaRegistryRestAPIClient client;

	/**
	 * LRU cache of recently used schemas, stored using the <schemaId>:<versionId> as the key.
	 * The cache stores a SchemaData object which holds the schemaInfo and its last refreshed time.
	 * Callers and the refresh threads share it, so every access is synchronized.
	 */
	private Map<String, SchemaData> cache;

	/** The rate at which to refresh schemas in the cache (in milliseconds). */
	private long schemaCacheRefreshRate = 10 * 60 * 1000;
	
	private SchemaInfo defaultSchema = null;
	private Headers overrideHeaders = null;
	
	private ExecutorService es;

	public SchemaRegistry(Properties properties)
			throws KeyManagementException, NoSuchAlgorithmException,
			        SchemaRegistryAuthException,
			        SchemaRegistryServerErrorException, 
			        SchemaRegistryApiException, SchemaRegistryConnectionException, SchemaNotFoundException, PropertyNotFoundException, InvalidPropertyValueException {

		Object apiUrl = properties.get(SchemaRegistryConfig.PROPERTY_API_URL);
		if (apiUrl == null) {
			throw new PropertyNotFoundException(SchemaRegistryConfig.PROPERTY_API_URL);
		}
		String apiKey = SchemaRegistryConfig.getAPIKey(properties);
		
		boolean skipSslValidation = false;
		Object apiSslValidation = properties.get(SchemaRegistryConfig.PROPERTY_API_SKIP_SSL_VALIDATION);
		if (apiSslValidation != null && apiSslValidation instanceof Boolean) {
			skipSslValidation = (Boolean) apiSslValidation;
		}

		Object schemaCacheRefreshRateProperty = properties.get(SchemaRegistryConfig.PROPERTY_SCHEMA_CACHE_REFRESH_RATE);
		if (schemaCacheRefreshRateProperty != null && schemaCacheRefreshRateProperty instanceof Long) {
			schemaCacheRefreshRate = (Long) schemaCacheRefreshRateProperty;
		}
		
		client = new SchemaRegistryRestAPIClient(apiUrl.toString(), apiKey,
				skipSslValidation);

		cache = Collections.synchronizedMap(new LRUMap<>());
		
		es = getExecutorServiceAsDaemon();
		
		// Determine if we need to add default headers - can add overridden schema ID or schema version headers which
		// allows us to point to a specific version of a schema.
		
		Object defaultSchemaIDProperty = properties.get(SchemaRegistryConfig.PROPERTY_SCHEMA_ID_OVERRIDE);
		Object defaultSchemaVersionProperty = properties.get(SchemaRegistryConfig.PROPERTY_SCHEMA_VERSION_OVERRIDE);
		
		if (defaultSchemaIDProperty != null && defaultSchemaIDProperty instanceof String &&
				defaultSchemaVersionProperty != null && defaultSchemaVersionProperty instanceof String) {
			this.defaultSchema = downloadSchema((String) defaultSchemaIDProperty, (String) defaultSchemaVersionProperty);
			Map<String, String> headers = new HashMap<>();
			headers.put(SchemaRegistryConfig.HEADER_MSG_SCHEMA_ID, defaultSchema.getId());
			headers.put(SchemaRegistryConfig.HEADER_MSG_SCHEMA_VERSION, String.valueOf(defaultSchema.getVersion()));
			overrideHeaders = HeaderFactory.createHeaders(headers);
		}
	}

	public SchemaRegistry(final String apiurl,
			final String apikey, final boolean skipSslValidation)
					throws KeyManagementException, NoSuchAlgorithmException,
					SchemaRegistryAuthException, SchemaRegistryApiException,
					SchemaRegistryServerErrorException, SchemaRegistryConnectionException {

		client = new SchemaRegistryRestAPIClient(apiurl, apikey,
				skipSslValidation);

		cache = Collections.synchronizedMap(new LRUMap<>());
		
		es = getExecutorServiceAsDaemon();
	}

	/**
	 * Returns the named schema, from the local cache if possible or fetched
	 * from the Schema Registry otherwise.
	 * 
	 * @param schemaId
	 *            the schema ID
	 * @param versionId
	 *            the version ID of the schema
	 * 
	 * @return the schema
	 * 
	 * @throws SchemaNotFoundException
	 * @throws SchemaRegistryAuthException 
	 * @throws SchemaRegistryApiException 
	 * @throws SchemaRegistryServerErrorException 
	 * @throws SchemaRegistryConnectionException 
	 */
	public SchemaInfo getSchema(final String schemaId, int versionId)
	        throws SchemaNotFoundException, SchemaRegistryAuthException,
			SchemaRegistryApiException, SchemaRegistryServerErrorException, SchemaRegistryConnectionException {
		final String key = cacheKey(schemaId, versionId);
		SchemaData schemaData = cache.get(key);
		if (schemaData == null) {
			schemaData = new SchemaData(downloadSchema(schemaId, versionId), Instant.now());
			cache.put(key, schemaData); // add the fetched schema to cache
		} else if (lastRefreshTimeExceedsMaxRefreshTime(schemaData.getLastRefreshTime())) {
			es.execute(new Runnable() {

				@Override
				public void run() {
					try {
						SchemaData schemaDataUpdate = new SchemaData(downloadSchema(schemaId, versionId), Instant.now());
						cache.put(key, schemaDataUpdate); // update the cached schema with the new schema
					} catch (SchemaNotFoundException | SchemaRegistryApiException
			        | SchemaRegistryAuthException
			        | SchemaRegistryServerErrorException
			        | SchemaRegistryConnectionException e) {
						logger.error("Failed to update schema cache key {} : {}",
								key, e.getMessage());
					}
				}
			});
		}

		return schemaData.getSchemaInfo();
	}
	
	private boolean lastRefreshTimeExceedsMaxRefreshTime(Instant lastRefreshTime) {
		return Instant.now().isAfter(lastRefreshTime.plusMillis(schemaCacheRefreshRate));
	}

	/**
	 * Returns the named schema and version, always fetched from the Schema Registry.
	 * @param schemaName
	 * 	  the schema name
	 * @param versionName
	 * 	  the version name of the schema
	 * 
	 * @return the schema
	 * @throws SchemaNotFoundException
	 * @throws SchemaRegistryAuthException
	 * @throws SchemaRegistryApiException
	 * @throws SchemaRegistryServerErrorException 
	 * @throws SchemaRegistryConnectionException 
	 */
	public SchemaInfo getSchema(final String schemaName, String versionName) throws SchemaNotFoundException,
			SchemaRegistryAuthException, SchemaRegistryApiException,
			SchemaRegistryServerErrorException, SchemaRegistryConnectionException {
		// not cached
		SchemaInfo schemaInfo = downloadSchema(schemaName, versionName);
		return schemaInfo;
	}


	/**
	 * Downloads a schema from the schema registry.
	 * 
	 * @param schemaId
	 *            the id of the schema
	 * @param versionId
	 *            the version id of the schema
	 * 
	 * @return the downloaded schema
	 * 
	 * @throws SchemaNotFoundException
	 * @throws SchemaRegistryApiException 
	 * @throws SchemaRegistryAuthException 
	 * @throws SchemaRegistryServerErrorException 
	 * @throws SchemaRegistryConnectionException 
	 */
	private SchemaInfo downloadSchema(final String schemaId, final int versionId)
	        throws SchemaNotFoundException, SchemaRegistryApiException,
			SchemaRegistryAuthException, SchemaRegistryServerErrorException, SchemaRegistryConnectionException {
		SchemaRegistryRestAPIClient.SchemaResponse schemaResponse = client.get(schemaId,
				Integer.toString(versionId));
		SchemaInfo schemaInfo = new SchemaInfo(schemaResponse);
		return schemaInfo;
	}
	
	/**
	 * Downloads a schema from the schema registry given the schema name and version name.
	 * @param schemaName
	 * @param versionName
	 * @return the downloaded schema
	 * @throws SchemaNotFoundException
	 * @throws SchemaRegistryApiException
	 * @throws SchemaRegistryAuthException
	 * @throws SchemaRegistryServerErrorException 
	 * @throws SchemaRegistryConnectionException 
	 */
	private SchemaInfo downloadSchema(String schemaName, String versionName) throws SchemaNotFoundException, 
			SchemaRegistryApiException, SchemaRegistryAuthException,
			SchemaRegistryServerErrorException, SchemaRegistryConnectionException {
		SchemaRegistryRestAPIClient.SchemaInfoResponse schemaInfoResponse = client.get(schemaName.toLowerCase());
		List<SchemaRegistryRestAPIClient.VersionResponse> versions = schemaInfoResponse.versions;
		for (SchemaRegistryRestAPIClient.VersionResponse versionResponse : versions) {
			if (versionResponse.name.equals(versionName)) {
				SchemaInfo schemaInfo = downloadSchema(schemaInfoResponse.id, Integer.parseInt(versionResponse.id));
				return schemaInfo;
			}
		}
		throw new SchemaNotFoundException(schemaName, versionName);
	}
	

	private String cacheKey(final String schemaId, int versionId) {
		return schemaId + ":" + versionId;
	}
	
	private ExecutorService getExecutorServiceAsDaemon() {
		// Idle threads end after a minute, so a registry that is no longer used leaves none behind.
		ThreadPoolExecutor es = (ThreadPoolExecutor) Executors.newFixedThreadPool(10, new ThreadFactory() {
			
			@Override
			public Thread newThread(Runnable r) {
				Thread t = Executors.defaultThreadFactory().newThread(r);
				t.setDaemon(true);
				return t;
			}
		});
		es.setKeepAliveTime(1, TimeUnit.MINUTES);
		es.allowCoreThreadTimeOut(true);
		
		return es;
	}
	
	public SchemaInfo getDefaultSchema() {
		return defaultSchema;
	}
	
	public Headers getOverrideHeaders() {
		return overrideHeaders;
	}
	
	private class SchemaData {
		private SchemaInfo schemaInfo;
		private Instant lastRefreshTime;
		
		private SchemaData(SchemaInfo schemaInfo, Instant lastRefreshTime) {
			this.schemaInfo = schemaInfo;
			this.lastRefreshTime = lastRefreshTime;
		}
		
		private SchemaInfo getSchemaInfo() {
			return schemaInfo;
		}
		
		private Instant getLastRefreshTime() {
			return lastRefreshTime;
		}
	}
}
