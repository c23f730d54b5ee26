/*
 * Gathers the message codes, flag bytes, cache namespace names and format strings shared across
 * modules, plus static helpers that fill those formats. Connector names come from a friendly name,
 * trimmed with its spaces removed, joined with the ConnectionType constant name rather than its
 * display label. REST_API_SOURCE is the only value computed at class load: the REST namespace name
 * is mapped through AppNameFactory.
 */
package com.gallenia.modules.common;

import com.scaleout.client.caching.util.AppNameFactory;

public class Constants {
    /**
     * Hex int literals need the (short) cast. Every code here is below 0x7FFF, so the cast keeps
     * each value positive and unchanged.
     */
    public static final short MSG_MODULE_MESSAGE_LIST_CODE = (short) 0X13AF;
    public static final short MSG_MODULE_MESSAGE_LIST_ITEM_CODE = (short) 0X5EA1;
    public static final byte MSG_MODULE_MESSAGE_LIST_VERSION_ONE = 0X01;
    public static final byte MSG_MODULE_MESSAGE_LIST_FLAGS_DEFAULT = 0X00;
    public static final short MSG_MODULE_MESSAGE_LIST_TYPE_MESSAGE = (short) 0X0001;

    public static final short API_MODULE_MESSAGE_REQUEST_CODE = (short) 0X1B22;
    public static final byte API_MODULE_MESSAGE_REQUEST_VERSION_ONE = 0X01;
    public static final byte API_MODULE_MESSAGE_REQUEST_VERSION_TWO = 0X02;
    public static final byte API_MODULE_MESSAGE_REQUEST_FLAGS_DEFAULT = 0X00;
    public static final byte API_MODULE_MESSAGE_REQUEST_FLAGS_LOCK = 0X01;

    public static final short API_MODULE_MESSAGE_RESPONSE_CODE = (short) 0X1975;
    public static final byte API_MODULE_MESSAGE_RESPONSE_VERSION_ONE = 0X01;
    public static final byte API_MODULE_MESSAGE_RESPONSE_VERSION_TWO = 0X02;
    public static final byte API_MODULE_MESSAGE_RESPONSE_FLAGS_DEFAULT = 0X00;

    /**
     * Result codes are distinct bytes: 0 marks success and 1 to 5 each name one kind of failure.
     */
    public static final byte API_MODULE_MESSAGE_RESPONSE_RESULT_SUCCESS = 0;
    public static final byte API_MODULE_MESSAGE_RESPONSE_RESULT_EXCEPTION = 1;
    public static final byte API_MODULE_MESSAGE_RESPONSE_RESULT_OPNOTFOUND = 2;
    public static final byte API_MODULE_MESSAGE_RESPONSE_RESULT_CREATE_FAILED = 3;
    public static final byte API_MODULE_MESSAGE_RESPONSE_RESULT_OBJNOTFOUND = 4;
    public static final byte API_MODULE_MESSAGE_RESPONSE_RESULT_OBJEXISTS = 5;

    public static final String TIMER_BASE_NAMESPACE = "__scaleout_timer";
    public static final int MAX_TIMER_COUNT = 5;

    public static final String GLOBAL_SHARED_DATA_NAMESPACE = "__scaleout_shared_data";
    public static final String MODEL_SHARED_DATA_NAMESPACE = "__scaleout_%s_shared_data";

    public static final int TWIN_API_CLIENT_APPID = -1114130;
    public static final int NO_LISTENER_APPID = 0;

    /**
     * These bytes equal the BackingStorePolicy flags 0x00, 0x01 and 0x02, so they can be passed to
     * BackingStorePolicy.fromFlags or hasFlag directly.
     */
    public static final byte NONE = 0x00;
    public static final byte READ_THROUGH = 0x01;
    public static final byte WRITE_BEHIND = 0x02;

    public static final String EVENT_INFO_VERB_CREATE = "create";
    public static final String EVENT_INFO_VERB_REMOVE = "remove";
    public static final String EVENT_INFO_VERB_KAFKA = "sendToKafka";

    public static final String MODULE_REST_API_NS = "__scaleout_RESTConnector";

    public static final String MODULE_LOGGING_NS = "__scaleout_logging";
    public static final String MODULE_WIDGET_NS = "__scaleout_widget_models";
    public static final String MODULE_CONFIG_NS = "__soss_module_configs";
    public static final String MODULE_HOST_STATS_FORMAT = "__scaleout_module_hoststats_%s";
    public static final String MODULE_CSV_SCHEMA_NS = "__scaleout_csv_info";

    public static final String MESSAGERECORDING_CONNECTOR_KEY = "MessageRecordingConnector";
    public static final String MODULE_PERSISTENCE_PROVIDER_DIRECTORIES_NS = "__provider_directories";
    public static final String MODULE_PERSISTENCE_PROVIDER_DEFINITIONS_NS = "__persistence_provider_definitions";
    public static final String MODULE_PERSISTENCE_PROVIDER_DIRECTORY_KEY = "persistence provider directory";

    public static final String MODULE_ALERT_PROVIDER_DEFINITIONS_NS = "__alert_provider_definitions";
    public static final String MODULE_ALERT_PROVIDER_DIRECTORY_KEY = "alert provider directory";

    public static final int MAX_OUTBOUND_MSG_QUEUE_LENGTH = 100_000;


    /**
     * This is a method call, not a compile-time constant. It runs once during class initialization
     * and is not inlined into the classes that read it.
     */
    public static final int REST_API_SOURCE = AppNameFactory.gridNameToId(MODULE_REST_API_NS);

