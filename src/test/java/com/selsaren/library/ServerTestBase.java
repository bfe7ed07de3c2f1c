/*
 * Shared base for the Robolectric tests. Every helper that reads server data uses the current
 * install's pinch id, so bodies, count and statuses see only this install's requests. Listener
 * events are matched by prefix, and campaigns, regions and beacons are built from fixed values.
 * await and settle pump the main looper between checks, so callbacks posted there run while the
 * test waits.
 */
package com.selsaren.library;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.selsaren.library.api.dto.beacon.Campaign;
import com.selsaren.library.manager.PinchManager;
import com.selsaren.stub.ApiServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.service.BeaconService;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the stub API server on 127.0.0.1, points the library's settings at it and gives each test
 * a new PinchManager whose listener's events are kept as "event data".
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {

    protected Application app;
    protected ApiServer server;
    /**
     * Copy-on-write lists let the helpers iterate while callbacks keep appending.
     */
    protected final List<String> events = new CopyOnWriteArrayList<>();
    /** What the library sent AltBeacon's service, e.g. BeaconService.MSG_START_MONITORING. */
    protected final List<Integer> radio = new CopyOnWriteArrayList<>();

    @Before
    public void setUpServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new ApiServer(0, "stubs/api-data.json");
        // The server's URL is read back from it instead of being fixed, and stored as the
        // library's server setting.
        setting(Const.SETTING_SERVER, server.url());
        setting(Const.SETTING_APP_ID, "demo-app");
        setting(Const.SETTING_APP_SECRET, "demo-secret");

        // The singleton is reset through reflection. The old instance is first unregistered from
        // the static event bus, so bus posts such as UserCloseCampaign reach only the new one. The
        // field is then nulled, so getInstance builds a fresh manager.
        Field instance = PinchManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        if (instance.get(null) != null) {
            PinchManager.eventBus.unregister(instance.get(null));
        }
        instance.set(null, null);
        PinchManager.getInstance().setListener((event, data) -> events.add(event + " " + data));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected void setting(String key, String value) {
        // Settings live in the app's manifest metadata. The shadow's package info is changed in
        // place, so later reads by the library see the new value.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString(key, value);
    }

    protected String pinchId() {
        return PinchManager.spManager.getPinchId();
    }

    protected int count(String route) {
        return bodies(route).size();
    }

    protected boolean heard(String event) {
        return heardTimes(event) > 0;
    }

    /**
     * Matches by prefix, since each entry is the event name, a space and its data. For example,
     * "PinchEventOnCampaignClosed" counts every closed event whatever its data.
     */
    protected int heardTimes(String event) {
        int times = 0;
        for (String e : events) {
            times += e.startsWith(event) ? 1 : 0;
        }
        return times;
    }

    protected List<JsonObject> bodies(String route) {
        return server.received(pinchId(), route);
    }

    /** The campaign statuses the server received, in the order they came. */
    protected List<Integer> statuses() {
        List<Integer> statuses = new ArrayList<>();
        for (JsonObject body : bodies("registerCampaignStatus")) {
            // Each body's Status field is read as an int.
            statuses.add(body.get("Status").getAsInt());
        }
        return statuses;
    }

    /**
     * Every campaign gets a 60-second expiry, bubble and local notification on, the local c.html
     * URL and the text Hi. Tests rely on each of these values.
     */
    protected static Campaign campaign(String id, int viewType) {
        return new Gson().fromJson("{\"MessageID\":\"" + id + "\",\"CampaignViewType\":" + viewType
                + ",\"ShowEventBubble\":true,\"ShowLocalNotification\":true,\"MessageExpireSeconds\":60,"
                + "\"CampaignWebUrl\":\"http://127.0.0.1/c.html\",\"NotificationText\":\"Hi\"}", Campaign.class);
    }

    /** Starts detection as a host does, with AltBeacon's service (the Bluetooth radio) bound in process. */
    protected BeaconManager startDetection() {
        // Location permissions are granted, and binding to BeaconService is answered with a
        // Messenger on the main looper. Each message the library sends is recorded in radio by its
        // what code.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BeaconService.class),
                new Messenger(new Handler(Looper.getMainLooper(), message -> radio.add(message.what))).getBinder());
        PinchManager.getInstance().init(app);
        PinchManager.getInstance().setEnabled(true);
        PinchManager.getInstance().start();
        shadowOf(Looper.getMainLooper()).idle();
        return BeaconManager.getInstanceForApplication(app);
    }

    protected static Region region(int index) {
        // The id is the base id plus a two-digit suffix, so index 3 gives BEACON_BASE_ID + "03".
        // It serves as both the region name and its first identifier.
        String uuid = Const.BEACON_BASE_ID + String.format("%02d", index);
        return new Region(uuid, Identifier.parse(uuid), null, null);
    }

    protected static Beacon beacon(int index, int major, int minor) {
        // Uses the same id scheme as region, with major and minor as identifiers 2 and 3 and a
        // fixed RSSI of -60.
        return new Beacon.Builder().setId1(Const.BEACON_BASE_ID + String.format("%02d", index))
                .setId2(Integer.toString(major)).setId3(Integer.toString(minor)).setRssi(-60).build();
    }

    /** Runs the main looper, where retrofit's callbacks land, until the condition holds. */
    protected void await(BooleanSupplier condition) throws InterruptedException {
        // Checks the condition before each wait and idles the looper every 10 ms. It fails once 10
        // seconds have passed.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Lets requests and replies that should not come have time to come. */
    protected void settle() throws InterruptedException {
        // Runs 30 rounds of 10 ms, about 300 ms, idling the looper each round.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
