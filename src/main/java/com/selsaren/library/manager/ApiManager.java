/*
 * Builds a Retrofit RestAdapter for the Pinch API and turns SDK calls into task objects that a
 * MainExecutor runs, covering device, region, beacon, campaign, user, GCM token and event reports.
 * Calls must come in order: setApiParams, then one of the init methods, which creates the adapter,
 * converter, executor and the PinchApi proxy that every request method uses. Several methods also
 * report a JSON copy of their request through PinchManager.sendEvent, before or after queuing the
 * task. The appId and appSecret passed to init take priority over values read from the stored
 * settings.
 */
package com.selsaren.library.manager;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.selsaren.library.Const;
import com.selsaren.library.api.ApiSettings;
import com.selsaren.library.api.MainExecutor;
import com.selsaren.library.api.PinchApiConverter;
import com.selsaren.library.api.dto.gcm.RegisterGcmRequest;
import com.selsaren.library.api.request.IPinchResponseCallback;
import com.selsaren.library.api.request.PinchApi;
import com.selsaren.library.api.task.beacon.RegisterBeaconTask;
import com.selsaren.library.api.task.beacon.RegisterRegionStateTask;
import com.selsaren.library.api.task.campaign.CampaignStatusTask;
import com.selsaren.library.api.task.device.RegisterDeviceTask;
import com.selsaren.library.api.task.event.BeaconEventTask;
import com.selsaren.library.api.task.event.ErrorEventTask;
import com.selsaren.library.api.task.gcm.RegisterGCMTask;
import com.selsaren.library.api.task.user.ClearCloudUserDataTask;
import com.selsaren.library.api.task.user.RegisterUserTask;
import com.selsaren.library.model.pinch.beacon.BeaconDeviceData;
import com.selsaren.library.model.pinch.beacon.RegisterBeacon;
import com.selsaren.library.model.pinch.beacon.RegisterRegion;
import com.selsaren.library.model.pinch.campaign.CampaignStatus;
import com.selsaren.library.model.pinch.device.RegisterDevice;
import com.selsaren.library.model.pinch.event.BeaconEvent;
import com.selsaren.library.model.pinch.event.ErrorEvent;
import com.selsaren.library.util.PinchUtil;
import com.selsaren.library.util.Timber;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.Region;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.converter.Converter;

/**
 *    Manager for all api calls
 *    Prepares the RestApi and contains all the api calls triggered throughout the sdk
 */
public class ApiManager implements Manager {

  private Context context;
  private static final int REQUEST_READ_PHONE_STATE_PERMISSION = 225;
  private String pinchId;
  private String appId;
  private String appSecret;

  private RestAdapter pinchRestAdapter;
  private PinchApi pinchApi;
  private MainExecutor executor;
  private Gson gson;

  /**
   * Call this before init: createConverter hands the current pinchId string to the converter, so a
   * later call only affects updateGcmToken, which reads the field each time.
   */
  public void setApiParams(String pinchId) {
    this.pinchId = pinchId;
  }

  /**
   * The credentials are stored first so that the converter and interceptor built by init(Context)
   * see them instead of falling back to stored settings.
   */
  @Override
  public void init(Context context, String appId, String appSecret) {
    this.appId = appId;
    this.appSecret = appSecret;
    init(context);
  }

  @Override
  public void init(Context context) {
    // The rest adapter must exist before setApi creates the proxy from it, and every request
    // method needs the executor and Gson created in between.
    this.context = context;
    // restadapters
    initRestModules();
    executor = new MainExecutor();
    gson = new Gson();
    setApi();
  }

  /**
   * Prepare rest adapter
   */
  private void initRestModules() {
    // An empty server setting selects ApiSettings.SERVER, and any other value becomes the
    // endpoint. Full HTTP logging is on only while PinchManager.DEBUG is true.
    String server = PinchUtil.setupSetting(context, Const.SETTING_SERVER);
    pinchRestAdapter = new RestAdapter.Builder()
        .setEndpoint(server.isEmpty() ? ApiSettings.SERVER : server)
        .setConverter(createConverter())
        .setLogLevel(PinchManager.DEBUG ? RestAdapter.LogLevel.FULL : RestAdapter.LogLevel.NONE)
        .setRequestInterceptor(createRequestInterceptor()).build();
  }

