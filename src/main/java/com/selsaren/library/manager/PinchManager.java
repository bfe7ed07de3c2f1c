/*
 * Runs an Android beacon and campaign library as a process-wide singleton: init wires shared
 * preferences, the API manager, a beacon detector, the location service and one reusable service
 * Intent, and registers the device and a GCM push token. Beacon sightings from the detector and
 * GCMEvent posts from the event bus both go through the same duplicate check into processCampaign.
 * processCampaign stamps an expiry, caches the campaign as JSON in preferences, reports status to
 * the API and starts the chat-head service or an external viewer. onPause and onResume pass
 * foreground state to that service through intent actions. start, stopDetection, clear, onPause,
 * onResume and processCampaign use the detector, service Intent or context that init sets, so init
 * must run first, and on API 18 or higher.
 */
package com.selsaren.library.manager;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selsaren.library.BeaconDetector;
import com.selsaren.library.Const;
import com.selsaren.library.activity.BluetoothEnableActivity;
import com.selsaren.library.activity.CampaignActivity;
import com.selsaren.library.activity.PermissionActivity;
import com.selsaren.library.api.dto.beacon.Campaign;
import com.selsaren.library.api.request.IPinchResponseCallback;
import com.selsaren.library.api.task.beacon.RegisterBeaconTask;
import com.selsaren.library.data.PinchBeacon;
import com.selsaren.library.event.GCMEvent;
import com.selsaren.library.event.OnCampaignClosed;
import com.selsaren.library.event.OnCampaignDeleted;
import com.selsaren.library.event.OnCampaignExpired;
import com.selsaren.library.event.OnCampaignReceived;
import com.selsaren.library.event.OnDeviceRegistered;
import com.selsaren.library.event.OnPermissionChanged;
import com.selsaren.library.eventbus.EventBus;
import com.selsaren.library.listener.PinchEventListener;
import com.selsaren.library.model.pinch.beacon.BeaconDeviceData;
import com.selsaren.library.service.ChatHeadService;
import com.selsaren.library.util.PinchUtil;
import com.selsaren.library.util.Timber;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.Region;

public class PinchManager implements Manager, BeaconDetector.IBeaconEvent  {
    /**
     * Singleton slot, filled by getInstance or by the first constructor call, whichever runs
     * first.
     */
    private static PinchManager instance;
    /**
     * Written only by setDebug.
     */
    public static boolean DEBUG = false;
    /**
     * Static managers and the bus are shared by every PinchManager instance, including ones built
     * with the public constructor.
     */
    public static final EventBus eventBus = EventBus.getDefault();

    public static final ApiManager apiManager = new ApiManager();
    public static final DataManager dataManager = new DataManager();
    public static final SharedPrefManager spManager = new SharedPrefManager();
    /**
     * Zero means "not chosen yet": init looks up the ic_pinch_notification drawable only while it
     * is still zero, so a value set earlier through setNotificationResId is kept.
     */
    public static int notificationResId = 0;

    /**
     * Set false by onPause and true by onResume, copied into every service intent as
     * EXTRA_FOREGROUND by startService, and required for the Bluetooth prompt in
     * onEvent(OnDeviceRegistered).
     */
    private boolean isInforeground = false;
    private PinchUtil util = new PinchUtil();

    private GoogleCloudMessaging gcm;
    private Context context;
    private BeaconDetector detector;
    /**
     * One Intent is reused for every service call, so its action and extras change from call to
     * call; onPause and onResume remove EXTRA_BEACON_DATA so an earlier campaign is not sent
     * again.
     */
    private Intent service;
    /**
     * Window for beaconHistory entries, overwritten in init from the RangingTimeSeconds setting;
     * with 30, an entry whose last sighting is 31000 ms old is past the window.
     */
    private int rangingTimeSeconds = 30;
    private String idfa;
    private String regid;
    public String appId = null;
    public String appSecret = null;
    /**
     * Null until setEnabled runs; init copies a non-null value into preferences, so a choice made
     * before init survives it.
     */
    private Boolean enabledPreInit;

    private BluetoothAdapter bluetoothAdapter;
    private LocationManager locationManager;
    private String locationProvider;

    private Class<? extends Activity> hostAppActivity;

    private Campaign campaign;
    /**
     * Keyed by the UUID string of each beacon's first identifier; emptied on every region enter,
     * exit or state change.
     */
    private HashMap<String, PinchBeacon> beaconHistory = new HashMap<>();
    /**
     * Set at the start of init, while hasFinishedInitializing is set only at the end of the API
     * 18+ branch, so on older devices the second flag stays false.
     */
    private Boolean isInitialized = false;
    private Boolean hasFinishedInitializing = false;
    private PinchEventListener listener;

    private static final int MY_PERMISSIONS_REQUEST_LOCATION = 1;

