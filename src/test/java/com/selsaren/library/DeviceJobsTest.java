package com.selsaren.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.gson.Gson;
import com.selsaren.library.activity.BluetoothEnableActivity;
import com.selsaren.library.activity.CampaignActivity;
import com.selsaren.library.activity.PermissionActivity;
import com.selsaren.library.activity.TermsActivity;
import com.selsaren.library.api.dto.beacon.Campaign;
import com.selsaren.library.event.UserCloseCampaign;
import com.selsaren.library.event.UserDeleteCampaign;
import com.selsaren.library.gcm.GCMIntentService;
import com.selsaren.library.manager.PinchManager;
import com.selsaren.library.service.ChatHeadService;
import com.selsaren.library.util.AESCrypt;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import org.altbeacon.beacon.service.BeaconService;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The jobs that run on the device, each started where the host or the system starts it. */
public class DeviceJobsTest extends ServerTestBase {

    /**
     * First runs any pending main-looper messages, because the Messenger handler records radio
     * messages there. Then it counts the recorded entries equal to what. The radio list is never
     * cleared during a test, so the result is a running total.
     */
    private int radioTimes(int what) {
        shadowOf(Looper.getMainLooper()).idle();
        int times = 0;
        for (int message : radio) {
            times += message == what ? 1 : 0;
        }
        return times;
    }

