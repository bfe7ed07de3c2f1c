/*
 * Holds the server base address and the endpoint paths that PinchApi's POST annotations name, each
 * path starting with a slash, plus the pieces the base address is made of.
 */
package com.selsaren.library.api;

public final class ApiSettings {
    /**
     * Equals SCHEME, HOSTNAME and API_PREFIX joined in that order, so a change of host or prefix
     * must be made in both places.
     */
    public static final String SERVER = "https://api.beaconvendor.example/api/";
    public static final String GET_DEVICE_ID = "/getDeviceID";
    public static final String REGISTER_DEVICE = "/registerDevice";
    public static final String GCM_UPDATE_TOKEN = "/updatePushNotificationToken";
    public static final String REGISTER_USER_DATA = "/registerUserData";
    public static final String CLEAR_CLOUD_USER_DATA = "/clearPrivateData";
    public static final String REGISTER_BEACONS = "/registerBeacons";
    public static final String REGISTER_EVENT = "/registerEvent";
    public static final String REGISTER_EVENT_ERROR = "/registerError";
    public static final String SEND_USER_NAME = "/sendUserName";
    public static final String SEND_USER_DATA = "/sendUserData";
    public static final String REGISTER_BEACON_REGION = "/registerBeaconRegion";
    public static final String REGISTER_LOCATION_PROMPT = "/registerLocationPrompt";
    public static final String REGISTER_LOC_AUTH_STATUS = "/registerLocationAuthorizationStatus";
    public static final String REGISTER_CAMPAIGN_STATUS = "/registerCampaignStatus";

    public static final String HOSTNAME = "api.beaconvendor.example";
    public static final String FORWARD_STUB = "/";
    public static final String SCHEME = "https://";
    public static final String API_PREFIX = "/api/";
}
