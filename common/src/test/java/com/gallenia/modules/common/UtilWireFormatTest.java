/*
 * Tests that Util's wire formats read back what was written: the length-prefixed message list, the
 * API module message with key, payload and flags, and the conversion of the connection's local
 * address to bytes. The list test checks order and empty entries. The corrupt-header test checks
 * that damaged input is rejected with IllegalArgumentException. The address test needs a grid
 * reachable through the development connection string.
 */
package com.gallenia.modules.common;

import com.scaleout.client.GridConnection;
import com.scaleout.client.util.NetUtils;
import org.junit.jupiter.api.Test;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class UtilWireFormatTest {

    @Test
    void messageListIsReadBackInOrder() {
        // The middle entry is empty, so a zero-length message must survive between two non-empty
        // ones without shifting them.
        byte[] blob = Util.createDigitalTwinMsgModuleList(Arrays.asList(
                "first".getBytes(StandardCharsets.UTF_8), new byte[0], "third".getBytes(StandardCharsets.UTF_8)));

        List<byte[]> messages = Util.retrieveDigitalTwinMsgModuleList(blob);

        assertEquals(3, messages.size());
        assertEquals("first", new String(messages.get(0), StandardCharsets.UTF_8));
        assertEquals(0, messages.get(1).length);
        assertEquals("third", new String(messages.get(2), StandardCharsets.UTF_8));
    }

    @Test
    void messageListRejectsCorruptHeaders() {
        byte[] blob = Util.createDigitalTwinMsgModuleList(List.of(new byte[]{1, 2, 3}));

        byte[] badCode = blob.clone();
        // XOR with 0x7F changes the low seven bits of the first byte, so that byte can never keep
        // its original value.
        badCode[0] ^= 0x7F;
        assertThrows(IllegalArgumentException.class, () -> Util.retrieveDigitalTwinMsgModuleList(badCode));

        byte[] badVersion = blob.clone();
        badVersion[2] = 9;
        assertThrows(IllegalArgumentException.class, () -> Util.retrieveDigitalTwinMsgModuleList(badVersion));

        // Dropping just the last byte must fail rather than return a shortened message.
        byte[] truncated = Arrays.copyOf(blob, blob.length - 1);
        assertThrows(IllegalArgumentException.class, () -> Util.retrieveDigitalTwinMsgModuleList(truncated));
    }

    @Test
    void localAddressBytesAreInNativeOrder() throws Exception {
        GridConnection connection = GridConnection.connect(Constants.DEVELOPMENT_CONNECTION_STRING);
        int address = NetUtils.iPAddressToUInt(InetAddress.getByName(Util.getLocalAddressAsString(connection)));
        // Expected bytes are the address as NetUtils' unsigned int, written in the platform's byte
        // order. On a little-endian machine the lowest byte comes first.
        assertArrayEquals(ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putInt(address).array(), Util.getLocalAddressAsBytes(connection));
    }

    @Test
    void apiWireKeepsKeyPayloadAndFlags() {
        ApiModuleMessage message = Util.fromApiModuleWire(Util.toApiModuleWire("twin-7", new byte[]{4, 5}, (byte) 3));

        assertEquals("twin-7", message.getKey());
        assertArrayEquals(new byte[]{4, 5}, message.getPayload());
        assertEquals(3, message.getFlags());
    }

    @Test
    void apiWireTellsNullPayloadFromEmpty() {
        // A null payload must come back as null, while an empty array comes back as an empty
        // array.
        assertNull(Util.fromApiModuleWire(Util.toApiModuleWire("k", null, (byte) 0)).getPayload());
        assertEquals(0, Util.fromApiModuleWire(Util.toApiModuleWire("k", new byte[0], (byte) 0)).getPayload().length);
    }
}