    /**
     * Timestamp in System.nanoTime units and the cached result that getCurrentBeaconDeviceData
     * reuses for 10 seconds.
     */
    private long lastDeviceDataUpdate = 0;
    private BeaconDeviceData currentBeaconDeviceData = null;

    /**
     * Lets onResume skip restarting detection on its first call, when init or start is expected to
     * handle it.
     */
    private boolean firstResume = true;


    /**
     * Synchronized so two threads calling it at once cannot each create an instance; init and
     * start on background threads go through here.
     */
    public static synchronized PinchManager getInstance() {
        if (instance == null) {
            instance = new PinchManager();
        }
        return instance;
    }

    /**
     * Public, so more instances can be made, but only the first becomes the singleton; each one
     * still registers itself with the event bus.
     */
    public PinchManager() {
        if (instance == null) {
            instance = this;
        }

        // Undone only by clear(true), which is the sole unregister call.
        eventBus.register(this);
        // Null on hardware without Bluetooth, which is why later uses check bluetoothAdapter for
        // null.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Only records that the question was asked; no system dialog is shown.
     */
    public void requestNotificationPermissionNative(Activity activity) {
        spManager.setNotificationPermissionAsked(true);
    }

    public Boolean hasNotificationPermission() {
        return true; // Notification permission is always considered granted
    }

    public Boolean getHasAskedNotificationPermission() {
        return spManager.getNotificationPermissionAsked();
    }

    public void saveUserDefaultString(String key, String value) {
        spManager.saveString(key, value);
    }

    public String getUserDefaultString(String key) {
        return spManager.getString(key);
    }

    public void removeUserDefaultString(String key) {
        spManager.saveString(key, null);
    }

    public String getAdvertisingId() {
        return PinchUtil.getAdvertisingId(context);
    }

    /**
     * Any exception, including the NullPointerException from a device with no adapter, is reported
     * as false.
     */
    public Boolean getIsBluetoothEnabled() {
        Boolean result;
        try {
            result = BluetoothAdapter.getDefaultAdapter().isEnabled();
        } catch (Exception ex) {
            Timber.e("Error in getIsBluetoothEnabled", ex);
            result = false;
        }

        return result;
    }

    /**
     * Logs the current fine-location state, then on API 23+ requests both coarse and fine location
     * if fine is not granted; the answer is delivered to the activity's own permission callback
     * with request code MY_PERMISSIONS_REQUEST_LOCATION, not to this class.
     */
    public void requestLocationPermissionNative(Activity activity) {

        // Check location permission
        Integer permission = ActivityCompat.checkSelfPermission(activity,
                Manifest.permission.ACCESS_FINE_LOCATION);

        Integer permissionGranted = PackageManager.PERMISSION_GRANTED;

        Timber.w("Permission " + Integer.toString(permission) + " " + Integer.toString(permissionGranted));

        // If location permission not granted, ask for it
        if (Build.VERSION.SDK_INT >= 23) {

            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                        MY_PERMISSIONS_REQUEST_LOCATION);
            }
        }

