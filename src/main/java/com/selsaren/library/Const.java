/*
 * Shared constants for the library: the beacon UUIDs and parser layouts used by BeaconDetector,
 * the default scan pauses, campaign view-type and status codes, and the keys under which settings
 * are read.
 */
package com.selsaren.library;

import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;

/**
 * General Application Constants
 *
 */
public class Const {

    /**
     * A 34-character UUID prefix. BeaconDetector appends two digits to it to form each of its 16
     * region UUIDs and region ids.
     */
    public static final String BEACON_BASE_ID =  "55FF336E-DF4B-46C5-A49D-7403A537A1".toLowerCase();
    public static final String BEACON_ESTIMOTE_UUID =  "8492e75f-4fd6-469d-b132-043fe94921d8";

    public static final String PINCH_USER_DATA_KEY = "pinchUserData";
    public static final String PINCH_USER_NAME_KEY = "pinchUserName";

    public static final String PLATFORM = "android";
    public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
    public static final String EVENT_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    public static final String EVENT_ENTERED_REGION = "EnteredRegion";
    public static final String EVENT_LEFT_REGION = "LeftRegion";
    public static final String NOTIFICATION_TITLE = "Pinch";
    public static final Integer NOTIFICATION_ID = 91;
    public static final String AES_INITIAL_VECTOR = "s7Umgql0NaeUQn4U";

    /**
     * AltBeacon layout strings passed to BeaconParser.setBeaconLayout. The Gimbal and Estimote
     * layouts are identical, and the Kontakt layout adds one more data field.
     */
    public static final String VENDOR_GIMBAL = "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24";
    public static final String VENDOR_ESTIMOTE = "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24";
    public static final String VENDOR_KONTAKT = "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25";

    //time (ms) to pause between scan cycles in low power mode.
    public static final long LOW_POWER_MODE = 5000l;

    //time (ms) to pause between scan cycles in low latency mode.
    public static final long LOW_LATENCY_MODE = 1000l;

    /**
     * View types compared against Campaign.getViewType. CampaignActivity sets a layout for POPOVER
     * and FULLSCREEN only.
     */
    public static final int CAMPAIGNNOSHOW = 0; //***DO NOT CHANGE***
    public static final int CAMPAIGNSHOWPOPOVER = 1; //***DO NOT CHANGE***
    public static final int CAMPAIGNSHOWFULLSCREEN = 2; //***DO NOT CHANGE***
    public static final int CAMPAIGNSHOWEXTERNAL = 3; //***DO NOT CHANGE***

    /**
     * Status codes sent through ApiManager.registerCampaignStatus. CampaignActivity uses OPENED,
     * CLOSED and DELETED.
     */
    public static final int STATUS_CAMPAIGNRECEIVED = 0; //***DO NOT CHANGE***
    public static final int STATUS_CAMPAIGNOPENED = 1; //***DO NOT CHANGE***
    public static final int STATUS_CAMPAIGNCLOSED = 2; //***DO NOT CHANGE***
    public static final int STATUS_CAMPAIGNAPPLICATIONLAUNCHED = 3; //***DO NOT CHANGE***
    public static final int STATUS_CAMPAIGNDELETED = 4; //***DO NOT CHANGE***
    public static final int STATUS_CAMPAIGNEXPIRED = 5; //***DO NOT CHANGE***
    public static final int STATUS_CAMPAIGNACCEPTED = 6; //***DO NOT CHANGE***

    /**
     * Estimote region built once at class load. BeaconDetector stops monitoring it when it stops
     * monitoring its own regions.
     */
    public static final Region REGION_ESTIMOTE_UUID = new Region("b9407f30-f5f8-466e-aff9-25556b57fe6d", Identifier.parse(BEACON_ESTIMOTE_UUID.toLowerCase()), null, null);

//Settings
    public static final String SETTING_APP_ID = "AppID";
    public static final String SETTING_APP_SECRET = "AppSecret";
    /**
     * Setting keys for the scan pauses. BeaconDetector reads them through PinchUtil.setupSetting
     * with LOW_POWER_MODE and LOW_LATENCY_MODE as the defaults.
     */
    public static final String SETTING_LOW_POWER_MODE = "LowPowerRangingSeconds";
    public static final String SETTING_LOW_LATENCY_MODE = "LowLatencyRangingSeconds";
    public static final String SETTING_TERMS_URL = "TermsUrl";
    public static final String SETTING_TERMS_COLOR = "TermsColor";
    public static final String SETTING_ENABLE_REGISTER_EVENTS = "EnableRegisterEvents";
    public static final String SETTING_NOTIFICATION_TITLE = "NotificationTitle";
    public static final String SETTING_DISABLE_BUBBLE = "DisableEventBubble";
    public static final String SETTING_HANDLE_AUTH = "HandleAuthorization";
    public static final String SETTING_SERVER = "ServerUrl";
}
