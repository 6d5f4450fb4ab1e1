/*
 * Fetches schema metadata through a REST client and wraps each response in a SchemaInfo. Lookups
 * by schema id and numeric version go through an LRU cache: a miss downloads the schema before
 * returning, and a stale hit returns the cached value while a daemon pool refreshes the entry in
 * the background. Lookups by schema name and version name always go to the API: they list the
 * schema's versions, find the one whose name matches, then fetch it by id. The Properties
 * constructor can also load a default schema this way and build override headers for it, which
 * EventStreamsSerializer uses when a record arrives without headers or with a different schema.
 */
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

    private static Logger logger = LoggerFactory.getLogger(SchemaRegistry.class);
    private SchemaRegistryRestAPIClient client;
    // Cache of "schemaId:versionId" to SchemaData, least recently used entries are evicted. Callers
    // and the refresh threads share it, so every access is synchronized.
    private Map<String, SchemaData> cache;
    /**
     * Age limit in milliseconds before a cached entry is refreshed. The property only replaces it
     * when its value is a Long, so a String such as "60000" loaded from a properties file is
     * ignored.
     */
    private long schemaCacheRefreshRate = 600000; // default 10 minutes
    private SchemaInfo defaultSchema = null;
    private Headers overrideHeaders = null;

    private ExecutorService es;

    public SchemaRegistry(Properties properties) throws KeyManagementException, NoSuchAlgorithmException, SchemaRegistryAuthException, SchemaRegistryServerErrorException, SchemaRegistryApiException, SchemaRegistryConnectionException, SchemaNotFoundException, PropertyNotFoundException, InvalidPropertyValueException {
        Object apiUrl      = properties.get("com.ibm.eventstreams.schemaregistry.api.url");
        if (apiUrl == null) {
            throw new PropertyNotFoundException("com.ibm.eventstreams.schemaregistry.api.url");
        }
        String apiKey = SchemaRegistryConfig.getAPIKey(properties);

        boolean skipSslValidation = false;
        Object apiSslValidation = properties.get("com.ibm.eventstreams.schemaregistry.api.skipsslvalidation");

        // Only a Boolean value counts; any other type, including the text "true", leaves SSL
        // validation on.
        if (apiSslValidation!= null && apiSslValidation instanceof Boolean) {
            skipSslValidation = (Boolean) apiSslValidation;
        }

        Object schemaCacheRefreshRateProperty = properties.get("com.ibm.eventstreams.schemaregistry.cacherefreshrate");
        if (schemaCacheRefreshRateProperty != null && schemaCacheRefreshRateProperty instanceof Long) {
            this.schemaCacheRefreshRate = (Long) schemaCacheRefreshRateProperty;
        }

        this.client = new SchemaRegistryRestAPIClient(apiUrl.toString(), apiKey, skipSslValidation);
        // Once the LRUMap reaches its default maximum size, adding a new key evicts the least
        // recently used entry.
        this.cache = Collections.synchronizedMap(new LRUMap<>());
        this.es = getExecutorServiceAsDaemon();

        //If both the default schema Id and version are set, download schema and set as the default
        Object defaultSchemaIDProperty = properties.get("com.ibm.eventstreams.schemaregistry.override.schemaid");
        Object defaultSchemaVersionProperty = properties.get("com.ibm.eventstreams.schemaregistry.override.schemaversion");
        // Both override properties must be present and be Strings. Otherwise defaultSchema and
        // overrideHeaders stay null, and EventStreamsSerializer then throws
        // HeadersNotFoundException for records sent without headers.
        if (defaultSchemaIDProperty != null && defaultSchemaIDProperty instanceof String &&
                defaultSchemaVersionProperty != null && defaultSchemaVersionProperty instanceof String) {

            // Uses the name-based overload, so the property values are matched as a schema name
            // and version name. A failure here propagates out of the constructor, and the
            // serializer's configure wraps it in a SerializationException.
            this.defaultSchema = downloadSchema((String) defaultSchemaIDProperty,
                    (String) defaultSchemaVersionProperty);

            Map<String, String> headers = new HashMap<>();
            headers.put("com.ibm.eventstreams.schemaregistry.schema.id", this.defaultSchema.getId());
            // The version is stored as decimal text, which is the form the serializer's
            // getSchemaInfo parses back with Integer.parseInt.
            headers.put("com.ibm.eventstreams.schemaregistry.schema.version", String.valueOf(this.defaultSchema.getVersion()));

            this.overrideHeaders = HeaderFactory.createHeaders(headers);
        }
    }

    /**
     * This constructor keeps the 10-minute refresh rate and sets no default schema or override
     * headers.
     */
    public SchemaRegistry(String apiurl, String apikey, boolean skipSslValidation) throws KeyManagementException, NoSuchAlgorithmException, SchemaRegistryAuthException, SchemaRegistryApiException, SchemaRegistryServerErrorException, SchemaRegistryConnectionException {
        this.client = new SchemaRegistryRestAPIClient(apiurl, apikey, skipSslValidation);
        this.cache = Collections.synchronizedMap(new LRUMap<>());
        this.es = getExecutorServiceAsDaemon();
    }

    /**
     * Get a schema from the registry.
     *
     * @param schemaId  the UUID of the schema
     * @param versionId the id of the version of the schema
     * @return the schema retrieved from the registry
     * @throws SchemaNotFoundException
     */
    public SchemaInfo getSchema(final String schemaId, final int versionId) throws
            SchemaNotFoundException, SchemaRegistryAuthException, SchemaRegistryApiException,
            SchemaRegistryServerErrorException, SchemaRegistryConnectionException {
        // For example, id "abc" with version 3 gives the key "abc:3".
        final String key = cacheKey(schemaId, versionId);
        SchemaData schemaData = this.cache.get(key);
        // The get and the put are separate calls. Two callers that miss at the same time can both
        // download the schema, and the later put replaces the earlier one.
        if (schemaData == null) {
            schemaData = new SchemaData(downloadSchema(schemaId, versionId), Instant.now());
            this.cache.put(key, schemaData);
        }
        //If the cache value is outdated then execute a thread to update
        else if (lastRefreshTimeExceedsMaxRefreshTime(schemaData.getLastRefreshTime() )) {
            // The entry's refresh time only changes once a refresh task finishes. Until then, each
            // call that finds the entry stale queues another task. If the download fails, the old
            // entry stays in place, so the next call tries again.
            es.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        SchemaData schemaDataUpdate = new SchemaData(downloadSchema(schemaId, versionId), Instant.now());
                        cache.put(key, schemaDataUpdate);
                    } catch (SchemaNotFoundException |SchemaRegistryApiException | SchemaRegistryAuthException |
                            SchemaRegistryServerErrorException | SchemaRegistryConnectionException e) {
                        logger.error("Failed to update schema cache key {} : {}",key, e.getMessage());
                    }
                }
            });
        }
        // On a stale hit this is still the old value; the refreshed data only reaches callers
        // after the background put.
        return schemaData.getSchemaInfo();
    }


    private boolean lastRefreshTimeExceedsMaxRefreshTime(Instant lastRefreshTime) {
        // Example: an entry refreshed at time T with the 600000 ms default is stale once now is
        // after T plus 10 minutes. At exactly T plus 600000 ms it is still fresh, because isAfter
        // is strict.
        return Instant.now().isAfter(lastRefreshTime.plusMillis(schemaCacheRefreshRate));
    }

    /**
     * Not cached: each call makes two API requests, one to list the versions and one to fetch the
     * matching version.
     */
    public SchemaInfo getSchema(String schemaName, String versionName) throws SchemaNotFoundException,
            SchemaRegistryAuthException, SchemaRegistryApiException, SchemaRegistryServerErrorException,
            SchemaRegistryConnectionException {
        SchemaInfo schemaInfo = downloadSchema(schemaName, versionName);
        return schemaInfo;
    }

    private SchemaInfo downloadSchema(String schemaId, int versionId) throws SchemaNotFoundException,
            SchemaRegistryApiException, SchemaRegistryAuthException, SchemaRegistryServerErrorException,
            SchemaRegistryConnectionException {
        SchemaRegistryRestAPIClient.SchemaResponse schemaResponse = client.get(schemaId, Integer.toString(versionId));
        SchemaInfo schemaInfo = new SchemaInfo(schemaResponse);
        return schemaInfo;
    }

    private SchemaInfo downloadSchema(String schemaName, String versionName) throws SchemaNotFoundException,
            SchemaRegistryApiException, SchemaRegistryAuthException, SchemaRegistryServerErrorException,
            SchemaRegistryConnectionException {
        // The schema name is lowercased before the request, but version names below are compared
        // case-sensitively.
        SchemaRegistryRestAPIClient.SchemaInfoResponse schemaInfoResponse = client.get(schemaName.toLowerCase());
        List<SchemaRegistryRestAPIClient.VersionResponse> versions = schemaInfoResponse.versions;
        for (SchemaRegistryRestAPIClient.VersionResponse versionResponse: versions) {
            if (versionResponse.name.equals(versionName)) {
                SchemaInfo schemaInfo = downloadSchema(schemaInfoResponse.id,
                        Integer.parseInt(versionResponse.id));
                return schemaInfo;
            }
        }
        // Reached when no version name matches, including when the schema has no versions at all.
        throw new SchemaNotFoundException(schemaName, versionName);
    }

    private String cacheKey(String schemaId, int versionId) {
        return schemaId + ":" + versionId;
    }

    private ExecutorService getExecutorServiceAsDaemon() {
        // At most 10 refreshes run at once; further tasks wait in the pool's unbounded queue.
        // Daemon threads do not keep the JVM alive, and idle ones end after a minute, so a
        // registry that is no longer used leaves no threads behind.
        ThreadPoolExecutor es = (ThreadPoolExecutor) Executors.newFixedThreadPool(10, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                // Wrapping the default factory keeps its thread naming and priority and changes
                // only the daemon flag.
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
        return this.defaultSchema;
    }

    public Headers getOverrideHeaders() {
        return this.overrideHeaders;
    }

    /**
     * Pairs a schema with the time it was fetched. A refresh puts a new SchemaData instead of
     * changing an existing one, so a reader never sees a new schema with an old timestamp.
     */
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
