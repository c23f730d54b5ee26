/*
 * Holds a connector's id, type code and state code as plain fields. Gson writes them under the
 * keys id, connectorType and connectorState given by the SerializedName annotations, not under the
 * underscored field names. Type and state stay raw ints, with no link to ConnectionType here.
 */
package com.gallenia.modules.common;

import com.google.gson.annotations.SerializedName;

public class ConnectorStatus {
    @SerializedName("id")
    private String _id;
    @SerializedName("connectorType")
    private int _connectorType;
    @SerializedName("connectorState")
    private int _connectorState;

    public ConnectorStatus(String name, int type, int status) {
        _id = name;
        _connectorType = type;
        _connectorState = status;
    }

    public int getState() {return  _connectorState; }

    public String getId() { return  _id; }

    public int getType() { return _connectorType; }

    @Override
    public String toString() {
        return "ConnectorStatus{" +
                "_id='" + _id + '\'' +
                ", _connectorType='" + _connectorType + '\'' +
                ", _connectorState=" + _connectorState +
                '}';
    }
}
