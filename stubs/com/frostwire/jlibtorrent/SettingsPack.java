// Stand-in for jlibtorrent written for this project (see SessionManager for why and how it works).
package com.frostwire.jlibtorrent;

/** Only the download rate limit has an effect here; the other settings are accepted and unused. */
public class SettingsPack {

    private int downloadRateLimit;

    /** Bytes per second; 0 or less means unlimited. */
    public SettingsPack downloadRateLimit(int bytesPerSecond) {
        downloadRateLimit = bytesPerSecond;
        return this;
    }

    public int downloadRateLimit() { return downloadRateLimit; }
    public SettingsPack uploadRateLimit(int bytesPerSecond) { return this; }
    public SettingsPack connectionsLimit(int limit) { return this; }
    public SettingsPack listenInterfaces(String interfaces) { return this; }
}
