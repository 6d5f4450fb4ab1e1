package com.ibm.eventstreams.connect.connectivitypacksource.utils;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import org.slf4j.MDC;

public class ConnectorUtils {

    /**
     * The object source property
     */
    public static final String OBJECT = "object";

    /**
     * The event type source property
     */
    public static final String EVENTTYPE = "eventType";

    /**
     * The MDC key under which the Connect worker puts the connector context, e.g.
     * "[salesforce-source|task-0] "
     */
    public static final String CONNECTOR_CONTEXT = "connector.context";

    /**
     * Builds a map of the object and event type source properties
     */
    public static Map<String, String> getObjectEventTypeMap(String object, String eventType) {
        // Map.of rejects nulls, so a null object or event type throws NullPointerException. The
        // returned map is immutable, with its keys in sorted order: Connect finds a stored offset
        // by the serialized bytes of its partition, and Map.of's order changes from one JVM to the
        // next.
        return Collections.unmodifiableMap(new TreeMap<>(Map.of(
            ConnectorUtils.OBJECT, object,
            ConnectorUtils.EVENTTYPE, eventType
        )));
    }

    /**
     * The connector context of the calling thread, or null outside a connector's thread
     */
    public static String getConnectorContextFromLoggingContext() {
        return MDC.get(CONNECTOR_CONTEXT);
    }

    /**
     * The index-th part of a context such as "[salesforce-source|task-0] ", split at '|' and
     * trimmed: index 0 gives "salesforce-source", index 1 "task-0". Empty when there is none.
     */
    public static Optional<String> extractFromContext(String context, int index) {
        if (context == null) {
            return Optional.empty();
        }
        int start = context.indexOf('[');
        int end = context.indexOf(']', start + 1);
        if (start < 0 || end < 0) {
            return Optional.empty();
        }
        String[] parts = context.substring(start + 1, end).split("\\|");
        if (index < 0 || index >= parts.length || parts[index].trim().isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(parts[index].trim());
    }
}