  private void registerFakeBeacon(RegisterBeaconTask.IBeaconData callback) {
    // create fake beacon
    JSONArray beaconsArray = new JSONArray();

    JSONObject beaconData = new JSONObject();
    try {
      beaconData.put("Major", 47);
      beaconData.put("Minor", 2);
      beaconData.put("Proximity", 49);
      beaconData.put("Accuracy", 0.341233);
    } catch (JSONException jsonEx) {
      Timber.d("", jsonEx);
    }
    beaconsArray.put(beaconData);

    RegisterBeacon request = new RegisterBeacon();
    request.uuid("55FF336E-DF4B-46C5-A49D-7403A537A113");
    executor.execute(new RegisterBeaconTask(pinchApi, request.beaconData(beaconsArray.toString()), callback));
  }

  /**
   *    Prepares the converter passed into the rest adapter
   */
  private Converter createConverter() {
    // The secret is read once, when the adapter is built: the appSecret passed to init wins,
    // otherwise the stored app-secret setting is used.
    return new PinchApiConverter(pinchId, new Gson(), appSecret != null ? appSecret : PinchUtil.setupSetting(context, Const.SETTING_APP_SECRET));
  }

  private void setApi() {
    pinchApi = pinchRestAdapter.create(PinchApi.class);
  }

  /**
   * Cancel all the requests in the queue
   */
  @Override
  public void clear() {
    // This cancels queued tasks only, so the adapter and proxy stay usable and later calls can
    // queue new requests.
    executor.clear();
  }

  private RequestInterceptor createRequestInterceptor() {
    return new RequestInterceptor() {
      @Override
      public void intercept(RequestFacade request) {
        // The header value is worked out on every request: the appId from init if there was one,
        // otherwise the app-id setting stored at that moment.
        request.addHeader("AppID", appId != null ? appId : PinchUtil.setupSetting(context, Const.SETTING_APP_ID));
      }
    };
  }

  /**
   *  Registers this device with the pinch api
   */
  public void registerDevice(String idfa, boolean bt, Boolean isLocationServicesOn, String appVersion, String buildNum) {
    final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    // Carrier, country ISO and operator code come from the TelephonyManager. isLocationServicesOn
    // must be non-null because it is unboxed to choose authorizationStatus: 3 when true, 0 when
    // false.
    final RegisterDevice request = new RegisterDevice()
      .appId(context.getPackageName())
      .enabled(PinchManager.getInstance().getEnabled())
      .handlesLocation(true)
      .urlScheme(context.getPackageName())
      .platform(Const.PLATFORM)
      .model(PinchUtil.getDeviceModel())
      .carrier(tm.getNetworkOperatorName())
      .mcc(tm.getNetworkCountryIso())
      .mnc(tm.getNetworkOperator())
      .bt(bt).appVersion(appVersion).buildNumber(buildNum)
      .locationServicesEnabled(isLocationServicesOn)
      .authorizationStatus(isLocationServicesOn ? 3 : 0);

    // The request is reported as a JSON event and then queued on MainExecutor.QueueType.OTHER,
    // while the other methods here use the executor's single-argument execute.
    PinchManager.getInstance().sendEvent("registerDevice", gson.toJson(request));
    executor.execute(MainExecutor.QueueType.OTHER, new RegisterDeviceTask(context, pinchApi, request));
  }

  public void sendEvent(String eventName, String eventData) {
    // Events are sent only when the register-events setting is exactly the string "true". Any
    // other value, such as "false" or empty, drops the event without notice.
    if (PinchUtil.setupSetting(context, Const.SETTING_ENABLE_REGISTER_EVENTS).equals("true")) {
      executor.execute(new BeaconEventTask(pinchApi, new BeaconEvent().eventName(eventName).eventData(eventData)));
    }
  }

  public void sendErrorEvent(ErrorEvent errorEvent) {
    executor.execute(new ErrorEventTask(pinchApi, errorEvent));
  }

