/*
 * Each test starts PinchManager as a host would, triggers one job through the beacon notifiers or
 * a public call, and waits until the test server has counted the expected requests. It then checks
 * the request bodies, the install the server stored and the events heard. Where a test asserts
 * that a request was not sent, it calls settle after its last wait and before checking.
 */
package com.selsaren.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.BatteryManager;

import com.google.gson.JsonObject;
import com.selsaren.library.api.request.IPinchResponseCallback;
import com.selsaren.library.manager.PinchManager;
import com.selsaren.library.model.pinch.event.ErrorEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.altbeacon.beacon.BeaconManager;
import org.junit.Test;

/** The jobs that end at the API server, run from PinchManager as a host runs them. */
public class ApiJobsTest extends ServerTestBase {

    @Test
    public void enteringAndLeavingARegionPostsItsState() throws Exception {
        BeaconManager beaconManager = startDetection();

        // Enter and exit are fired back to back, so the two posts may reach the server in either
        // order.
        beaconManager.getMonitoringNotifier().didEnterRegion(region(1));
        beaconManager.getMonitoringNotifier().didExitRegion(region(1));
        await(() -> count("registerBeaconRegion") == 2);

        List<Boolean> inside = new ArrayList<>();
        for (JsonObject body : bodies("registerBeaconRegion")) {
            assertEquals(region(1).getUniqueId(), body.get("UUID").getAsString());
            inside.add(body.get("Inside").getAsBoolean());
        }
        // Sorting removes that order: false sorts before true, so the list must read false, true.
        Collections.sort(inside);
        assertEquals(java.util.Arrays.asList(false, true), inside);
        assertTrue(heard("registerRegionState"));
    }

    @Test
    public void rangedBeaconsBringTheServersCampaign() throws Exception {
        // The sticky battery broadcast sets level 80, which DeviceData.BatteryLevel must carry in
        // the check below.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80));
        BeaconManager beaconManager = startDetection();

        // Beacon 47/2 in region 1 is the one the server answers with the campaign coffee-47-2.
        beaconManager.getRangingNotifier().didRangeBeaconsInRegion(Collections.singletonList(beacon(1, 47, 2)), region(1));
        await(() -> heard("PinchEventOnCampaignReceived"));
        // At least three status posts are awaited, so that statuses 0 and 6 are both present when
        // they are checked.
        await(() -> count("registerCampaignStatus") >= 3);

        JsonObject sent = bodies("registerBeacons").get(0);
        assertEquals(80, sent.getAsJsonObject("DeviceData").get("BatteryLevel").getAsInt());
        // BeaconData is a JSON string holding an array, so it is parsed a second time to reach
        // Major.
        assertEquals(47, new com.google.gson.JsonParser().parse(sent.get("BeaconData").getAsString())
                .getAsJsonArray().get(0).getAsJsonObject().get("Major").getAsInt());
        assertEquals("coffee-47-2", bodies("registerCampaignStatus").get(0).get("MessageID").getAsString());
        assertTrue(statuses().contains(0) && statuses().contains(6));
        assertEquals("coffee-47-2", PinchManager.getInstance().pinchGetCurrentCampaign().getMessageId());
    }

    @Test
    public void aBeaconWithoutCampaignBringsNothing() throws Exception {
        BeaconManager beaconManager = startDetection();

        // Minor 3 has no campaign, so after its one registerBeacons post neither a campaign event
        // nor a status post may follow.
        beaconManager.getRangingNotifier().didRangeBeaconsInRegion(Collections.singletonList(beacon(1, 47, 3)), region(1));
        await(() -> count("registerBeacons") == 1);
        settle();

        assertFalse(heard("PinchEventOnCampaignReceived"));
        assertEquals(0, count("registerCampaignStatus"));
    }

