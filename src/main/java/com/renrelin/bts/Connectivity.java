/*
 * Checks only whether some interface is up and not loopback; it does not test whether any host can
 * actually be reached.
 */
package com.renrelin.bts;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public final class Connectivity {
    private Connectivity() {
    }

    /** True when an up, non-loopback network interface exists. */
    public static boolean isOnline() {
        try {
            Enumeration<NetworkInterface> all = NetworkInterface.getNetworkInterfaces();
            // The null check matters because getNetworkInterfaces can return null when the device
            // has no interfaces.
            while (all != null && all.hasMoreElements()) {
                NetworkInterface ni = all.nextElement();
                if (ni.isUp() && !ni.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // No interfaces readable: offline.
        }
        return false;
    }
}
