package com.mivevex.shared.network;

/**
 * Network settings shared by every request: the debug delay added before each call.
 */
public class NetworkManager {
    private static final NetworkManager INSTANCE = new NetworkManager();

    private volatile long httpDelay;

    public static NetworkManager getInstance() {
        return INSTANCE;
    }

    /**
     * Milliseconds each request waits before it is sent; 0 or less sends at once.
     */
    public void setHttpDelay(long httpDelay) {
        this.httpDelay = httpDelay;
    }

    public long getHttpDelay() {
        return httpDelay;
    }
}
