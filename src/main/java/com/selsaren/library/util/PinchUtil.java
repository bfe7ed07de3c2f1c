package com.selsaren.library.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.selsaren.library.R;
import com.selsaren.library.manager.PinchManager;

import java.util.UUID;

/**
 * Settings from the host app's manifest meta-data, device identifiers and drawables.
 */
public class PinchUtil {

    /**
     * @return the manifest meta-data value of key as text, or "" when it isn't set
     */
    public static String setupSetting(Context context, String key) {
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            Object value = metaData == null ? null : metaData.get(key);
            return value == null ? "" : value.toString();
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * @return the setting, given in seconds, in milliseconds, or defaultValue when it isn't a number
     */
    public static long setupSetting(Context context, String key, long defaultValue) {
        try {
            return Math.round(Double.parseDouble(setupSetting(context, key)) * 1000);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Asks Play services, so it must not run on the main thread.
     */
    public static String getAdvertisingId(Context context) {
        try {
            return AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
        } catch (Exception e) {
            Timber.e("Error getting the advertising id", e);
            return null;
        }
    }

    /**
     * @return this install's id, made the first time it is asked for
     */
    public String getPinchId() {
        if (PinchManager.spManager.getPinchId() == null) {
            PinchManager.spManager.setPinchId(UUID.randomUUID().toString());
        }
        return PinchManager.spManager.getPinchId();
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * @return the host app's drawable of that name, or 0
     */
    public static int getDrawableResourceId(Context context, String name) {
        return name == null ? 0 : context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    /**
     * @return the drawable of that name, or the library's round button
     */
    public static int getIconId(Context context, String name) {
        int id = getDrawableResourceId(context, name);
        return id == 0 ? R.drawable.round_button : id;
    }

    public static Drawable getIcon(Context context, String name) {
        return context.getResources().getDrawable(getIconId(context, name));
    }
}