    @Test
    public void userDataIsPostedOncePerChangedModelData() throws Exception {
        PinchManager pinch = PinchManager.getInstance();
        pinch.init(app);
        pinch.pinchRegisterUserData("{\"Age\":30}", "Profile");
        // The stored hash for Profile shows that the first post is done before the same data is
        // sent again.
        await(() -> PinchManager.spManager.getString("HashedUserData_Profile") != null);

        JsonObject same = new JsonObject();
        same.addProperty("Age", 30);
        // Age 30 again, this time as a JsonObject; unchanged data is not posted, so the three
        // posts counted below are Age 30, Age 31 and the user name.
        pinch.pinchRegisterUserData(same, "Profile");
        pinch.pinchRegisterUserData("{\"Age\":31}", "Profile");
        pinch.pinchRegisterUserName("kari");
        await(() -> count("registerUserData") >= 3);
        settle();

        JsonObject userData = server.install(pinchId()).getAsJsonObject("UserData");
        assertEquals(31, userData.getAsJsonObject("Profile").get("Age").getAsInt());
        // The user name is stored under UserData.UserName.PinchUserName in the server's install.
        assertEquals("kari", userData.getAsJsonObject("UserName").get("PinchUserName").getAsString());
        assertEquals(3, count("registerUserData"));
    }

    @Test
    public void eventsArePostedOnlyWhenEnabledAndErrorsAlways() throws Exception {
        PinchManager pinch = PinchManager.getInstance();
        pinch.init(app);
        // Sent while SETTING_ENABLE_REGISTER_EVENTS is off, so this event must not reach the
        // server, though the error below does.
        pinch.pinchRegisterEvent("Tapped", "before");
        // The cast is needed because eventName and eventData return BeaconEvent.
        PinchManager.apiManager.sendErrorEvent((ErrorEvent) new ErrorEvent().eventName("Crash").eventData("stack"));
        await(() -> count("registerError") == 1);
        settle();
        assertEquals(0, count("registerEvent"));

        // The setting is changed without a new init and still applies to the next event.
        setting(Const.SETTING_ENABLE_REGISTER_EVENTS, "true");
        pinch.pinchRegisterEvent("Tapped", "after");
        await(() -> count("registerEvent") == 1);

        assertEquals("after", bodies("registerEvent").get(0).get("EventData").getAsString());
        assertEquals("Crash", bodies("registerError").get(0).get("EventName").getAsString());
    }

    /**
     * Records how the clear request ended; the fields are volatile so that the test thread's
     * waiting loop sees values written on the callback's thread.
     */
    private static class Answer implements IPinchResponseCallback {
        volatile String success;
        volatile String failure;

        @Override
        public void onSuccess(String response) {
            success = response;
        }

        @Override
        public void onFailure(String error) {
            failure = error;
        }
    }

    @Test
    public void clearingCloudDataEmptiesTheServersUserData() throws Exception {
        PinchManager pinch = PinchManager.getInstance();
        pinch.init(app);
        pinch.pinchRegisterUserName("kari");
        await(() -> count("registerUserData") == 1);
        Answer answer = new Answer();

        pinch.pinchClearCloudUserData(answer);
        // Waits for either outcome, so a failure reaches the assertion instead of timing out.
        await(() -> answer.success != null || answer.failure != null);

        assertEquals(null, answer.failure);
        assertEquals(0, server.install(pinchId()).getAsJsonObject("UserData").size());
    }

    @Test
    public void aClearTheServerRefusesGivesItsErrorText() throws Exception {
        // An AppID the server doesn't know makes it refuse the clear; it is set before init.
        setting(Const.SETTING_APP_ID, "unknown-app");
        PinchManager.getInstance().init(app);
        Answer answer = new Answer();

        PinchManager.getInstance().pinchClearCloudUserData(answer);
        await(() -> answer.success != null || answer.failure != null);

        // The failure text doubles as the assertion message and must contain the server's "Unknown
        // AppID" error.
        assertTrue(answer.failure, answer.failure.contains("Unknown AppID"));
    }
}
