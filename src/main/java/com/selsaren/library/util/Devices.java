package com.selsaren.library.util;

import android.os.Build;

public final class Devices {

    /**
     * The device's maker and model, e.g. "Google Pixel 8".
     */
    public static String getDeviceName() {
        return Build.MODEL.startsWith(Build.MANUFACTURER) ? Build.MODEL : Build.MANUFACTURER + " " + Build.MODEL;
    }
}
