/*
 * Checks PinchManager.init as a host calls it, against the local server. Init must report itself
 * to the listener and register the device. It must skip a second registration while the stored
 * HashedDeviceData stays the same. It must use an id and secret passed to it when the manifest
 * settings are null. It must send a stored push token once per token.
 */
package com.selsaren.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import com.selsaren.library.manager.PinchManager;

import org.junit.Test;

/** Start-up as a host does it. */
public class PinchManagerTest extends ServerTestBase {

    @Test
    public void initTellsTheListener() {
        PinchManager.getInstance().init(app);

        assertTrue(heard("PinchEventOnInitialized"));
    }

    @Test
    public void initRegistersTheDeviceOnceWhileItsDataStays() throws Exception {
        PinchManager.getInstance().init(app);
        // Registration is asynchronous, and the stored hash marks that it has finished.
        await(() -> PinchManager.spManager.getString("HashedDeviceData") != null);
        // The server's stored install record shows the device data that was sent.
        assertEquals("android", server.install(pinchId()).getAsJsonObject("Device").get("DevicePlatform").getAsString());

        PinchManager.getInstance().init(app);
        // settle gives any repeated request time to arrive before the count.
        settle();

        assertEquals(1, count("registerDevice"));
    }

    @Test
    public void anIdAndSecretGivenToInitAreUsedInPlaceOfTheSettings() throws Exception {
        setting(Const.SETTING_APP_ID, null);
        setting(Const.SETTING_APP_SECRET, null);

        PinchManager.getInstance().init(app, "demo-app", "demo-secret");

        // The request can only be made with the passed id and secret, since both settings were set
        // to null above.
        await(() -> count("registerDevice") == 1);
    }

    @Test
    public void aStoredPushTokenIsSentOncePerToken() throws Exception {
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(playServices);
        PinchManager.spManager.init(app);
        // The token, the current app version code and a library version are stored before init, so
        // init finds a token to send.
        PinchManager.spManager.setRegistrationId("token-1");
        PinchManager.spManager.setAppVersion(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode);
        PinchManager.spManager.saveString("PinchLibraryVersion", "1.9.8 - a7c2840");

        PinchManager.getInstance().init(app);
        await(() -> PinchManager.spManager.getString("HashedPushNotificationToken") != null);
        PinchManager.getInstance().init(app);
        settle();

        assertEquals("token-1", server.install(pinchId()).get("PushToken").getAsString());
        // The second init must not resend the same token.
        assertEquals(1, count("updatePushNotificationToken"));
    }
}
