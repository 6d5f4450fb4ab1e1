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

/**
 * Cache of schemas downloaded from the Schema Registry REST APIs.
 * Cached schemas are refreshed in the background once they become stale.
 */
public class SchemaRegistry {
    
    /**
     * Shared by all instances; the only use here is logging failed background refreshes.
     */
    private static Logger logger = LoggerFactory.getLogger(SchemaRegistry.class);
    private SchemaRegistryRestAPIClient client;
    /**
     * Keyed by cacheKey(schemaId, versionId). The no-argument LRUMap holds up to 100 entries; the
     * least recently used is evicted, and a later lookup of it downloads again. Both callers of
     * getSchema and refresh tasks on the pool threads write to it, so every access is synchronized.
     */
    private Map<String, SchemaData> cache;

    // Refresh the schema after 10 minutes by default
    // it can be overwritten by the property com.ibm.eventstreams.schemaregistry.cacherefreshrate
    private long schemaCacheRefreshRate = 10 * 60 * 1000L;

    // refer to the property com.ibm.eventstreams.schemaregistry.override.schemaid
    private SchemaInfo defaultSchema = null;

    // refer to the property com.ibm.eventstreams.schemaregistry.override.schemaid to construct Headers
    private Headers overrideHeaders = null;
    
    /**
     * Default authentication headers for executing schema registry operations.
     */
    private Map<String, String> authHeaders = new HashMap<String, String>();

    /**
     * Ten daemon threads, so queued or running refreshes never keep the JVM alive. Idle threads end
     * after a minute, so a registry that is no longer used leaves none behind.
     */
    private ExecutorService es;

    /**
     * Create a schema registry cache using the properties specified. These properties should include the API URL
     * and appropriate authentication headers.
     * @param properties Configuration properties for calling the schema registry and caching configuration.
     * @throws KeyManagementException
     * @throws NoSuchAlgorithmException
     * @throws SchemaRegistryAuthException
     * @throws SchemaRegistryServerErrorException
     * @throws SchemaRegistryApiException
     * @throws SchemaRegistryConnectionException
     * @throws SchemaNotFoundException
     * @throws PropertyNotFoundException
     * @throws InvalidPropertyValueException
     */
    public SchemaRegistry(Properties properties) throws KeyManagementException, NoSuchAlgorithmException, SchemaRegistryAuthException, SchemaRegistryServerErrorException, SchemaRegistryApiException, SchemaRegistryConnectionException, SchemaNotFoundException, PropertyNotFoundException, InvalidPropertyValueException {
        // Only this constructor requires the URL; a missing key throws PropertyNotFoundException
        // before any client or pool is created.
        Object apiUrl = properties.get(SchemaRegistryConfig.PROPERTY_API_URL);
        if (apiUrl == null) {
            throw new PropertyNotFoundException(SchemaRegistryConfig.PROPERTY_API_URL);
        }
        // An absent sasl.jaas.config gives an empty map. An unrecognised one throws
        // InvalidPropertyValueException.
        authHeaders = SchemaRegistryConfig.getAuthenticationHeaders(properties);
        
        boolean skipSslValidation = false;
        Object apiSslValidation = properties.get(SchemaRegistryConfig.PROPERTY_API_SKIP_SSL_VALIDATION);
        // Only a Boolean is honoured; a String such as "true" leaves skipSslValidation false.
        if (apiSslValidation != null && apiSslValidation instanceof Boolean) {
            skipSslValidation = ((Boolean)apiSslValidation).booleanValue();
        }

        // check to see if the schemaCacheRefreshRate value has been configured
        Object schemaCacheRefreshRateProperty = properties.get(SchemaRegistryConfig.PROPERTY_SCHEMA_CACHE_REFRESH_RATE);
        // Only a Long is honoured; an Integer or String value is ignored and the 600000 ms default
        // stays.
        if (schemaCacheRefreshRateProperty != null && schemaCacheRefreshRateProperty instanceof Long) {
            schemaCacheRefreshRate = ((Long)schemaCacheRefreshRateProperty).longValue();
        }

        // Must exist before the override download below, which goes through the client.
        client = new SchemaRegistryRestAPIClient(apiUrl.toString(), properties, authHeaders, skipSslValidation);
        cache = Collections.synchronizedMap(new LRUMap<>());
        es = getExecutorServiceAsDaemon();

        // check to see if the override schema is configured
        Object defaultSchemaIDProperty = properties.get(SchemaRegistryConfig.PROPERTY_SCHEMA_ID_OVERRIDE);
        // The override is applied only when both this and the id are Strings; with just one set,
        // getDefaultSchema and getOverrideHeaders return null.
        Object defaultSchemaVersionProperty = properties.get(SchemaRegistryConfig.PROPERTY_SCHEMA_VERSION_OVERRIDE);
        if (defaultSchemaIDProperty != null && defaultSchemaIDProperty instanceof String 
                    && defaultSchemaVersionProperty != null && defaultSchemaVersionProperty instanceof String) {

            // Both values are Strings, so this takes the name-lookup overload: the id is
            // lowercased and matched as a schema name, and the version against version names. It
            // runs synchronously, so an unknown pair fails construction, and the result is not
            // cached.
            this.defaultSchema = downloadSchema((String) defaultSchemaIDProperty, (String) defaultSchemaVersionProperty, authHeaders);
            Map<String, String> headers = new HashMap<>();
            // The headers carry the resolved id and numeric version, not the configured strings.
            headers.put(SchemaRegistryConfig.HEADER_MSG_SCHEMA_ID, defaultSchema.getId());
            headers.put(SchemaRegistryConfig.HEADER_MSG_SCHEMA_VERSION, String.valueOf(defaultSchema.getVersion()));
            
            this.overrideHeaders = HeaderFactory.createHeaders(headers);
        } 
    }
    
