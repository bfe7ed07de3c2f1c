package com.selsaren.library.data;

/**
 * A beacon seen while ranging, with the time it was first seen.
 */
public class PinchBeacon {

    private final String id;
    private final String uuid;
    private final int major;
    private final int minor;
    private final long lastSeen = System.currentTimeMillis();

    public PinchBeacon(String id, String uuid, int major, int minor) {
        this.id = id;
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
    }

    public long getLastSeen() {
        return lastSeen;
    }
}
