/*
 * Persists SDK state in a private SharedPreferences file, giving each setting a typed CachedValue
 * wrapper with its own key and, for most, a default. init must run before any getter or setter: it
 * opens the preferences, hands them to CachedValue and creates the wrappers, registering each in a
 * set so that clear can delete them together. saveString and getString reach the same preferences
 * directly by any key, outside the wrappers. The web view margin and the URL scheme live only in
 * fields and are never persisted.
 */
package com.selsaren.library.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.selsaren.library.util.CachedValue;
import com.selsaren.library.util.Timber;

import java.util.HashSet;
import java.util.Set;

/**
 * Manages saving and fetching cached values
 *  Hit this guy up to handle cached values locally to the service / app
 */
public class SharedPrefManager implements Manager {
  private static final String NAME = "sharedPrefs";
  private static final String PINCH_ID = "PinchID";
  private static final String LAST_MESSAGE_ID = "LastMessageID";
  private static final String USER_DATA = "UserData";
  private static final String USER_NAME = "UserName";
  private static final String ENABLE_PINCH = "EnablePinch";
  private static final String CAMPAIGN_OPENED = "CampaignOpened";
  private static final String CAMPAIGN_NOTIFICATION_SENT = "CampaignNotificationSent";
  private static final String BEACON_DATA = "BeaconData";
  private static final String BUTTON_X = "xValue";
  private static final String BUTTON_Y = "yValue";
  private static final String PERMISSION_ENABLE_ASKED = "PermissionAsked";
  private static final String NOTIFICATION_PERMISSION_ENABLE_ASKED = "NotificationPermissionAsked";
  private static final String GCM_ID = "gcm_id";
  private static final String APP_VERSION = "app_version";
  private static final String MESSAGE_EXPIRE_DATE = "MessageExpireDate";
  /**
   * This is held in memory only. It starts at 30 on each new instance until setWebViewMarginTop
   * changes it, and clear leaves it alone.
   */
  private Integer webViewMarginTop = 30;
  private String urlScheme;

  private SharedPreferences sp;
  private SharedPreferences.Editor editor;

  /**
   * This set holds every wrapper created in init. clear walks it, so a wrapper that is not
   * registered here would survive clear.
   */
  private Set<CachedValue> cachedValues;

  private CachedValue<String> pinchId;
  private CachedValue<String> lastMessageId;
  private CachedValue<String> beaconData;
  private CachedValue<String> userData;
  private CachedValue<String> userName;
  private CachedValue<Boolean> enablePinch;
  private CachedValue<Boolean> campaignOpened;
  private CachedValue<Boolean> campaignNotificationSent;
  private CachedValue<Boolean> permissionAsk;
  private CachedValue<Boolean> notificationPermissionAsked;
  private CachedValue<String> registrationId;
  private CachedValue<Integer> appVersion;
  private CachedValue<Integer> xValue;
  private CachedValue<Integer> yValue;
  private CachedValue<Long> messageExpireDate;

  @Override
  public void init(Context context, String appId, String appSecret) {
    init(context);
  }

  @Override
  public void init(Context context) {
    // MODE_PRIVATE restricts the file to this app. The editor is kept for saveString.
    sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    editor = sp.edit();

    // CachedValue receives the preferences before any wrapper is built, so all the wrappers below
    // read and write this file.
    CachedValue.initialize(sp);
    cachedValues = new HashSet<>();
    cachedValues.add(pinchId = new CachedValue<>(PINCH_ID, String.class));
    cachedValues.add(lastMessageId = new CachedValue<>(LAST_MESSAGE_ID, String.class));
    cachedValues.add(beaconData = new CachedValue<>(BEACON_DATA, String.class));
    cachedValues.add(userData = new CachedValue<>(USER_DATA, String.class));
    cachedValues.add(userName = new CachedValue<>(USER_NAME, String.class));
    // Defaults used when nothing is stored: pinch disabled, campaign opened and notification sent
    // true, button position 50 by 50, both permission flags false, registration id empty and app
    // version Integer.MIN_VALUE.
    cachedValues.add(enablePinch = new CachedValue<>(ENABLE_PINCH, false, Boolean.class));
    cachedValues.add(campaignOpened = new CachedValue<>(CAMPAIGN_OPENED, true, Boolean.class));
    cachedValues.add(campaignNotificationSent = new CachedValue<>(CAMPAIGN_NOTIFICATION_SENT, true, Boolean.class));
    cachedValues.add(messageExpireDate = new CachedValue<>(MESSAGE_EXPIRE_DATE, Long.class));
    cachedValues.add(xValue = new CachedValue<>(BUTTON_X, 50, Integer.class));
    cachedValues.add(yValue = new CachedValue<>(BUTTON_Y, 50, Integer.class));
    cachedValues.add(permissionAsk = new CachedValue<>(PERMISSION_ENABLE_ASKED, false, Boolean.class));
    cachedValues.add(notificationPermissionAsked = new CachedValue<>(NOTIFICATION_PERMISSION_ENABLE_ASKED, false, Boolean.class));
    cachedValues.add(registrationId = new CachedValue<>(GCM_ID, "", String.class));
    cachedValues.add(appVersion = new CachedValue<>(APP_VERSION, Integer.MIN_VALUE, Integer.class));
  }

