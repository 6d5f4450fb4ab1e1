/*
 * Builds identifier strings from the current logging context, using ConnectorUtils to pull
 * positional fields out of it. The instance id is field 0. The transaction id joins field 0, field
 * 1 and two config values with underscores. Each missing context field falls back to a fixed
 * default string.
 */
package com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.utils;

import com.ibm.eventstreams.connect.connectivitypacksource.utils.ConnectorUtils;

import java.util.Map;

public final class ConnectHelper {

    private ConnectHelper() {
        throw new AssertionError("not instantiable");
    }

    public static String getInstanceId() {
        return getConnectorCRName(ConnectorUtils.getConnectorContextFromLoggingContext());
    }

    public static String getTransactionId(final Map<String, String> config) {
        final String connectorContext = ConnectorUtils.getConnectorContextFromLoggingContext();
        final String connectorCRName = getConnectorCRName(connectorContext);
        final String taskId = getTaskId(connectorContext);

        // For example, context fields "src" and "2" with object "orders" and event "CREATED" give
        // "src_2_orders_CREATED". String.join writes "null" for an absent config entry.
        return String.join("_", connectorCRName, taskId,
                config.get(Constants.OBJECT_CONFIG),
                config.get(Constants.EVENT_CONFIG));
    }

    private static String getConnectorCRName(final String connectorContext) {
        // Field 0 of the context, or "default-instance-id" when extraction yields an empty
        // Optional.
        return ConnectorUtils.extractFromContext(connectorContext, 0).orElse("default-instance-id");
    }

    private static String getTaskId(final String connectorContext) {
        // Field 1 of the context, or "default-transaction-id" when absent.
        return ConnectorUtils.extractFromContext(connectorContext, 1).orElse("default-transaction-id");
    }
}