    public static final String DEVELOPMENT_CONNECTION_STRING = "bootstrapgateways=localhost;maxPoolSize=4;usesecure=false;ignorekeyappid=true";
    public static final String MODULE_CONNECTOR_METADATA_NS = "__Connector_Metadata";
    public static final String MODULE_CONNECTOR_TYPE_AZURE_IOT_HUB = "Azure IoT Hub";
    public static final String MODULE_CONNECTOR_TYPE_AZURE_KAFKA = "Azure Kafka";
    public static final String MODULE_CONNECTOR_TYPE_ONPREM_KAFKA = "OnPrem Kafka";
    public static final String MODULE_CONNECTOR_TYPE_SQS = "Simple Queue Service";
    /**
     * Both connector formats take the friendly name first, then the type name.
     */
    public static final String MODULE_CONNECTOR_GRID_FORMAT = "__%s_%sConnector_IG";
    public static final String MODULE_CONNECTOR_APPNAME_FORMAT = "__%s_%sConnector";
    public static final String MODULE_CONNECTOR_KEY_FORMAT = "%sConnector";
    public static final String MODULE_CONNECTOR_STATS_NS = "__scaleout_connection_statistics";
    public static final String MODULE_CONNECTOR_HOST_STATS_FORMAT = "__scaleout_connection_hoststats_%s";

    public static final String ENABLE_INVOKE_ONCE = "Enable connector";
    public static final String CONNECTOR_INIT_INVOKE_ONCE = "Init connector";
    public static final String AZURE_DT_COMPONENT_NAME = "scaleout_rtdt";

    /**
     * Trims the name and removes only space characters, so " My Hub " with AzureKafka gives
     * "__MyHub_AzureKafkaConnector_IG". A null friendlyName throws at trim.
     */
    public static String getConnectorGridName(String friendlyName, ConnectionType type) {
        friendlyName = friendlyName.trim();
        friendlyName = friendlyName.replace(" ","");
        return String.format(MODULE_CONNECTOR_GRID_FORMAT, friendlyName, type.name());
    }

    /**
     * Applies the same cleanup, so " My Hub " with AzureKafka gives "__MyHub_AzureKafkaConnector",
     * the grid name without the "_IG" suffix.
     */
    public static String getConnectorGridAppName(String friendlyName, ConnectionType type) {
        friendlyName = friendlyName.trim();
        friendlyName = friendlyName.replace(" ","");
        return String.format(MODULE_CONNECTOR_APPNAME_FORMAT, friendlyName, type.name());
    }

    /**
     * Applies the same cleanup, so "My Hub" gives "__MyHub_MessageRecordingConnector".
     */
    public static String getMessageRecordingAppName(String friendlyName) {
        friendlyName = friendlyName.trim();
        friendlyName = friendlyName.replace(" ","");
        return String.format("__%s_%s", friendlyName, MESSAGERECORDING_CONNECTOR_KEY);
    }

    /**
     * Fills MODULE_CONNECTOR_KEY_FORMAT with the type name, e.g. "AzureKafkaConnector".
     */
    public static String getConnectorMetadataKey(ConnectionType type){
        return String.format(MODULE_CONNECTOR_KEY_FORMAT, type.name());
    }

    /**
     * Unlike the connector name helpers, this keeps spaces: "My Hub" gives
     * "__scaleout_connection_hoststats_My Hub".
     */
    public static String getConnectorHostStatsNamespace(String friendlyName) {
        return String.format(Constants.MODULE_CONNECTOR_HOST_STATS_FORMAT, friendlyName);
    }


    /**
     * "Rules" gives "__scaleout_module_hoststats_Rules".
     */
    public static String getModuleHostStatsNamespace(String moduleName) {
        return String.format(Constants.MODULE_HOST_STATS_FORMAT, moduleName);
    }

    /**
     * Fills MODEL_SHARED_DATA_NAMESPACE, so "Pump" gives "__scaleout_Pump_shared_data". It stays
     * distinct from the global namespace.
     */
    public static String getSharedDataNamespace(String modelName) {
        return String.format(MODEL_SHARED_DATA_NAMESPACE, modelName);
    }

    /**
     * ("Pump", 2) gives "__scaleout_timer_Pump_2". The timer id is formatted as its decimal text.
     */
    public static String getTimerNamespace(String modelName, int timerId) {
        return String.format("%s_%s_%s", TIMER_BASE_NAMESPACE, modelName, timerId);
    }

    /**
     * "Pump" gives "__scaleout_timer_Pump_metadata", which shares the timer prefix but ends in
     * "metadata" instead of an id.
     */
    public static String getTimerMetadataNamespace(String modelName) {
        return String.format("%s_%s_metadata", TIMER_BASE_NAMESPACE, modelName);
    }


    //Simulation delays will pause until the delay timestamp is reached.
    public static final long SIMULATION_MAX_DELAY = 253402300799999L;
    //indicates that the simulation has been requested
    public static final String SIMULATION_MERGE_NAMESPACE = "__scaleout_simulation_merge";
    public static final String SIMULATION_MERGE_KEY = "DT_simulation";

    //bit fields
    public static final int SIMULATION_STARTING_BIT = 0;
    /**
     * Together with the starting bit, these values are consecutive bit positions from 0 to 3, not
     * masks. A mask of 0 could mark nothing, so a mask is formed as 1 << position.
     */
    public static final int SIMULATION_STOPPING_BIT = 1;
    public static final int SIMULATION_SUPPRESS_BIT = 2;
    public static final int SIMULATION_REPEATSTEP_BIT = 3;
}