  public void saveString(String key, String value) {
    // Before init the editor is null and the write is dropped. commit writes synchronously and
    // returns a success flag, which this method discards.
    if(this.editor != null) {
      this.editor.putString(key, value);
      this.editor.commit();
    }
  }

  public String getString(String key) {
    // This returns null both before init and when the key is missing.
    return sp != null ? sp.getString(key, null) : null;
  }

  public void setPermissionAsked(Boolean value) {
    permissionAsk.setValue(value);
  }

  public Boolean getPermissionAsked() {
    return permissionAsk.getValue();
  }

  public void setNotificationPermissionAsked(Boolean value) {
    notificationPermissionAsked.setValue(value);
  }

  public Boolean getNotificationPermissionAsked() {
    return notificationPermissionAsked.getValue();
  }

  public void setButtonX(Integer x) {
    xValue.setValue(x);
  }

  public void setButtonY(Integer y) {
    yValue.setValue(y);
  }

  public Integer getButtonX() {
    return xValue.getValue();
  }

  public Integer getButtonY() {
    return yValue.getValue();
  }

  public void setMessageExpireDate(Long value) { messageExpireDate.setValue(value); }

  public Long getMessageExpireDate() {
    return messageExpireDate.getValue();
  }

  public void setPinchId(String id) {
    pinchId.setValue(id);
  }

  public String getPinchId() { return pinchId.getValue();  }

  public void setLastMessageId(String id) {
    lastMessageId.setValue(id);
  }

  public String getLastMessageId() {
    return lastMessageId.getValue();
  }

  public void setBeaconData(String data) {
    beaconData.setValue(data);
  }

  public String getBeaconData() {
    return beaconData.getValue();
  }

  public Boolean getEnablePinch() {
    return enablePinch.getValue();
  }

  public void setEnablePinch(Boolean enable) {
    // Below API 18 nothing is written, so getEnablePinch keeps returning the stored value or its
    // false default.
    if(Build.VERSION.SDK_INT < 18) {
      Timber.d("Pinch: Unsupported API level (< 18). Pinch is disabled.");
    } else if(enablePinch != null) {
      enablePinch.setValue(enable);
    }
  }

  public void setCampaignOpened(Boolean opened) {
    campaignOpened.setValue(opened);
  }

  public void setCampaignNotificationSent(Boolean sent) {
    campaignNotificationSent.setValue(sent);
  }

  public void setUserData(String data) {
    userData.setValue(data);
  }

  public String getUserData() {
    return userData.getValue();
  }

  public Boolean getCampaignOpened() {
    return this.campaignOpened.getValue();
  }

  public Boolean getCampaignNotificationSent() {
    return this.campaignNotificationSent.getValue();
  }

  public void setUserName(String userName) {
    this.userName.setValue(userName);
  }

  public String getUserName() {
    return this.userName.getValue();
  }

  public void setRegistrationId(String value) {
    this.registrationId.setValue(value);
  }

  public void setAppVersion(Integer value) {
    this.appVersion.setValue(value);
  }

  public String getRegistrationId() {
    return this.registrationId.getValue();
  }

  public Integer getAppVersion() {
    return this.appVersion.getValue();
  }

  public Integer getWebViewMarginTop() {
    return webViewMarginTop;
  }

  public void setUrlScheme(String urlScheme) {
    this.urlScheme = urlScheme;
  }

  public String getUrlScheme() { return urlScheme; };

  public void setWebViewMarginTop(int dipValue) {
    // Zero is stored as 1: 0 gives 1 and 30 stays 30, while negative values pass through
    // unchanged.
    this.webViewMarginTop = dipValue == 0 ? 1 : dipValue;
  }

  @Override
  public void clear() {
    // Only the registered wrappers are deleted, in HashSet order. Keys written by saveString, the
    // margin and the URL scheme remain.
    for (CachedValue c : cachedValues)
      c.delete();
  }
}
