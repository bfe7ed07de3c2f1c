/*
 * Request body that joins a UUID, a nested BeaconDeviceData object and two strings. Chained
 * setters each assign one field and return the same instance, so they can be called in any order
 * before Gson writes the device data as a nested JSON object.
 */
package com.selsaren.library.model.pinch.beacon;

import com.google.gson.annotations.SerializedName;

public class RegisterBeacon {

    /**
     * SerializedName needs compile-time constants, so these JSON key names must stay static final.
     */
    private static final String UUID = "UUID";

    private static final String DEVICE_DATA = "DeviceData";

    private static final String OPEN_ID = "OpenID";

    private static final String BEACON_DATA = "BeaconData";

    @SerializedName(UUID)
    private String uuid;

    @SerializedName(DEVICE_DATA)
    private BeaconDeviceData deviceData;

    /**
     * Kept as idfa in Java but serialized under the OpenID key.
     */
    @SerializedName(OPEN_ID)
    private String idfa;

    @SerializedName(BEACON_DATA)
    private String beaconData;


    public RegisterBeacon uuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    public RegisterBeacon deviceData(BeaconDeviceData deviceData) {
        this.deviceData = deviceData;
        return this;
    }

    public RegisterBeacon idfa(String idfa) {
        this.idfa = idfa;
        return this;
    }

    public RegisterBeacon beaconData(String beaconData) {
        this.beaconData = beaconData;
        return this;
    }
}
