/*
 * Runs one host session end to end: a stub api server is started, the library's settings go into
 * the package's meta-data, the host activity starts and the library's permission screen is clicked
 * through, and one ranged beacon is fed in through AltBeacon's intent path. The run then polls
 * until a campaign is current, and prints it along with the installs the server kept.
 */
package com.selsaren.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;

import com.google.gson.GsonBuilder;
import com.selsaren.library.R;
import com.selsaren.library.activity.PermissionActivity;
import com.selsaren.library.manager.PinchManager;
import com.selsaren.stub.ApiServer;

import java.util.Collections;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconIntentProcessor;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.service.BeaconService;
import org.altbeacon.beacon.service.RangingData;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs ExampleHostActivity under Robolectric, its host here, against the stub API server on
 * 127.0.0.1: the user allows the library and location, the beacon given as -Dbeacon=UUID:major:minor
 * is ranged as AltBeacon's service reports it, and what comes back is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ApiServer server = new ApiServer(0, "stubs/api-data.json");
        // PinchUtil.setupSetting reads these meta-data keys, so they must be in place before the
        // activity's init runs; ServerUrl points the library at this stub server.
        Bundle settings = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        settings.putString("ServerUrl", server.url());
        settings.putString("AppID", "demo-app");
        settings.putString("AppSecret", "demo-secret");
        settings.putString("HandleAuthorization", "true");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // AltBeacon's BeaconService drives the Bluetooth radio: an in-process messenger stands in for it
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BeaconService.class),
                new Messenger(new Handler(Looper.getMainLooper())).getBinder());

        // setup creates, starts and resumes the activity, so init, the permission request, start
        // and onResume all run on this line.
        Robolectric.buildActivity(ExampleHostActivity.class).setup();
        // The user ticks "Allow" on the library's permission screen
        Robolectric.buildActivity(PermissionActivity.class, shadowOf(app).getNextStartedActivity()).setup()
                .get().findViewById(R.id.buttonNext).performClick();
        // Runs the main-looper work queued by the click before any beacon is reported.
        shadowOf(Looper.getMainLooper()).idle();

        // The -Dbeacon value must have three colon-separated parts, or chosen[2] throws.
        String[] chosen = System.getProperty("beacon", "55ff336e-df4b-46c5-a49d-7403a537a101:47:2").split(":");
        Beacon beacon = new Beacon.Builder().setId1(chosen[0]).setId2(chosen[1]).setId3(chosen[2]).setRssi(-60).build();
        // The region matches on the UUID alone, leaving major and minor open.
        Region region = new Region(chosen[0], Identifier.parse(chosen[0]), null, null);
        Intent report = new Intent(app, BeaconIntentProcessor.class)
                .putExtra("rangingData", new RangingData(Collections.singletonList(beacon), region));
        // handleIntent runs the processor at once, passing the ranging data to the registered
        // range notifiers.
        Robolectric.buildIntentService(BeaconIntentProcessor.class, report).create().handleIntent();

        // Polls at most 300 rounds of 10 ms, about three seconds, idling the main looper each
        // round, and stops as soon as a campaign is current.
        for (int i = 0; i < 300 && PinchManager.getInstance().pinchGetCurrentCampaign() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Half a second more lets requests sent after the campaign reach the server before its
        // installs are printed.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("campaign received: " + new GsonBuilder().setPrettyPrinting().create()
                .toJson(PinchManager.getInstance().pinchGetCurrentCampaign()));
        System.out.println("the server kept: " + new GsonBuilder().setPrettyPrinting().create().toJson(server.installs()));
        server.stop();
    }
}
