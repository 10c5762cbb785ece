/*
 * Scans the device's network interfaces for an IPv4 address that is not loopback and returns it as
 * text, or null when there is none or listing fails.
 */
package com.ixlevan.uniplugin.httpserver.utils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class NetUtils {
    /** This device's own IPv4 address (not the loopback one), or null. */
    public static String getIP() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    // Returns on the first match, so with several interfaces up their enumeration
                    // order decides; IPv6 addresses are passed over.
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException ex) {
        }
        return null;
    }
}
