package com.gallenia.modules.common;

import java.nio.charset.StandardCharsets;

/**
* Formats an instance id and a UTF-8 payload (already in JSON form) into a JSON message.
   **/
   public class OutboundRestApiMessage {
   private String instanceId;
   private String payload;

   public OutboundRestApiMessage(String id, byte[] utf8message) {
   instanceId = id;
   payload = new String(utf8message, StandardCharsets.UTF_8);
   }

   public String toJson() {
   // The instance id is placed inside a JSON string, so quotes and backslashes are escaped.
   String safeId = instanceId == null ? null : instanceId.replace("\\", "\\\\").replace("\"", "\\\"");
   // The payload is inserted raw and must already be valid JSON. For example, id a"b is written as
   // a\"b, and a null id becomes the text "null" inside quotes.
   return String.format("{\"instanceId\":\"%s\",\"payload\":%s}", safeId, payload);
   }
   }
