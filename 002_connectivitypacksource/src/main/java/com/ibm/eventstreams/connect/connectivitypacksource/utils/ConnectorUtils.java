package com.ibm.eventstreams.connect.connectivitypacksource.utils;

import java.util.Map;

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
     * Builds a map of the object and event type source properties
     */
    public static Map<String, String> getObjectEventTypeMap(String object, String eventType) {
        // Map.of rejects nulls, so a null object or event type throws NullPointerException. The
        // returned map is immutable.
        return Map.of(
            ConnectorUtils.OBJECT, object,
            ConnectorUtils.EVENTTYPE, eventType
        );
    }
}
