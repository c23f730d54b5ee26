/*
 * Handles posted grid events by parsing each payload's event info from JSON into a
 * MessageModuleEventInfo, using one Gson instance that the constructor creates along with an
 * outbound multiplexer for the same grid connection.
 */
package com.gallenia.modules.connectors.sqs;

import com.google.gson.Gson;
import com.scaleout.client.caching.EventPayload;
import com.scaleout.client.caching.GridConnectionImpl;
import com.scaleout.client.caching.PostedEventHandler;
import com.gallenia.modules.common.MessageModuleEventInfo;
import com.gallenia.modules.common.OutboundMessagingMultiplexer;

import java.io.Serializable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ProducerObserver implements PostedEventHandler<String>, Serializable {

    Logger _log = LogManager.getLogger(ProducerObserver.class);
    Gson _gson;
    String _connectorName;
    
    GridConnectionImpl _connection;
    OutboundMessagingMultiplexer _multiplexer;

    /**
     * The multiplexer and Gson are both built here, so an observer is ready to handle events once
     * constructed; the connector name is only stored.
     */
    public ProducerObserver(GridConnectionImpl connection, String connectorName) {
        this._connection = connection;
        this._connectorName = connectorName;

        // Setup an internal GSON so that we can marshal our objects:
        this._multiplexer = new OutboundMessagingMultiplexer(_connection);
        this._gson = new Gson();
    }

    @Override
    public void onMessage(String subscriptionKey, EventPayload payload) {
        // The event info is parsed but not acted on yet.
        MessageModuleEventInfo eventInfo = _gson.fromJson(payload.getEventInfo(), MessageModuleEventInfo.class);
    }
}