        // Runs on every API level and whatever the outcome, so askPermissionsIfNotAsked will not
        // open PermissionActivity again unless told to ignore the flag.
        spManager.setPermissionAsked(true);
    }

    public Boolean getHasAskedLocationPermission() {
        return spManager.getPermissionAsked();
    }

    /**
     * Three cases: no context (before init) gives false; API 23+ checks the coarse-location
     * runtime grant; older devices, where permissions are granted at install, report whether the
     * GPS provider exists and is enabled.
     */
    public Boolean getHasLocationPermission() {
        Boolean result;

        if (context == null) {
            Timber.w("getHasLocationPermission without context");
            result = false;
        } else if (Build.VERSION.SDK_INT >= 23) {
            Boolean locationAuthorization;

            int permission = context.checkSelfPermission(
                    Manifest.permission.ACCESS_COARSE_LOCATION);

            locationAuthorization = permission == PackageManager.PERMISSION_GRANTED;

            if (!locationAuthorization) {
                Timber.d("Location authorization not accepted");

                result = false;
            } else {
                result = true;
            }
        } else {
            // Stays false when locationManager is null (init not reached its API 18+ branch), when
            // there is no GPS provider, or when the check throws.
            Boolean gpsEnabled = false;

            try {
                if ((locationManager != null) && (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)))
                    gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch (Exception ex) {
                Timber.e("Error checking location authorization", ex);
            }

            result = gpsEnabled;
        }

        return result;
    }

    public Boolean getIsInitialized() {
        return isInitialized;
    }

    /**
     * Below API 18 nothing is stored. Otherwise the flag goes to both enabledPreInit and
     * preferences; disabling stops detection only after init has finished, while enabling starts
     * it as soon as a detector exists.
     */
    public void setEnabled(Boolean enabled) {
        if (Build.VERSION.SDK_INT < 18) {
            Timber.d("Pinch: Unsupported API level (< 18). Pinch is disabled.");
        } else {
            enabledPreInit = enabled;
            spManager.setEnablePinch(enabled);

            if (hasFinishedInitializing && !enabled) {
                stopDetection();
            } else if (enabled && detector != null) {
                detector.startDetection();
            }
        }

    }

    /**
     * Returns the cached data if it was built under 10 seconds ago; toSeconds truncates, so 9.9 s
     * counts as 9 and reuses the cache, while 10.2 s counts as 10 and rebuilds. Returns null when
     * the rebuild fails and no earlier data is cached.
     */
    public BeaconDeviceData getCurrentBeaconDeviceData() {
        BeaconDeviceData beaconData = null;

        try {
            long diffSeconds = 0;
            long nanoTime = System.nanoTime();

            if ((currentBeaconDeviceData != null) && (lastDeviceDataUpdate > 0)) {

                diffSeconds = TimeUnit.NANOSECONDS.toSeconds(nanoTime - lastDeviceDataUpdate);
            }

            // If we have checked within the last 10 seconds, simply return previous value
            if ((currentBeaconDeviceData != null) && (lastDeviceDataUpdate > 0) && (diffSeconds < 10)) {
                beaconData = currentBeaconDeviceData;
            } else {

                // The timestamp moves before the build, so after a failed build any older cached
                // data is still returned for the next 10 seconds.
                lastDeviceDataUpdate = nanoTime;

                IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                // With a null receiver, registerReceiver only returns the last sticky battery
                // broadcast and registers nothing.
                Intent batteryStatus = context.registerReceiver(null, ifilter);

                // Are we charging / charged?
                int batteryState = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

                // EXTRA_LEVEL is the raw level on the EXTRA_SCALE range, not a percentage; -1 if
                // the extra is absent.
                long batteryLevel = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);

                BeaconDeviceData data = null;
                // Latitude and longitude stay 0 when no last known location is available.
                double latitude = 0;
                double longitude = 0;

                try {
                    Location location = getLastKnownLocation();
                    if (location != null) {
                        latitude = location.getLatitude();
                        longitude = location.getLongitude();
                    }

                    data = new BeaconDeviceData(latitude, longitude, true, true, batteryState, batteryLevel, 3, getRegistrationId());
                } catch (Exception e) {
                    Timber.e("Error in getCurrentBeaconDeviceData", e);
                }

                beaconData = data;

                if (data != null) {
                    currentBeaconDeviceData = data;
                }
            }
        } catch (Exception ex) {
            Timber.e("Error in getCurrentBeaconDeviceData", ex);
        }

        return beaconData;
    }

    /**
     * Returns null before init sets locationManager, and also when the lookup throws (for example
     * without location permission) or the provider has no fix.
     */
    public Location getLastKnownLocation() {

        Location result = null;

        if (locationManager != null) {
            try {
                result = locationManager.getLastKnownLocation(locationProvider);
            } catch (Exception ex) {
                Timber.e("Not able to get last known location", ex);
            }
        }

        return result;
    }

    public Boolean getEnabled() {
        return spManager.getEnablePinch();
    }

    /**
     * Same as the three-argument init with no app id or secret.
     */
    @Override
    public void init(Context context) {
        init(context, null, null);
    }

    @Override
    public void init(Context context, String appId, String appSecret) {
        // Set before any work, so it reads true even if init later throws.
        isInitialized = true;
        this.context = context;
        this.appId = appId;
        this.appSecret = appSecret;

        // Init shared preferences manager
        spManager.init(context);

        // If no URL scheme is stored, take it from the settings or build one from the package name
        if (spManager.getUrlScheme() == null || spManager.getUrlScheme().isEmpty()) {

            String urlScheme = PinchUtil.setupSetting(context, "UrlScheme");

            if (urlScheme == null || urlScheme.isEmpty()) {
                String bundleId = context.getPackageName();
                String urlSchemePrefix = bundleId.replace(".","");
                urlScheme = urlSchemePrefix + "://" + bundleId;
            }

            spManager.setUrlScheme(urlScheme);
        }

        if (notificationResId == 0) {
            notificationResId = PinchUtil.getDrawableResourceId(context, "ic_pinch_notification");
        }

        // On older devices init stops here, with only context, preferences, URL scheme and icon
        // set up; detector and service stay null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {

            try {
                locationManager = (LocationManager) context.getSystemService(
                        Context.LOCATION_SERVICE);
                Criteria criteria = new Criteria();
                // With an empty Criteria and enabledOnly false, the chosen provider may be one
                // that is currently disabled.
                locationProvider = locationManager.getBestProvider(criteria, false);
            } catch (Exception ex) {
                Timber.e("Error initializing locationManager", ex);
            }

            if (enabledPreInit != null) {
                spManager.setEnablePinch(enabledPreInit);
            }

            dataManager.init(context);
            service = new Intent(context, ChatHeadService.class);

            // parseInt throws if the setting is absent or not a number, and that exception leaves
            // init before the detector is created.
            rangingTimeSeconds = Integer.parseInt(util.setupSetting(context, "RangingTimeSeconds"));

            // The API manager is configured and initialised before registerGcm, which calls
            // registerDevice and updateGcmToken on it.
            apiManager.setApiParams(util.getPinchId());

            apiManager.init(context, appId, appSecret);
            registerGcm();

            // The detector starts from the stored enable flag, which already includes any
            // setEnabled call made before init.
            detector = new BeaconDetector(context, this, spManager.getEnablePinch());

            apiManager.sendEvent("ApplicationLoaded", null);

            // Restore the last cached campaign
            String cachedCampaignData = spManager.getBeaconData();

            // Check for campaign ongoing before opening app
            if (cachedCampaignData != null && cachedCampaignData != "") {

                // A cached campaign is shown again, only as a bubble, when it asks for one and its
                // expiry, in epoch milliseconds, is still in the future; the launch and foreground
                // flags are cleared so it does not reopen in full.
                campaign = new Gson().fromJson(cachedCampaignData, Campaign.class);

                if (campaign != null && campaign.getShowEventBubble() && campaign.getMessageExpireDate() > System.currentTimeMillis()) {
                    campaign.setShowCampOnAppForeground(false);
                    campaign.setShowCampOnAppLaunch(false);

                    service.setAction("com.selsaren.library.ACTION_START");
                    service.putExtra("EXTRA_BEACON_DATA", campaign);
                    startService(service);
                }
            }

            // Reaches the host only if setListener was called before this point.
            PinchManager.getInstance().sendEvent("PinchEventOnInitialized", Boolean.toString(true));

            hasFinishedInitializing = true;
        }

    }

    /**
     * Before init the service Intent is null; the resulting exception is caught and logged, so the
     * background state flag is still set.
     */
    public void onPause() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            isInforeground = false;
            try {
                service.setAction("com.selsaren.library.ACTION_PAUSE");
                service.removeExtra("EXTRA_BEACON_DATA");
                startService(service);
                apiManager.sendEvent("ApplicationResigned", null);
            } catch (Exception ex) {
                Timber.e("Error onPause", ex);
            }
            Timber.d("Application gone to background");
        }
    }

    /**
     * Detection is restarted only on resumes after the first, and only once init has finished; the
     * whole body is guarded so a resume before init only logs.
     */
    public void onResume() {
        try {

            // If resuming after pause, make sure detection has started
            if ((!firstResume) && (hasFinishedInitializing) && (detector != null)) {
                detector.startDetection();
            }

            firstResume = false;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {

                isInforeground = true;
                try {
                    service.setAction("com.selsaren.library.ACTION_RESUME");
                    service.removeExtra("EXTRA_BEACON_DATA");
                    startService(service);
                } catch (Exception ex) {
                    Timber.e("Error onResume", ex);
                }

                apiManager.sendEvent("ApplicationResumed", null);
                Timber.d("Application is in foreground");
            }
        } catch (Exception ex) {
            Timber.e("Error onResume2", ex);
        }

    }

    private void clearBeacons() {
        try {
            beaconHistory.clear();
        } catch (Exception ex) {
            Timber.e("Error in clearBeacons", ex);
        }
    }
    /**
     * For each beacon, a fresh UUID gets a history entry; a known UUID inside the ranging window
     * is only logged, and one past it is removed from the incoming collection through the
     * iterator, so it is left out of the registerBeacons call below.
     */
    @Override
    public void onBeaconsInRegion(Collection<Beacon> beacons, Region region) {

        for (Iterator<Beacon> itr = beacons.iterator(); itr.hasNext();) {
            Beacon beacon = itr.next();

            String uuid = beacon.getId1().toUuidString();
            try {
                PinchBeacon pinchBeacon = beaconHistory.get(uuid);
                if (pinchBeacon != null) {
                    if (System.currentTimeMillis() - pinchBeacon.getLastSeen() < rangingTimeSeconds * 1000) {
                        // Send data
                        Timber.d("Data should be sent for beacon " + uuid);
                    } else {
                        Timber.d("Ranging time passed for this beacon " + uuid);
                        itr.remove();
                    }
                } else {
                    Timber.d("Creating new beacon with uuid " + uuid);
                    // The second and third identifiers are stored as ints, and the UUID fills both
                    // of the first two constructor arguments.
                    PinchBeacon b = new PinchBeacon(uuid, uuid,
                            beacon.getId2().toInt(), beacon.getId3().toInt());
                    try {
                        if (beaconHistory.get(uuid) == null) {
                            beaconHistory.put(uuid, b);
                        }
                    } catch (Exception ex) {
                        Timber.e("Error in onBeaconsInRegion " + uuid, ex);
                    }
                }
            } catch (Exception ex) {
                Timber.e("Error in onBeaconsInRegion", ex);
            }
        }

        // When any beacons remain, the server may answer with a campaign; it is marked received
        // and, if its message id differs from the current campaign's, marked accepted and
        // processed, so a repeat of the same message is not shown twice.
        if (!beacons.isEmpty()) {
            apiManager.registerBeacons(beacons, region, new RegisterBeaconTask.IBeaconData() {
                @Override
                public void onData(Campaign data) {
                    if (data != null) {
                        apiManager.registerCampaignStatus(data.getMessageId(), Const.STATUS_CAMPAIGNRECEIVED);
                        if (campaign == null || !data.getMessageId().equals(campaign.getMessageId())) {
                            apiManager.registerCampaignStatus(data.getMessageId(), Const.STATUS_CAMPAIGNACCEPTED);
                            processCampaign(data);
                        }
                    }
                }
                });
        }

    }

    /**
     * Push campaigns take the same path as beacon campaigns: received status always, then accepted
     * and processed only when the message id is new.
     */
    public void onEvent(GCMEvent event) {

        if (event.data != null) {
            apiManager.registerCampaignStatus(event.data.getMessageId(), Const.STATUS_CAMPAIGNRECEIVED);
            if (campaign == null || !event.data.getMessageId().equals(campaign.getMessageId())) {
                apiManager.registerCampaignStatus(event.data.getMessageId(), Const.STATUS_CAMPAIGNACCEPTED);
                processCampaign(event.data);
            }
        }
    }

    /**
     * Clears the cached JSON and marks the campaign opened but keeps the in-memory campaign,
     * unlike clearLocalCampaign, which also drops the object and the last message id.
     */
    public void clearCampaign() {

        spManager.setBeaconData("");
        spManager.setCampaignOpened(true);

        Timber.d("Campaign data cleared");
    }

    /**
     * Once campaign is null, the duplicate check in the beacon and push handlers lets any message
     * id through again.
     */
    private void clearLocalCampaign() {

        this.campaign = null;

        spManager.setBeaconData("");
        spManager.setLastMessageId(null);
    }

    /**
     * Uses the detector, so init must have created it; a grant starts detection only when it is
     * not already running, and a denial always stops it.
     */
    public void onEvent(OnPermissionChanged event) {

        spManager.setPermissionAsked(true);

        if (event.data) {
            if (!detector.isRunning()) {
                detector.startDetection();
            }
        } else {
            detector.stopDetection();
        }

        PinchManager.getInstance().sendEvent("PinchEventOnPermissionChanged", Boolean.toString(event.data));
    }

    /**
     * Only a true payload deletes; pinchDeleteCampaign always posts true.
     */
    public void onEvent(OnCampaignDeleted event) {
        if (event.data) {
            clearLocalCampaign();
            Timber.d("Campaign deleted");
        }
    }

    public void onEvent(OnCampaignClosed event) {
        Timber.d("Campaign closed");
    }

    /**
     * The expired campaign is sent as JSON before it is cleared; if none is set, Gson writes the
     * text null.
     */
    public void onEvent(OnCampaignExpired event) {
        sendEvent("PinchEventOnCampaignExpired", new Gson().toJson(this.campaign));
        clearLocalCampaign();
        Timber.d("Campaign expired");
    }

    public void onEvent(OnCampaignReceived event) {
        this.campaign = event.data;
        Timber.d("Campaign received");
    }

    /**
     * The Bluetooth prompt opens only if the device has an adapter, it is off, the registration
     * result asks for a prompt, and the app is in the foreground; NEW_TASK is needed because
     * context need not be an Activity.
     */
    public void onEvent(OnDeviceRegistered event) {

        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled() && event.data.isPromptBluetooth() && (isInforeground)) {
            Intent intent = new Intent(context, BluetoothEnableActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }

        Timber.d("Device registered");
    }

    /**
     * Expiry is checked lazily: an expired campaign is dropped from memory and from the preference
     * cache, and null is returned.
     */
    public Campaign pinchGetCurrentCampaign() {
        if (campaign != null) {
            if (campaign.getMessageExpireDate() > System.currentTimeMillis()) {
                return campaign;
            } else {
                campaign = null;
                spManager.setBeaconData("");
            }
        }

        return campaign;
    }

    /**
     * Does nothing without a current campaign; otherwise opens it, brings an existing
     * CampaignActivity forward, and reports the opened status.
     */
    public void pinchOpenCampaign() {
        if (this.campaign != null) {
            Intent intent = new Intent(context, CampaignActivity.class);
            intent.putExtra("EXTRA_BEACON_DATA", this.campaign);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);

            apiManager.registerCampaignStatus(this.campaign.getMessageId(), Const.STATUS_CAMPAIGNOPENED);
        }
    }

    /**
     * Skips the duplicate check and the received and accepted calls made by the event paths, but
     * still needs Pinch enabled and init done.
     */
    public void pinchSimulateCampaign(Campaign campaign) {
        processCampaign(campaign);
    }

    /**
     * Steps, in order: reset opened and notification flags, clear display flags for the no-show
     * type, stamp the expiry, cache and keep the campaign, report it, notify the listener, start
     * the service or viewer, forward private data, record the message id, cache again and vibrate.
     */
    private void processCampaign(Campaign beaconData) {
        if (!PinchManager.getInstance().getEnabled()) {
            Timber.w("Pinch is not enabled. Ignoring campaign.");
        } else {
            spManager.setCampaignOpened(false);
            spManager.setCampaignNotificationSent(false);

            if (beaconData.getViewType() == Const.CAMPAIGNNOSHOW) {
                beaconData.setShowCampOnAppForeground(false);
                beaconData.setShowCampOnAppLaunch(false);
                beaconData.setShowEventBubble(false);
            }

            // The 1000L factor makes the product long, so large values do not overflow int; 3600
            // seconds gives now plus 3,600,000 ms.
            beaconData.setMessageExpireDate(System.currentTimeMillis() + (1000L * (long) beaconData.getMessageExpireSeconds()));

            spManager.setBeaconData(new Gson().toJson(beaconData));
            this.campaign = beaconData;

            apiManager.registerCampaignStatus(beaconData.getMessageId(), Const.STATUS_CAMPAIGNRECEIVED);

            sendEvent("PinchEventOnCampaignReceived", new Gson().toJson(beaconData));

            service.setAction("com.selsaren.library.ACTION_START");
            service.putExtra("EXTRA_BEACON_DATA", beaconData);

            // A view type that matches no case starts nothing, but the campaign is still cached
            // and recorded.
            switch (beaconData.getViewType()) {
                case Const.CAMPAIGNNOSHOW:
                    // Nothing is shown for this type, so it is marked opened at once, and the
                    // service still receives the campaign.
                    spManager.setCampaignOpened(true); // No activity, so always set to true
                    startService(service);
                    break;
                case Const.CAMPAIGNSHOWPOPOVER:
                    startService(service);
                    break;
                case Const.CAMPAIGNSHOWFULLSCREEN:
                    startService(service);
                    break;

                // Opens the campaign URL in whatever app handles ACTION_VIEW instead of using the
                // service.
                case Const.CAMPAIGNSHOWEXTERNAL:
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.setData(Uri.parse(beaconData.getCampaignWebUrl()));
                    startActivity(i);
                    break;
            }

            // Both forwards use the same forward URL and can run for one campaign.
            if (beaconData.getForwardPrivateUserName()) {
                apiManager.registerPrivateUserName(beaconData.getForwardPrivateUrl());
            }

            if (beaconData.getForwardPrivateUserData()) {
                apiManager.registerPrivateUserData(beaconData.getForwardPrivateUrl());
            }

            spManager.setLastMessageId(beaconData.getMessageId());
            // Cache beacon data in case user doesnt open campaign now
            spManager.setBeaconData(new Gson().toJson(beaconData));
            // Vibrates for 300 ms only when the host app holds the VIBRATE permission; any failure
            // is ignored.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED) {
                try {
                    ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(300);
                } catch (Exception ex) {

                }
            }
        }

    }

    /**
     * Wraps the data as {"ModelName": modelName, "UserData": data}; does nothing below API 18.
     */
    public void pinchRegisterUserData(JsonObject data, String modelName) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {

            JsonObject userObject = new JsonObject();
            userObject.addProperty("ModelName", modelName);
            userObject.add("UserData", data);

            apiManager.registerUserData(userObject);
        }
    }

    public void pinchRegisterEvent(String event, String eventData) {
        apiManager.sendEvent(event, eventData);
    }

    public void pinchClearCloudUserData() {
        pinchClearCloudUserData(null);
    }

    public void pinchClearCloudUserData(IPinchResponseCallback callback) {
        apiManager.clearCloudUserData(callback);
    }
    
    /**
     * Has no API-level check, unlike the JsonObject overload; malformed JSON makes the parser
     * throw, and JSON that is not an object, such as an array, makes getAsJsonObject throw.
     */
    public void pinchRegisterUserData(String jsonString, String modelName) {

        JsonObject userObject = new JsonObject();
        JsonElement jsonElement = new JsonParser().parse(jsonString);

        JsonObject jsonObject =  jsonElement.getAsJsonObject();

        userObject.addProperty("ModelName", modelName);
        userObject.add("UserData", jsonObject);

        apiManager.registerUserData(userObject);
    }

    /**
     * Sends {"ModelName": "UserName", "UserData": {"PinchUserName": userName}}; does nothing below
     * API 18.
     */
    public void pinchRegisterUserName(String userName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            JsonObject userData = new JsonObject();
            JsonObject userObject = new JsonObject();
            userData.addProperty("PinchUserName", userName);
            userObject.addProperty("ModelName", "UserName");
            userObject.add("UserData", userData);

            apiManager.registerUserData(userObject);
        }
    }

    /**
     * Goes through the event bus, so every registered instance's onEvent(OnCampaignClosed) runs.
     */
    public void pinchCloseCampaign() {
        eventBus.post(new OnCampaignClosed(true));
    }

    public void pinchDeleteCampaign() {
        eventBus.post(new OnCampaignDeleted(true));
    }

    /**
     * Entering or leaving a region empties the history, so each beacon in a new region starts a
     * new ranging window.
     */
    @Override
    public void onEnterRegion(Region region) {
        clearBeacons();
        apiManager.registerRegionState(true, region);
    }

    @Override
    public void onExitRegion(Region region) {
        clearBeacons();
        apiManager.registerRegionState(false, region);
    }

    /**
     * Only MonitorNotifier.INSIDE is reported as inside; any other state counts as outside.
     */
    @Override
    public void onRegionStateChanged(int state, Region region) {
        apiManager.registerRegionState(state == MonitorNotifier.INSIDE, region);
        clearBeacons();
    }

    /**
     * Uses the asked flag and the handle-auth setting without overriding either.
     */
    public void askPermissionsIfNotAsked() {
        askPermissionsIfNotAsked(false, false);
    }

    public void askPermissionsIfNotAsked(Boolean ignorePermissionAsked, Boolean ignoreSetting) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {

            if ((!spManager.getPermissionAsked()) || ignorePermissionAsked) {

                // ignoreSetting short-circuits, so the setting is read only when it is false and
                // must equal "true" to open PermissionActivity.
                if (ignoreSetting || (util.setupSetting(context, Const.SETTING_HANDLE_AUTH).equals("true"))) {

                    Intent intent = new Intent(context, PermissionActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }
        }

    }
    /**
     * Needs the detector from init on API 18+; runs only while the stored enable flag is true.
     */
    public void start() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if ((spManager.getEnablePinch())) {
                detector.startDetection();
            }
        }
    }

    @Override
    public void clear() {
        clear(false);
    }

    /**
     * Always stops detection; with clearAll it also wipes preferences and API state and leaves the
     * event bus, but keeps the detector and singleton, so later calls still reach them.
     */
    public void clear(boolean clearAll) {
        detector.stopDetection();

        if (clearAll) {
            spManager.clear();
            apiManager.clear();
            eventBus.unregister(this);
        }

    }

    public void stopDetection() {
        detector.stopDetection();
    }

    /**
     * Writes the current foreground flag into the reused Intent just before each start, so the
     * service sees the latest state.
     */
    private void startService(Intent intent) {
        intent.putExtra("EXTRA_FOREGROUND", isInforeground);
        context.startService(intent);
    }

    private void startActivity(Intent intent) {
        context.startActivity(intent);
    }

    public void setNotificationResId(int resId) {
        PinchManager.notificationResId = resId;
    }

    /**
     * Events are dropped without error when no listener is set.
     */
    public void sendEvent(String event, String eventData) {
        if (listener != null) {
            Timber.d("New event ~ " + event + " ~ data ~ " + eventData);
            listener.onEvent(event, eventData);
        }
    }

    public void setListener(PinchEventListener listener) {
        this.listener = listener;
    }

    /**
     * A debug tree is planted on each call with true; false only changes DEBUG.
     */
    public void setDebug(boolean debug) {
        DEBUG = debug;

        if (debug) {
            Timber.plant(new Timber.DebugTree());
        }
    }

    /**
     * Reads versionName and versionCode (passed as the devicePlatform argument), then: with Play
     * Services and a valid cached token, registers the device and resends the token; with none,
     * registers in the background; without Play Services, registers with an empty id and no token.
     */
    public void registerGcm() {

        String appVersion = "Unknown";
        String devicePlatform = "Unknown";

        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);

            appVersion = packageInfo.versionName;

            devicePlatform = Integer.toString(packageInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            Timber.e("ERROR GETTING PACKAGEINFO");
        }

        if (checkPlayServices()) {
            regid = getRegistrationId();

            if (regid.isEmpty()) {
                registerInBackground();
            } else {
                PinchUtil.getAndroidId(context);
                apiManager.registerDevice(idfa, (bluetoothAdapter != null) && (bluetoothAdapter.isEnabled()), getInstance().getHasLocationPermission(), appVersion, devicePlatform);
                apiManager.updateGcmToken(regid);
            }

        } else {
            apiManager.registerDevice("", (bluetoothAdapter != null) && (bluetoothAdapter.isEnabled()), getInstance().getHasLocationPermission(), appVersion, devicePlatform);
        }

    }

    /**
     * Any result other than SUCCESS, or any exception, counts as unavailable.
     */
    private boolean checkPlayServices() {

        try {
            GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
            int result = googleAPI.isGooglePlayServicesAvailable(context);
            if (result == ConnectionResult.SUCCESS) {
                return true;
            }
        } catch (Exception ex) {

        }


        return false;
    }

    /**
     * Runs start on an AsyncTask worker thread; exceptions are printed, not thrown to the caller.
     */
    public void startAsync(final Context context) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    PinchManager.getInstance().start();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return null;
            }
        }.execute();
    }

    /**
     * Runs init on a worker thread through getInstance, so context and state end up on the
     * singleton.
     */
    public void initAsync(final Context context) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    PinchManager.getInstance().init(context);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return null;
            }
        }.execute();
    }

    /**
     * start runs only if init returns without throwing, because both share one try block.
     */
    public void initAndStartAsync(final Context context) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    PinchManager.getInstance().init(context);
                    PinchManager.getInstance().start();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return null;
            }
        }.execute();
    }
    /**
     * Registers the device and then the application with GCM servers asynchronously.
     * <p>
     * Stores the registration ID and the app versionCode in the application's
     * shared preferences.
     */
    private void registerInBackground() {
        // The device is registered first, then the task waits 30 seconds before asking GCM for a
        // token; an interrupt during that wait ends the task with no token.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {

                    String appVersion = "Unknown";
                    String devicePlatform = "Unknown";

                    try {
                        PackageInfo packageInfo = context.getPackageManager()
                                .getPackageInfo(context.getPackageName(), 0);

                        appVersion = packageInfo.versionName;
                        devicePlatform = Integer.toString(packageInfo.versionCode);
                    } catch (PackageManager.NameNotFoundException e) {
                        Timber.e("ERROR GETTING PACKAGEINFO");

                    }

                    // Register device before going to second work (GCM);
                    apiManager.registerDevice(idfa, (bluetoothAdapter != null) && (bluetoothAdapter.isEnabled()), getInstance().getHasLocationPermission(), appVersion, devicePlatform);


                    Thread.sleep(30000);

                    try {
                        if (gcm == null) {
                            gcm = GoogleCloudMessaging.getInstance(context);
                        }
                        // Token failures are caught and logged inside, so registerDevice has
                        // already run even when no token is stored.
                        regid = gcm.register(Const.GCM_SENDER_ID);

                        // Persist the regID - no need to register again.
                        storeRegistrationId(regid);

                        Timber.e(spManager.getPinchId());
                        apiManager.updateGcmToken(regid);
                    } catch (Exception ex) {
                        Log.e("PINCH", "Error in register in Background", ex);
                    }


                } catch (InterruptedException e) {

                    e.printStackTrace();
                }

                return null;
            }
        }.execute();

    }

    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param regId registration ID
     */
    private void storeRegistrationId(String regId) {
        // Stores the token together with the current versionCode and the library version text that
        // getRegistrationId compares against.
        int appVersion = getAppVersion();
        spManager.setRegistrationId(regId);
        spManager.setAppVersion(appVersion);
        spManager.saveString("PinchLibraryVersion", "1.9.8 - a7c2840");
    }

    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     *
     * @return registration ID, or empty string if there is no existing
     * or valid registration ID.
     */
    private String getRegistrationId() {
        // An empty return tells registerGcm to register again.
        String registrationId = spManager.getRegistrationId();
        if (registrationId.isEmpty()) {
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.

        int registeredVersion = spManager.getAppVersion();

        // A token stored under a different library version string is treated as missing.
        if (!spManager.getString("PinchLibraryVersion").equals("1.9.8 - a7c2840")) {
            // If update from old version, GCM needs to be updated
            return "";
        }

        int currentVersion = getAppVersion();

        // For example, a token stored at versionCode 12 read under versionCode 13 returns empty,
        // so the token is fetched and stored again.
        if (registeredVersion != currentVersion) {
            Timber.d("App version changed.");

            return "";
        }
        return registrationId;
    }

    /**
     * Only stored here; the getter below hands it back to callers.
     */
    public void setHostAppActivity(Class<? extends Activity> activity) {
        hostAppActivity = activity;
    }

    public Class<? extends Activity> getHostAppActivity() {
        return hostAppActivity;
    }

    /**
     * @return Application's {@code versionCode} from the {@code PackageManager}.
     */
    private int getAppVersion() {
        // Any NameNotFoundException is rethrown unchecked, so it propagates out of
        // storeRegistrationId and getRegistrationId.
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Forwards the top margin to preferences.
     */
    public void setWebViewMarginTop(int marginTop) {
        if (spManager != null) {
            spManager.setWebViewMarginTop(marginTop);
        }
    }

    /**
     * Replaces the scheme in preferences; init keeps a stored non-empty scheme instead of building
     * its own.
     */
    public void setUrlScheme(String urlScheme) {
        if (spManager != null) {
            spManager.setUrlScheme(urlScheme);
        }
    }
}
