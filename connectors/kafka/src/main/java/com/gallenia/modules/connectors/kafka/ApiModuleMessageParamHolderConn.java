package com.gallenia.modules.connectors.kafka;

import com.scaleout.client.caching.ParamHolder;
import com.gallenia.modules.common.ApiModuleMessage;
import com.gallenia.modules.common.Util;

/**
 * Class used for converting from wire bytes to api messages.
 */
public class ApiModuleMessageParamHolderConn implements ParamHolder<ApiModuleMessage> {
    @Override
    public ApiModuleMessage getParam(byte[] bytes) {
        // Decoding is left entirely to Util.fromApiModuleWire; this class only adapts it to the
        // ParamHolder interface.
        return Util.fromApiModuleWire(bytes);
    }
}
