/*
 * Carries a device's location, Bluetooth and notification switches, battery readings, an
 * authorization status and a push token, all set once through the constructor. Gson writes each
 * field under the capitalized key named in its SerializedName annotation.
 */
package com.selsaren.library.model.pinch.beacon;

import com.google.gson.annotations.SerializedName;

public class BeaconDeviceData {

    @SerializedName("Latitude")
    private double latitude;

    @SerializedName("Longitude")
    private double longitude;

    /**
     * Boxed Boolean, but the constructor takes primitive booleans, so an instance built here never
     * holds null in these two flags.
     */
    @SerializedName("BluetoothEnabled")
    private Boolean bluetoothEnabled;

    @SerializedName("NotificationsEnabled")
    private Boolean notificationsEnabled;

    @SerializedName("BatteryState")
    private int batteryState;

    @SerializedName("BatteryLevel")
    private long batteryLevel;

    @SerializedName("AuthorizationStatus")
    private int authorizationStatus;

    @SerializedName("PushToken")
    private String pushToken;



    public BeaconDeviceData(double latitude, double longitude, boolean bluetoothEnabled,
                            boolean notificationsEnabled, int batteryState, long batteryLevel,
                            int authorizationStatus, String pushToken) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.bluetoothEnabled = bluetoothEnabled;
        this.notificationsEnabled = notificationsEnabled;
        this.batteryState = batteryState;
        this.batteryLevel = batteryLevel;
        this.authorizationStatus = authorizationStatus;
        this.pushToken = pushToken;
    }
}
