/*
 * Shared constants for the module messaging layer: wire codes and flags for message lists and API
 * requests and responses, persistence modes, cache namespaces and key formats, and the outbound
 * queue limit. It also builds namespace and key names for modules and connectors.
 * OutboundMessagingMultiplexer reads MAX_OUTBOUND_MSG_QUEUE_LENGTH, REST_API_SOURCE and the
 * logging and REST namespaces from here.
 */
package com.gallenia.modules.common;

import com.scaleout.client.caching.util.AppNameFactory;

public class Constants {
    // System Message Queue Constants
    public static final short MSG_MODULE_MESSAGE_LIST_CODE = 0x13af;
    /**
     * The list code, item code, version, flags and type below travel together in the system
     * message list format.
     */
    public static final short MSG_MODULE_MESSAGE_LIST_ITEM_CODE = 0x5ea1;
    public static final byte MSG_MODULE_MESSAGE_LIST_VERSION_ONE = 0x1;
    public static final byte MSG_MODULE_MESSAGE_LIST_FLAGS_DEFAULT = 0x0;
    public static final short MSG_MODULE_MESSAGE_LIST_TYPE_MESSAGE = 0x1;

    // Api Message Queue
    public static final short API_MODULE_MESSAGE_REQUEST_CODE = 0x1b22;
    public static final byte API_MODULE_MESSAGE_REQUEST_VERSION_ONE = 0x1;
    public static final byte API_MODULE_MESSAGE_REQUEST_FLAGS_DEFAULT = 0x0;
    /**
     * This flag sits beside FLAGS_DEFAULT as a second request flag value.
     */
    public static final byte API_MODULE_MESSAGE_REQUEST_FLAGS_LOCK = 0x1;
    public static final short API_MODULE_MESSAGE_RESPONSE_CODE = 0x1975;
    public static final byte API_MODULE_MESSAGE_RESPONSE_VERSION_ONE = 0x1;
    public static final byte API_MODULE_MESSAGE_RESPONSE_VERSION_TWO = 0x2;
    public static final byte API_MODULE_MESSAGE_RESPONSE_FLAGS_DEFAULT = 0x0;
    /**
     * These are the result codes a response carries; only one applies per response.
     */
    public static final byte API_MODULE_MESSAGE_RESPONSE_RESULT_SUCCESS = 0x0;
    public static final byte API_MODULE_MESSAGE_RESPONSE_RESULT_EXCEPTION = 0x1;
    public static final byte API_MODULE_MESSAGE_RESPONSE_RESULT_OPNOTFOUND = 0x2;
    public static final byte API_MODULE_MESSAGE_RESPONSE_RESULT_CREATE_FAILED = 0x3;
    public static final byte API_MODULE_MESSAGE_RESPONSE_RESULT_OBJNOTFOUND = 0x4;

    // module persistence constants
    public static final byte NONE = 0x0;
    /**
     * These are alternative persistence modes, compared as byte values.
     */
    public static final byte READ_THROUGH = 0x1;
    public static final byte WRITE_BEHIND = 0x2;

    // Rest IG
    public static final String MODULE_REST_API_NS = "__scaleout_RESTConnector";

    // logging
    public static final String MODULE_LOGGING_NS = "__scaleout_logging";

    // widget
    public static final String MODULE_WIDGET_NS = "__scaleout_widget_models";

    public static final String MODULE_CONFIG_NS = "__soss_module_configs";
    /**
     * The %s is the module name, so "orders" gives "__scaleout_module_hoststats_orders".
     */
    public static final String MODULE_HOST_STATS_FORMAT = "__scaleout_module_hoststats_%s";

    public static String getModuleHostStatsNamespace(String moduleName) {
        return String.format(MODULE_HOST_STATS_FORMAT, moduleName);
    }

    // provider namespaces / keys
    public static final String MODULE_PERSISTENCE_PROVIDER_DIRECTORIES_NS = "__provider_directories";
    public static final String MODULE_PERSISTENCE_PROVIDER_DEFINITIONS_NS = "__persistence_provider_definitions";
    public static final String MODULE_PERSISTENCE_PROVIDER_DIRECTORY_KEY = "persistence provider directory";

    /**
     * Outbound work is refused only when the pending count is strictly greater than this value, so
     * exactly 100000 pending items is still accepted.
     */
    public static final int MAX_OUTBOUND_MSG_QUEUE_LENGTH = 100_000;

    /**
     * This is computed once, when the class is initialized, from the REST namespace. send compares
     * a target module's app id against it to choose the REST cache path over an event post.
     */
    public static final int REST_API_SOURCE = AppNameFactory.gridNameToId(MODULE_REST_API_NS);

    // dev connection string
    public static final String DEVELOPMENT_CONNECTION_STRING = "bootstrapgateways=localhost;maxPoolSize=4;usesecure=false;ignorekeyappid=true";

    public static final String MODULE_CONNECTOR_METADATA_NS = "__Connector_Metadata";
    public static final String MODULE_CONNECTOR_TYPE_AZURE_IOT_HUB = "Azure IoT Hub";
    public static final String MODULE_CONNECTOR_TYPE_AZURE_KAFKA = "Azure Kafka";
    public static final String MODULE_CONNECTOR_TYPE_ONPREM_KAFKA = "OnPrem Kafka";
    public static final String MODULE_CONNECTOR_TYPE_SQS = "Simple Queue Service";
    /**
     * The first %s is the connector name with its spaces removed and the second is the connection
     * type's enum name.
     */
    public static final String MODULE_CONNECTOR_GRID_FORMAT = "__%s_%sConnector_IG";
    public static final String MODULE_CONNECTOR_KEY_FORMAT = "__%sConnector";
    public static final String MODULE_CONNECTOR_STATS_NS = "__scaleout_connection_statistics";
    public static final String MODULE_CONNECTOR_HOST_STATS_FORMAT = "__scaleout_connection_hoststats_%s";
    public static final String ENABLE_INVOKE_ONCE = "Enable connector";
    /**
     * These two names label one-time invocations: enabling a connector and initializing it.
     */
    public static final String CONNECTOR_INIT_INVOKE_ONCE = "Init connector";

    /**
     * Trimming and then replacing only the ' ' character means tabs inside the name stay. A type
     * whose name() is T turns " My Hub " into "__MyHub_TConnector_IG". A null connectorName throws
     * NullPointerException.
     */
    public static String getConnectorGridName(String connectorName, ConnectionType connectorType) {
        connectorName = connectorName.trim();
        connectorName = connectorName.replace(" ", "");
        return String.format(Constants.MODULE_CONNECTOR_GRID_FORMAT, connectorName, connectorType.name());
    }

    /**
     * For a type whose name() is T this returns "__TConnector", with no connector name in it.
     */
    public static String getConnectorMetadataKey(ConnectionType connectorType) {
        return String.format(Constants.MODULE_CONNECTOR_KEY_FORMAT, connectorType.name());
    }

    /**
     * Works like getModuleHostStatsNamespace, but for the connection statistics namespace, so "c1"
     * gives "__scaleout_connection_hoststats_c1".
     */
    public static String getConnectorHostStatsNamespace(String connectionName) {
        return String.format(MODULE_CONNECTOR_HOST_STATS_FORMAT, connectionName);
    }


}
