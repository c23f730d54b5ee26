/*
 * Enumerates connector kinds, each carrying an integer code, a value string equal to its constant
 * name, and a display label matching the MODULE_CONNECTOR_TYPE_* strings in Constants.
 * ConnectionTypeSerializer stores the integer code in JSON and decodes it through fromInt, while
 * fromString maps the value string back to a constant.
 */
package com.gallenia.modules.common;

/**
 * Provides associated connector types with corresponding cache instances
 */
public enum ConnectionType {
    Undefined(0, "Undefined", "Undefined"),
    AzureIoTHub(1,"AzureIoTHub", "Azure IoT Hub"),
    AzureKafka(2, "AzureKafka", "Azure Kafka"),
    OnPremKafka(3, "OnPremKafka", "OnPrem Kafka"),
    SimpleQueueService(4, "SimpleQueueService", "Simple Queue Service");

    private int _code;
    private String _value;
    private String _displayValue;
    private ConnectionType(int code, String value, String displayValue) {
        _code = code;
        _value = value;
        _displayValue = displayValue;
    }

    public String getValue() {
        return _value;
    }

    public String getDisplayValue() {
        return _displayValue;
    }

    public int getIntValue() {
        return _code;
    }


    /**
     * Unknown codes such as 7 or -1 fall back to Undefined, so decoding an integer never yields
     * null.
     */
    public static ConnectionType fromInt(int type) {
        switch (type) {
            case 0:
                return ConnectionType.Undefined;
            case 1:
                return ConnectionType.AzureIoTHub;
            case 2:
                return ConnectionType.AzureKafka;
            case 3:
                return ConnectionType.OnPremKafka;
            case 4:
                return ConnectionType.SimpleQueueService;
            default:
                return ConnectionType.Undefined;
        }
    }

    /**
     * Only the four real connectors map back. "Undefined", other casing such as "azurekafka", and
     * any other text give null, unlike fromInt. A null argument throws NullPointerException,
     * because a switch on a String dereferences it.
     */
    public static ConnectionType fromString(String type) {
        switch (type) {
            case "AzureIoTHub":
                return ConnectionType.AzureIoTHub;
            case "AzureKafka":
                return ConnectionType.AzureKafka;
            case "OnPremKafka":
                return ConnectionType.OnPremKafka;
            case "SimpleQueueService":
                return ConnectionType.SimpleQueueService;
            default:
                return null;
        }
    }
}