  public void registerCampaignStatus(String messageId, int status) {
    // A null messageId is ignored. Any exception while building, reporting or queuing the status
    // is logged and swallowed, so callers never see it.
    if (messageId != null) {
      try {
        CampaignStatus campaignStatus = new CampaignStatus(messageId, status);
        PinchManager.getInstance().sendEvent("registerCampaignStatus", gson.toJson(campaignStatus));
        executor.execute(new CampaignStatusTask(pinchApi, campaignStatus));
      } catch (Exception ex) {
        Timber.d("CampaignStatus was null");
      }
    }
  }

  public void registerUserData(JsonObject userData) {
    executor.execute(new RegisterUserTask(pinchApi, userData));
  }

  public void registerUserName(String userName) {

  }

  public void registerPrivateUserData(String userName) {

  }

  public void registerPrivateUserName(String userName) {

  }

  /**
   *    Register a region state - This handles the beacons entering / leaving a region
   */
  public void registerRegionState(boolean inside, Region region) {
    // openId is the device's Android ID and uuid is the region's unique id. The date is the
    // current time formatted with Const.EVENT_DATE_FORMAT.
    final RegisterRegion req = new RegisterRegion()
        .openId(PinchUtil.getAndroidId(context))
        .uuid(region.getUniqueId())
        .inside(inside)
        .date(new SimpleDateFormat(Const.EVENT_DATE_FORMAT).format(new Date()));

    // The network task is queued first. Then come the JSON report and a named entered or left
    // region event, which carries null data and is sent only if the register-events setting allows
    // it.
    executor.execute(new RegisterRegionStateTask(pinchApi, req));

    PinchManager.getInstance().sendEvent("registerRegionState", gson.toJson(req));
    sendEvent(inside ? Const.EVENT_ENTERED_REGION : Const.EVENT_LEFT_REGION, null);
  }

  public void registerBeacons(Collection<Beacon> beacons, Region region, RegisterBeaconTask.IBeaconData callback) {
    final JSONArray beaconsArray = new JSONArray();
    final Iterator<Beacon> itr = beacons.iterator();

    RegisterBeacon request = new RegisterBeacon();

    // Each beacon becomes one JSON object: Major and Minor from its second and third identifiers,
    // Proximity from its RSSI and Accuracy from its estimated distance. Two beacons give an array
    // of two objects in iteration order, and an empty collection gives "[]" with no uuid call.
    while (itr.hasNext()) {
      Beacon beacon = itr.next();
      JSONObject beaconData = new JSONObject();
      try {
        beaconData.put("Major", beacon.getId2().toInt());
        beaconData.put("Minor", beacon.getId3().toInt());
        beaconData.put("Proximity", beacon.getRssi());
        beaconData.put("Accuracy", beacon.getDistance());
      } catch (JSONException jsonEx) {
        // A failed put is only logged, and the partly filled object is still added to the array.
        Timber.d("", jsonEx);
      }
      beaconsArray.put(beaconData);
      // uuid is set from every beacon in turn, so the last call carries the final beacon's first
      // identifier.
      request.uuid(beacon.getId1().toUuidString());
    }

    // Device data is attached only when PinchManager currently holds some.
    BeaconDeviceData beaconDeviceData = PinchManager.getInstance().getCurrentBeaconDeviceData();
    if (beaconDeviceData != null) {
      request.deviceData(beaconDeviceData);
    }

    // The beacon list goes into the request as a JSON string, not as a nested object.
    request.beaconData(beaconsArray.toString());
    PinchManager.getInstance().sendEvent("registerBeacons", gson.toJson(request));
    executor.execute(new RegisterBeaconTask(pinchApi, request, callback));
  }

  public void updateGcmToken(String token) {
    // This reads the pinchId field as it is now, so the token is sent with whatever setApiParams
    // last stored, or null if it was never called.
    executor.execute(new RegisterGCMTask(pinchApi, new RegisterGcmRequest(pinchId, token)));
  }

  /**
   *    Register to clear all cloud device data
   */
  public void clearCloudUserData(IPinchResponseCallback callback) {
    // The event report happens before queuing. An exception from either step is logged, and this
    // method itself never invokes the callback.
    try {
      PinchManager.getInstance().sendEvent("clearCloudUserData", null);
      executor.execute(new ClearCloudUserDataTask(pinchApi, callback));
    } catch (Exception ex) {
      Timber.e("Error in clearCloudUserData", ex);
    }
  }
}