    /**
     * Create a schema registry cache using the basic configuration parameters specified.
     * @param apiurl The schema registry API url
     * @param apikey API key for authenticating against schema registry (using Bearer token authentication)
     * @param skipSslValidation Use true if you want to allow self-signed TLS certificates
     * @throws KeyManagementException
     * @throws NoSuchAlgorithmException
     * @throws SchemaRegistryAuthException
     * @throws SchemaRegistryApiException
     * @throws SchemaRegistryServerErrorException
     * @throws SchemaRegistryConnectionException
     */
    public SchemaRegistry(String apiurl, String apikey, boolean skipSslValidation) throws KeyManagementException, NoSuchAlgorithmException, SchemaRegistryAuthException, SchemaRegistryApiException, SchemaRegistryServerErrorException, SchemaRegistryConnectionException {
        authHeaders = SchemaRegistryConfig.getBearerAuthorizationHeader(apikey);
        // Empty Properties, so the client gets no extra configuration beyond these arguments.
        client = new SchemaRegistryRestAPIClient(apiurl, new Properties(), authHeaders, skipSslValidation);
        cache = Collections.synchronizedMap(new LRUMap<>());
        es = getExecutorServiceAsDaemon();
    }

    /**
     * Create a schema registry cache using the specific properties and headers.
     * @param apiurl The schema registry API
     * @param properties the configuration properties for the schema registry
     * @param additionalHeaders Any additional headers to add to the schema registry get request (e.g. for authentication)
     * @throws KeyManagementException
     * @throws NoSuchAlgorithmException
     * @throws SchemaRegistryAuthException
     * @throws SchemaRegistryApiException
     * @throws SchemaRegistryServerErrorException
     * @throws SchemaRegistryConnectionException
     */
    public SchemaRegistry(String apiurl, Properties properties, Map<String, String> additionalHeaders) throws KeyManagementException, NoSuchAlgorithmException, SchemaRegistryAuthException, SchemaRegistryApiException, SchemaRegistryServerErrorException, SchemaRegistryConnectionException {
        
        boolean skipSslValidation = false;
        Object apiSslValidation = properties.get(SchemaRegistryConfig.PROPERTY_API_SKIP_SSL_VALIDATION);
        if (apiSslValidation != null && apiSslValidation instanceof Boolean) {
            skipSslValidation = ((Boolean)apiSslValidation).booleanValue();
        }

        // additionalHeaders go to the client only. authHeaders stays the empty map, so the
        // overloads without headers send none per call.
        client = new SchemaRegistryRestAPIClient(apiurl, properties, additionalHeaders, skipSslValidation);
        cache = Collections.synchronizedMap(new LRUMap<>());
        es = getExecutorServiceAsDaemon();
    }
    
