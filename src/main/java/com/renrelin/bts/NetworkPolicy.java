package com.renrelin.bts;

/** Whether the app may use the network now: whenever it is online. */
public final class NetworkPolicy {
    private NetworkPolicy() {
    }

    public static boolean isAllowed() {
        return Connectivity.isOnline();
    }
}
