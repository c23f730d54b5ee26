/*
 * Holds a connector's id together with its numeric type and numeric state as one Serializable
 * value. The SerializedName annotations fix the JSON field names to id, connectorType and
 * connectorState, whatever the underscore-prefixed Java field names are.
 */
package com.gallenia.modules.common;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ConnectorStatus implements Serializable {
    @SerializedName("id")
    private String _id;
    @SerializedName("connectorType")
    private int _connectorType;
    @SerializedName("connectorState")
    private int _connectorState;

    public ConnectorStatus(String id, int type, int state){
        _id = id;
        _connectorType = type;
        _connectorState = state;
    }

    public int getState(){return this._connectorState;};

    public String getId(){
        return this._id;
    }

    public int getType(){
        return this._connectorType;
    }

    @Override
    public String toString() {
        // The type value is wrapped in quotes in the text and the state is not.
        return "ConnectorStatus{" +
                "_id='" + _id + '\'' +
                ", _connectorType='" + _connectorType + '\'' +
                ", _connectorState=" + _connectorState +
                '}';
    }
}