    /**
     * Retrieve schema information, with the object being cached the first time it is accessed.
     * @param schemaId The schema ID (UUID) to retrieve
     * @param versionId The version number (integer) of the version to retrieve.
     * @return The schema information
     * @throws SchemaNotFoundException
     * @throws SchemaRegistryAuthException
     * @throws SchemaRegistryApiException
     * @throws SchemaRegistryServerErrorException
     * @throws SchemaRegistryConnectionException
     */
    public SchemaInfo getSchema(final String schemaId, int versionId) throws SchemaNotFoundException, SchemaRegistryAuthException, SchemaRegistryApiException, SchemaRegistryServerErrorException, SchemaRegistryConnectionException {
        return getSchema(schemaId, versionId, authHeaders);
    }

    /**
     * Retrieve schema information, with the object being cached the first time it is accessed.
     * Stale cache entries are refreshed in the background.
     * @param schemaId The schema ID (UUID) to retrieve
     * @param versionId The version number (integer) of the version to retrieve.
     * @param additionalHeaders Additional header information to forward on to the schema registry
     * @return The schema information
     * @throws SchemaNotFoundException
     * @throws SchemaRegistryAuthException
     * @throws SchemaRegistryApiException
     * @throws SchemaRegistryServerErrorException
     * @throws SchemaRegistryConnectionException
     */
    public SchemaInfo getSchema(final String schemaId, int versionId, Map<String, String> additionalHeaders) throws SchemaNotFoundException, SchemaRegistryAuthException, SchemaRegistryApiException, SchemaRegistryServerErrorException, SchemaRegistryConnectionException {
        // Schema "abc" version 3 gives "abc:3".
        final String key = cacheKey(schemaId, versionId);

        SchemaData schemaData = cache.get(key);
        // On a miss the download is synchronous; if it throws, nothing is cached and the exception
        // reaches the caller.
        if (schemaData == null) {
            // Cache miss - either we haven't retrieved the schema before
            // or it has been evicted from the cache
            schemaData = new SchemaData(downloadSchema(schemaId, versionId, additionalHeaders), Instant.now());
            cache.put(key, schemaData);
        }
        else if (lastRefreshTimeExceedsMaxRefreshTime(schemaData.getLastRefreshTime()))
        {
            // refresh the schemInfo asynchronously
            // The stale entry is still returned below, and the new one is visible only to later
            // calls. Its timestamp is unchanged until the put, so every call before then queues
            // another refresh.
            es.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Uses the headers of the call that found the entry stale, not the ones
                        // used for the first download.
                        SchemaData schemaDataUpdate = new SchemaData(downloadSchema(schemaId, versionId, additionalHeaders), Instant.now());
                        cache.put(key, schemaDataUpdate);
                    }
                    catch (SchemaNotFoundException | SchemaRegistryApiException | SchemaRegistryAuthException | SchemaRegistryServerErrorException | SchemaRegistryConnectionException e) {
                        // Failures are only logged; the old entry keeps its old time, so the next
                        // lookup queues another attempt.
                        logger.error("Failed to update schema cache key {} : {}", key, e.getMessage());
                    }
                }
            });
        }

        return schemaData.getSchemaInfo();
    }
    
    /**
     * Retrieve schema information synchronously. Results are not cached in this case.
     * @param schemaName The name of the schema (any alphanumeric string)
     * @param versionName The version name (any alphanumeric string) to retrieve.
     * @param additionalHeaders Additional header information to forward to the schema registry.
     * @return The schema information
     * @throws SchemaNotFoundException
     * @throws SchemaRegistryAuthException
     * @throws SchemaRegistryApiException
     * @throws SchemaRegistryServerErrorException
     * @throws SchemaRegistryConnectionException
     */
    public SchemaInfo getSchema(final String schemaName, final String versionName, Map<String, String> additionalHeaders) throws SchemaNotFoundException, SchemaRegistryAuthException, SchemaRegistryApiException, SchemaRegistryServerErrorException, SchemaRegistryConnectionException {
        // Not cached: each call makes at least two REST requests, a name lookup and then a fetch
        // by id and version.
        return downloadSchema(schemaName, versionName, additionalHeaders);
    }

    /*
    * the latest schema will be retrieved in the background if the below condition is met.
    * This method determines if the last refresh time of the schemaInfo elapses the amount of time specified by schemaCacheRefreshRate
    */
    private boolean lastRefreshTimeExceedsMaxRefreshTime(Instant lastRefreshTime) {
        // Strictly after: refreshed at t with the default rate, the entry turns stale only after
        // t+600000 ms. A rate of 0 or less makes every later hit stale.
        return Instant.now().isAfter(lastRefreshTime.plusMillis(this.schemaCacheRefreshRate));
    }

    /**
     * Retrieve schema information synchronously. Results are not cached in this case.
     * @param schemaName The name of the schema (any alphanumeric string)
     * @param versionName The version name (any alphanumeric string) to retrieve.
     * @return The schema information
     * @throws SchemaNotFoundException
     * @throws SchemaRegistryAuthException
     * @throws SchemaRegistryApiException
     * @throws SchemaRegistryServerErrorException
     * @throws SchemaRegistryConnectionException
     */
    public SchemaInfo getSchema(final String schemaName, final String versionName) throws SchemaNotFoundException, SchemaRegistryAuthException, SchemaRegistryApiException, SchemaRegistryServerErrorException, SchemaRegistryConnectionException {
        return downloadSchema(schemaName, versionName, authHeaders);
    }

    private SchemaInfo downloadSchema(final String schemaId, int versionId, Map<String, String> authHeaders) throws SchemaNotFoundException, SchemaRegistryApiException, SchemaRegistryAuthException, SchemaRegistryServerErrorException, SchemaRegistryConnectionException {
        // The version travels as its decimal string, e.g. 3 becomes "3".
        SchemaRegistryRestAPIClient.SchemaResponse schemaResponse = client.get(schemaId, Integer.toString(versionId), authHeaders);
        return new SchemaInfo(schemaResponse);
    }

    private SchemaInfo downloadSchema(final String schemaName, final String versionName, Map<String, String> authHeaders) throws SchemaNotFoundException, SchemaRegistryApiException, SchemaRegistryAuthException, SchemaRegistryServerErrorException, SchemaRegistryConnectionException {
        // The name is lowercased, so "Orders" and "orders" fetch the same schema; version names
        // are matched case-sensitively.
        SchemaRegistryRestAPIClient.SchemaInfoResponse schemaInfoResponse = client.get(schemaName.toLowerCase(), authHeaders);
        List<SchemaRegistryRestAPIClient.VersionResponse> versions = schemaInfoResponse.versions;
        // The first version with a matching name wins. An empty list falls through to
        // SchemaNotFoundException.
        for(SchemaRegistryRestAPIClient.VersionResponse versionResponse: versions) {
            if (versionResponse.name.equals(versionName)) {
                // The response gives the version id as a String; a non-numeric one throws
                // NumberFormatException from parseInt.
                return downloadSchema(schemaInfoResponse.id, Integer.parseInt(versionResponse.id), authHeaders);
            }
        }

        throw new SchemaNotFoundException(schemaName, versionName);
    }

    private String cacheKey(String schemaId, int versionId) {
        return schemaId + ":" + versionId;
    }

    private ExecutorService getExecutorServiceAsDaemon() {
        ThreadPoolExecutor es = (ThreadPoolExecutor) Executors.newFixedThreadPool(10, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                // Starts from the default factory for naming and priority, then marks the thread
                // daemon.
                Thread t = Executors.defaultThreadFactory().newThread(r);
                t.setDaemon(true);

                return t;
            }
        });
        es.setKeepAliveTime(1, TimeUnit.MINUTES);
        es.allowCoreThreadTimeOut(true);
        return es;
    }

    /**
     * @return the default schema info if the override behaviour is enabled
     */
    public SchemaInfo getDefaultSchema() {
        // Non-null only when the Properties constructor found both override properties as Strings.
        return this.defaultSchema;
    }

    /**
     *
     * @return the headers if the override behaviour is enabled. If overriding the schema behaviour is not configured, it returns NULL.
     */
    public Headers getOverrideHeaders() {
        return this.overrideHeaders;
    }

    // Class used to store schemaInfo and lastRefreshTime associated with it.
    // These objects will be stored in LRUMap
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