    /**
     * Calls askPermissionsIfNotAsked with both arguments true and builds PermissionActivity from
     * the intent that call started. It then sets the allow box and presses Next. Idling afterwards
     * lets the effects of the choice run before the caller checks them.
     */
    private PermissionActivity answerPermissionScreen(boolean allow) {
        PinchManager.getInstance().askPermissionsIfNotAsked(true, true);
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        ((CheckBox) activity.findViewById(R.id.allowCheckbox)).setChecked(allow);
        activity.findViewById(R.id.buttonNext).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void detectionMonitorsTheRegionsUntilStopped() {
        PinchManager pinch = PinchManager.getInstance();
        pinch.setEnabled(true);
        startDetection();
        // Totals below are cumulative across the whole test, because radioTimes counts the full
        // radio list.
        assertEquals(16, radioTimes(BeaconService.MSG_START_MONITORING));

        pinch.stopDetection();
        // Stopping detection brings the stop total to 17. Re-enabling and then disabling adds
        // another 17, which reaches 34.
        assertEquals(17, radioTimes(BeaconService.MSG_STOP_MONITORING));
        pinch.setEnabled(true);
        shadowOf(Looper.getMainLooper()).idle();
        pinch.setEnabled(false);
        assertEquals(34, radioTimes(BeaconService.MSG_STOP_MONITORING));
        answerPermissionScreen(true);
        // Allowing on the permission screen takes the start total from 16 to 48. Refusing then
        // adds 3 stops, from 34 to 51, and reports the permission as false.
        assertEquals(48, radioTimes(BeaconService.MSG_START_MONITORING));
        answerPermissionScreen(false);
        assertEquals(51, radioTimes(BeaconService.MSG_STOP_MONITORING));
        assertTrue(heard("PinchEventOnPermissionChanged false"));
        pinch.setEnabled(true);
        shadowOf(Looper.getMainLooper()).idle();
        pinch.clear();
        // clear after re-enabling adds 17 more stops, from 51 to 68.
        assertEquals(68, radioTimes(BeaconService.MSG_STOP_MONITORING));
    }

    /**
     * Initializes, enables and resumes the manager, then clears earlier started services. That way
     * the next started service is the one the simulated campaign launches. Its intent is fed to a
     * ChatHeadService built by hand, since Robolectric does not run started services by itself.
     */
    private ServiceController<ChatHeadService> startCampaignService(Campaign campaign) {
        PinchManager pinch = PinchManager.getInstance();
        pinch.init(app);
        pinch.setEnabled(true);
        pinch.onResume();
        shadowOf(app).clearStartedServices();
        pinch.pinchSimulateCampaign(campaign);
        return Robolectric.buildService(ChatHeadService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    /**
     * The shadow window manager lists the views added through WindowManager, which is where the
     * bubble appears.
     */
    private List<View> windowViews() {
        ShadowWindowManagerImpl windowManager = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        return windowManager.getViews();
    }

    @Test
    public void campaignServiceNotifiesShowsTheBubbleAndExpires() throws Exception {
        // With overlay permission granted, the first start both posts a notification carrying the
        // campaign's text and adds exactly one bubble view.
        ShadowSettings.setCanDrawOverlays(true);
        ServiceController<ChatHeadService> service = startCampaignService(campaign("m1", 1));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Hi", shadowOf(notifications).getAllNotifications().get(0).extras.getString("android.text"));
        assertEquals(1, windowViews().size());

        // Each manager lifecycle call starts the service with a new intent. Replaying that intent
        // with a rising start id shows the bubble removed on pause and drawn again on resume.
        PinchManager.getInstance().onPause();
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertEquals(0, windowViews().size());
        PinchManager.getInstance().onResume();
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
        assertEquals(1, windowViews().size());

        View bubble = windowViews().get(0);
        // A down and an up at the same point count as a tap, which must open CampaignActivity.
        bubble.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        bubble.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        assertEquals(CampaignActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        PinchManager.getInstance().onPause();
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 4);
        // Closing while paused keeps the bubble hidden. The next resume draws it again, because
        // closing leaves the campaign current, as hostCampaignCalls also checks.
        PinchManager.getInstance().pinchCloseCampaign();
        assertEquals(0, windowViews().size());
        PinchManager.getInstance().onResume();
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 5);
        assertEquals(1, windowViews().size());

        // Moving the clock 61 seconds passes the 60-second MessageExpireSeconds from campaign().
        // Status 5 is then posted, the expired event is heard and the current campaign is cleared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        await(() -> statuses().contains(5));
        assertTrue(heard("PinchEventOnCampaignExpired"));
        assertNull(PinchManager.getInstance().pinchGetCurrentCampaign());
        service.destroy();
    }

    @Test
    public void repeatedStartsNotifyOnceDrawNoBubbleWithoutOverlayPermissionAndKeepTheLatestExpiry() {
        // Without overlay permission, no bubble view is ever added.
        ShadowSettings.setCanDrawOverlays(false);
        ServiceController<ChatHeadService> service = startCampaignService(campaign("m1", 1));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications from the first start are cancelled, so the count below covers only the
        // repeated start of the same m1 campaign.
        notifications.cancelAll();

        service.withIntent(new Intent(app, ChatHeadService.class).setAction(ChatHeadService.ACTION_START)
                .putExtra(ChatHeadService.EXTRA_BEACON_DATA, campaign("m1", 1))).startCommand(0, 2);

        // Zero means a second start with an already-shown message id posts no new notification.
        assertEquals(0, shadowOf(notifications).size());
        assertEquals(0, windowViews().size());

        Intent start = new Intent(app, ChatHeadService.class).setAction(ChatHeadService.ACTION_START);
        Campaign later = campaign("m2", 1);
        // m2 carries a 600-second expiry and replaces m1's 60 seconds. So after 61 seconds no
        // expiry has fired.
        later.setMessageExpireSeconds(600);
        service.withIntent(new Intent(start).putExtra(ChatHeadService.EXTRA_BEACON_DATA, later)).startCommand(0, 3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertFalse(heard("PinchEventOnCampaignExpired"));

        Campaign onForeground = campaign("m3", 1);
        onForeground.setShowCampOnAppForeground(true);
        shadowOf(app).clearNextStartedActivities();
        service.withIntent(new Intent(start).putExtra(ChatHeadService.EXTRA_BEACON_DATA, onForeground)).startCommand(0, 4);
        // start itself has no campaign extra, because the intents above were copies of it. Across
        // the start carrying the ShowCampOnAppForeground campaign and this bare start, exactly one
        // activity is launched.
        service.withIntent(start).startCommand(0, 5);
        assertNotNull(shadowOf(app).getNextStartedActivity());
        assertNull(shadowOf(app).getNextStartedActivity());
        service.destroy();
    }

    /**
     * Builds CampaignActivity and runs it through setup, with the campaign passed as the
     * EXTRA_BEACON_DATA extra.
     */
    private ActivityController<CampaignActivity> open(Campaign campaign) {
        return Robolectric.buildActivity(CampaignActivity.class,
                new Intent(app, CampaignActivity.class).putExtra(CampaignActivity.EXTRA_BEACON_DATA, campaign)).setup();
    }

    private static String base64(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    @Test
    public void campaignScreenLoadsTheCampaignAndRunsItsCommands() throws Exception {
        PinchManager.getInstance().init(app);
        ActivityController<CampaignActivity> screen = open(campaign("m1", 1));
        CampaignActivity activity = screen.get();
        WebView web = activity.findViewById(R.id.webView);
        assertEquals("http://127.0.0.1/c.html", shadowOf(web).getLastLoadedUrl());
        // The client is called directly, as if the page were navigating. The calls below register
        // user data under Profile, post a named notification, report a tap, open an external link,
        // and follow a link flagged openInBrowser.
        WebViewClient client = shadowOf(web).getWebViewClient();

        client.shouldOverrideUrlLoading(web, "pinch://registeruserdata/Profile/" + base64("{\"Age\":5}"));
        client.shouldOverrideUrlLoading(web, "pinch://postnotification/Greeting/" + base64("hello"));
        client.shouldOverrideUrlLoading(web, "pinch://tapped/" + base64("custom"));
        client.shouldOverrideUrlLoading(web, "pinch://openexternal/https/shop.example");
        assertEquals("https://shop.example", shadowOf(activity).getNextStartedActivity().getDataString());
        client.shouldOverrideUrlLoading(web, "https://shop.example/?openInBrowser=true");
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());

        assertTrue(heard("pinchNotification {\"Name\":\"Greeting\",\"Data\":\"hello\"}"));
        assertTrue(heard("PinchEventOnPinchViewEvent custom"));
        // None of these commands finishes the screen.
        assertFalse(activity.isFinishing());
        // Both effects are asynchronous: Profile must reach the server's stored UserData, and
        // status 1 must be posted.
        await(() -> server.install(pinchId()).getAsJsonObject("UserData").has("Profile") && statuses().contains(1));
        screen.pause().stop().destroy();
    }

    /**
     * Opens a fresh screen, applies one way of closing it and idles so that posted work runs. It
     * then requires the screen to be finishing before tearing it down.
     */
    private void closeAndCheck(Campaign campaign, java.util.function.Consumer<CampaignActivity> how) {
        ActivityController<CampaignActivity> screen = open(campaign);
        how.accept(screen.get());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
    }

    /**
     * Feeds a URL to the screen's web client, as a page navigation would.
     */
    private static void load(CampaignActivity screen, String url) {
        WebView web = screen.findViewById(R.id.webView);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
    }

    @Test
    public void campaignScreenClosesOrDeletesEachWay() throws Exception {
        PinchManager pinch = PinchManager.getInstance();
        pinch.init(app);
        pinch.setEnabled(true);
        pinch.pinchSimulateCampaign(campaign("m1", 2));
        Campaign current = pinch.pinchGetCurrentCampaign();

        // Each of the four ways below closes without deleting: a close: URL, back, a
        // UserCloseCampaign on the bus, and the close icon confirmed through its dialog.
        closeAndCheck(current, screen -> load(screen, "close:"));
        closeAndCheck(current, CampaignActivity::onBackPressed);
        closeAndCheck(current, screen -> PinchManager.eventBus.post(new UserCloseCampaign()));
        // The view type is set to 1 before the close-icon way, which is confirmed by clicking the
        // alert dialog's positive button.
        current.setViewType(1);
        closeAndCheck(current, screen -> {
            screen.findViewById(R.id.icon_close).performClick();
            ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        });
        // Every close fires the closed event once and leaves the campaign current. Only the two
        // deleting ways below clear it.
        assertEquals(4, heardTimes("PinchEventOnCampaignClosed"));
        assertNotNull(pinch.pinchGetCurrentCampaign());

        closeAndCheck(current, screen -> load(screen, "delete:"));
        closeAndCheck(current, screen -> PinchManager.eventBus.post(new UserDeleteCampaign()));
        assertEquals(2, heardTimes("PinchEventOnCampaignDeleted"));
        assertNull(pinch.pinchGetCurrentCampaign());
        // Statuses 2 and 4 reach the server after these closes and deletes.
        await(() -> statuses().contains(2) && statuses().contains(4));
    }

    @Test
    public void hostCampaignCalls() {
        PinchManager pinch = PinchManager.getInstance();
        pinch.init(app);
        pinch.setEnabled(true);
        pinch.pinchSimulateCampaign(campaign("m1", 1));
        assertTrue(heard("PinchEventOnCampaignReceived"));
        shadowOf(app).clearNextStartedActivities();

        pinch.pinchOpenCampaign();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals("m1", ((Campaign) opened.getSerializableExtra(CampaignActivity.EXTRA_BEACON_DATA)).getMessageId());
        pinch.pinchCloseCampaign();
        assertEquals("m1", pinch.pinchGetCurrentCampaign().getMessageId());
        pinch.pinchDeleteCampaign();
        assertNull(pinch.pinchGetCurrentCampaign());

        Campaign external = campaign("m3", 3);
        external.setCampaignWebUrl("https://shop.example/offer");
        pinch.pinchSimulateCampaign(external);
        // The launched intent's data is the campaign's web URL.
        assertEquals("https://shop.example/offer", shadowOf(app).getNextStartedActivity().getDataString());

        pinch.pinchSimulateCampaign(new Gson().fromJson("{\"MessageID\":\"m5\",\"MessageExpireSeconds\":60}", Campaign.class));
        assertEquals("m5", pinch.pinchGetCurrentCampaign().getMessageId());

        Campaign expired = campaign("m4", 1);
        // A negative expiry counts as already passed, so the campaign is never made current.
        expired.setMessageExpireSeconds(-1);
        pinch.pinchSimulateCampaign(expired);
        assertNull(pinch.pinchGetCurrentCampaign());
    }

    @Test
    public void aDisabledLibraryIgnoresCampaigns() {
        PinchManager pinch = PinchManager.getInstance();
        pinch.init(app);
        pinch.setEnabled(false);
        // Cleared so that a null next service shows the simulated campaign started nothing.
        shadowOf(app).clearStartedServices();

        pinch.pinchSimulateCampaign(campaign("m1", 1));

        assertFalse(heard("PinchEventOnCampaignReceived"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aPushedCampaignIsDecryptedAndProcessed() throws Exception {
        PinchManager.getInstance().init(app);
        PinchManager.getInstance().setEnabled(true);
        // The push payload is the campaign's JSON, encrypted with the app secret and placed in the
        // pinchData extra, where the service reads it.
        String encrypted = AESCrypt.encode("demo-secret", new Gson().toJson(campaign("push-1", 1)), "s7Awymk9UpaUTr5D");
        Intent push = new Intent(app, GCMIntentService.class).putExtra("pinchData", encrypted);

        // handleIntent runs the intent service's work on the test thread, so its effects are
        // visible right after.
        Robolectric.buildIntentService(GCMIntentService.class, push).create().handleIntent();

        assertTrue(heard("PinchEventOnCampaignReceived"));
        assertEquals("push-1", PinchManager.getInstance().pinchGetCurrentCampaign().getMessageId());
        // Statuses 0 and 6 are sent to the server for the pushed campaign.
        await(() -> statuses().contains(0) && statuses().contains(6));
    }

    @Test
    public void permissionScreenSavesTheChoiceAsksForLocationAndLinksTheTerms() {
        // These settings turn on the library's own permission screen and style it. The colour
        // string is ARGB, so #FF00FF00 is opaque green, matching Color.GREEN below.
        setting(Const.SETTING_HANDLE_AUTH, "true");
        setting(Const.SETTING_TERMS_URL, "http://127.0.0.1/terms.html");
        setting(Const.SETTING_TERMS_COLOR, "#FF00FF00");
        PinchManager.getInstance().init(app);

        PermissionActivity activity = answerPermissionScreen(true);

        assertTrue(PinchManager.getInstance().getEnabled());
        assertTrue(PinchManager.getInstance().getHasAskedLocationPermission());
        assertTrue(heard("PinchEventOnPermissionChanged true"));
        // The location permission is the second entry in the screen's permission request.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[1]);
        assertEquals(Color.GREEN, ((TextView) activity.findViewById(R.id.permissionTitle)).getCurrentTextColor());
        activity.findViewById(R.id.permissionsLink).performClick();
        // Tapping the link starts TermsActivity, whose content view holds a WebView as its first
        // child.
        TermsActivity terms = Robolectric.buildActivity(TermsActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        WebView page = (WebView) ((ViewGroup) terms.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://127.0.0.1/terms.html", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void bluetoothIsAskedForWhenOffAndTheServerSaysSo() throws Exception {
        // With Bluetooth off, the prompt is only started after registration completes. So the test
        // waits for HashedDeviceData to be stored before reading the started activity.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        PinchManager.getInstance().init(app);
        PinchManager.getInstance().onResume();
        shadowOf(app).clearNextStartedActivities();

        await(() -> PinchManager.spManager.getString("HashedDeviceData") != null);
        Intent prompt = shadowOf(app).getNextStartedActivity();
        assertEquals(BluetoothEnableActivity.class.getName(), prompt.getComponent().getClassName());
        BluetoothEnableActivity activity = Robolectric.buildActivity(BluetoothEnableActivity.class, prompt).setup().get();
        // The prompt screen asks the system to turn Bluetooth on with a for-result intent.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void lifecycleAndSmallCalls() throws Exception {
        // With register events enabled, resume and pause each start the service with their action
        // and send an event to registerEvent.
        setting(Const.SETTING_ENABLE_REGISTER_EVENTS, "true");
        PinchManager pinch = PinchManager.getInstance();
        // onPause runs before init, and it must not throw.
        pinch.onPause();
        pinch.init(app);
        shadowOf(app).clearStartedServices();

        pinch.onResume();
        assertEquals(ChatHeadService.ACTION_RESUME, shadowOf(app).getNextStartedService().getAction());
        pinch.onPause();
        assertEquals(ChatHeadService.ACTION_PAUSE, shadowOf(app).getNextStartedService().getAction());
        await(() -> bodies("registerEvent").toString().contains("ApplicationResumed")
                && bodies("registerEvent").toString().contains("ApplicationResigned"));

        PinchManager.spManager.init(app, "demo-app", "demo-secret");
        pinch.saveUserDefaultString("color", "blue");
        // User defaults round-trip through spManager, and a removed key reads back as null.
        assertEquals("blue", pinch.getUserDefaultString("color"));
        pinch.removeUserDefaultString("color");
        assertNull(pinch.getUserDefaultString("color"));
        // The id is made once and kept, so two calls must agree.
        assertEquals(pinch.getAdvertisingId(), pinch.getAdvertisingId());
        assertNotNull(pinch.getAdvertisingId());

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(59.9);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Every provider gets the same fix, so the result does not depend on which provider
        // getLastKnownLocation prefers.
        for (String provider : locations.getAllProviders()) {
            shadowOf(locations).setLastKnownLocation(provider, here);
        }
        assertEquals(59.9, pinch.getLastKnownLocation().getLatitude(), 0.001);
        // Battery level is read from the sticky ACTION_BATTERY_CHANGED broadcast, so level 40 must
        // appear as BatteryLevel 40 in the serialized device data.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 40));
        assertTrue(new Gson().toJson(pinch.getCurrentBeaconDeviceData()).contains("\"BatteryLevel\":40"));
    }
}
