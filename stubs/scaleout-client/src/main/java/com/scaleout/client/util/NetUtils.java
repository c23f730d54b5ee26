// Stand-in for the grid client library, which cannot be had here: an in-process grid for this JVM.
package com.scaleout.client.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class NetUtils {

    private NetUtils() {
    }

    /**
     * The addresses of this machine's network interfaces.
     */
    public static Set<InetAddress> getLocalInterfaces() {
        Set<InetAddress> addresses = new LinkedHashSet<>();
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces()))
                addresses.addAll(Collections.list(networkInterface.getInetAddresses()));
        } catch (SocketException e) {
            throw new IllegalStateException("Cannot list this machine's network interfaces.", e);
        }
        return addresses;
    }

    /**
     * Packs an IPv4 address into an int, first octet in the high byte.
     */
    public static int iPAddressToUInt(InetAddress address) {
        if (!(address instanceof Inet4Address))
            throw new IllegalArgumentException("Not an IPv4 address: " + address);
        byte[] octets = address.getAddress();
        return (octets[0] & 0xFF) << 24 | (octets[1] & 0xFF) << 16 | (octets[2] & 0xFF) << 8 | (octets[3] & 0xFF);
    }
}
