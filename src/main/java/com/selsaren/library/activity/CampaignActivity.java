/*
 * Shows a Campaign passed as an intent extra in a WebView, laid out as a popover or full screen
 * depending on its view type. When it opens, it reports an OPENED status, a PinchManager event and
 * an EventBus post. Links in the page act as commands: pinch: URLs dispatch delete, close,
 * open-external, user-data, notification and generic events, and delete:, close: and
 * openInBrowser=true are handled directly. Every way of leaving the screen ends in
 * setResult(boolean, AlertDialog), which posts the matching event and status, then finishes the
 * activity.
 */
package com.selsaren.library.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.selsaren.library.Const;
import com.selsaren.library.R;
import com.selsaren.library.api.dto.beacon.Campaign;
import com.selsaren.library.event.OnCampaignClosed;
import com.selsaren.library.event.OnCampaignDeleted;
import com.selsaren.library.event.OnCampaignReceived;
import com.selsaren.library.event.UserCloseCampaign;
import com.selsaren.library.event.UserDeleteCampaign;
import com.selsaren.library.eventbus.EventBus;
import com.selsaren.library.manager.ApiManager;
import com.selsaren.library.manager.PinchManager;
import com.selsaren.library.manager.SharedPrefManager;
import com.selsaren.library.util.Timber;

public class CampaignActivity extends BaseActivity  {
    public static final String EXTRA_BEACON_DATA = "EXTRA_BEACON_DATA";

    private Campaign data;
    private WebView webView;
    private ImageView iconClose;
    private RelativeLayout campaignContainer;
    /**
     * spManager and apiManager are taken from static PinchManager fields, so PinchManager must be
     * set up before this activity starts.
     */
    private SharedPrefManager spManager = PinchManager.spManager;
    private ApiManager apiManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        apiManager = PinchManager.apiManager;
        // Registered first so that UserCloseCampaign and UserDeleteCampaign posts reach onEvent
        // while the activity lives. It is unregistered in onDestroy.
        EventBus.getDefault().register(this);
        PinchManager.getInstance().onResume();

        // The extra is required. Without it, getExtras or data.getViewType below would throw.
        data = (Campaign)getIntent().getExtras().get(EXTRA_BEACON_DATA);
        PinchManager.getInstance().sendEvent("PinchEventOnCampaignOpened", new Gson().toJson(data));
        EventBus.getDefault().post(new OnCampaignReceived(data));
        // Only FULLSCREEN and POPOVER set a layout. For other view types no content view is set
        // here, and if the webView lookup returns null, all view setup below is skipped.
        switch (data.getViewType()) {
            case Const.CAMPAIGNSHOWFULLSCREEN:
				setContentView(R.layout.activity_campaign_full);
                break;
            case Const.CAMPAIGNSHOWPOPOVER:
                setContentView(R.layout.activity_campaign);
                break;
        }

        apiManager.registerCampaignStatus(data.getMessageId(), Const.STATUS_CAMPAIGNOPENED);

        webView= ((WebView)findViewById(R.id.webView));
        if(webView!= null){
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);

            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setUseWideViewPort(true);

            // Mixed-content mode exists from API 21, so older devices keep the WebView default.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            }

            webView.loadUrl(data.getCampaignWebUrl());

            webView.getSettings().setSupportMultipleWindows(true);

            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    super.onProgressChanged(view, newProgress);
                    // The page is only revealed once loading reports 100 percent.
                    if (newProgress == 100) {
                        webView.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onCloseWindow(WebView window) {
                    super.onCloseWindow(window);

                    // A page-initiated window close goes to the same dialog as the close icon.
                    showCloseDialog();
                }
            });

            webView.setWebViewClient(new WebViewClient() {

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    boolean overrideLoading = false;
                    try {
                        Timber.d("onLoadResource " + url);

                        String pinchUrl = "pinch:";

                        if (url.startsWith(pinchUrl)){
                            overrideLoading = true;

                            String sanitizedUrl = url.replaceFirst(pinchUrl+"//", "").replaceFirst(pinchUrl,"");
                            String[] pinchArgs = sanitizedUrl.split("/");
                            String pinchCommand= "";
                            String pinchData = null;
                            String pinchData2 = null;

                            // The command is lower-cased, so "Close" and "close" both match.
                            if(pinchArgs.length> 0) pinchCommand = pinchArgs[0].toLowerCase();
                            if(pinchArgs.length> 1) pinchData = pinchArgs[1];
                            if(pinchArgs.length> 2) pinchData2 = pinchArgs[2];

                            if (pinchArgs.length > 0) {
                                switch (pinchCommand) {
                                    case "delete":
                                        setResult(false, null);
                                        break;
                                    case "close":
                                        setResult(true, null);
                                        break;
                                    case "openexternal":

                                        String finalUrl = pinchData+ "://"+pinchData2;
                                        try {
                                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(finalUrl));
                                            startActivity(intent);
                                        } catch (ActivityNotFoundException ex){
                                            Timber.e("No application found to handle the intent", ex);
                                            webView.loadUrl(finalUrl);
                                        }
                                        break;

                                    case "registeruserdata":

                                        try {
                                            // The third segment is Base64 text decoded as UTF-8.
                                            // It is passed with the second segment to
                                            // pinchRegisterUserData, and failures are logged
                                            // without closing the campaign.
                                            byte[] data = Base64.decode(pinchData2, Base64.DEFAULT);
                                            String text = new String(data, "UTF-8");
                                            PinchManager.getInstance().pinchRegisterUserData(text, pinchData);
                                        } catch (Exception e){
                                            Timber.e("Pinch", "Failed on register userdata", e);
                                        }
                                        break;

                                    case "postnotification":
                                        try {
                                            byte[] data = Base64.decode(pinchData2, Base64.DEFAULT);
                                            String text = new String(data, "UTF-8");

                                            // Sends {"Name": second segment, "Data": decoded third
                                            // segment} as a pinchNotification event.
                                            JsonObject notification = new JsonObject();

                                            notification.addProperty("Name", pinchData);
                                            notification.addProperty("Data", text);
                                            PinchManager.getInstance().sendEvent("pinchNotification", new Gson().toJson(notification));
                                        } catch (Exception e){
                                            Timber.e("Pinch", "Failed on register userdata", e);
                                        }
                                        break;

                                    default:
                                        // Any other command sends its Base64-decoded second
                                        // segment as a view event. Decoding errors fall through to
                                        // the outer catch.
                                        byte[] data = Base64.decode(pinchData, Base64.DEFAULT);
                                        String text = new String(data, "UTF-8");
                                        PinchManager.getInstance().sendEvent("PinchEventOnPinchViewEvent", text);
                                        break;
                                }
                            }

                        }

                        // These checks run whatever the pinch: branch did. A delete: or close: URL
                        // ends the campaign, and any URL containing openInBrowser=true goes to an
                        // external viewer, falling back to the WebView.
                        if(url.startsWith("delete:")){
                            overrideLoading = true;
                            Timber.d("Request to delete the campaign");
                            setResult(false,null);
                        } else if (url.startsWith("close:")) {
                            overrideLoading = true;
                            Timber.d("Request to close the campaign");
                            setResult(true,null);
                        }
                        else if (url.contains("openInBrowser=true")){
                            overrideLoading = true;
                            Timber.d("Request to start external browser with url "+url);
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                startActivity(intent);
                            } catch (ActivityNotFoundException ex){
                                Timber.e("No application found to handle the intent", ex);
                                webView.loadUrl(url);
                            }

                        }
                    } catch (Exception ex) {
                        Timber.e("Error in onLoadResource", ex);
                    }
                    return overrideLoading;
                }
            });

            RelativeLayout.LayoutParams webViewParams = (RelativeLayout.LayoutParams)webView.getLayoutParams();


            iconClose = (ImageView)findViewById(R.id.icon_close);

            switch (data.getViewType()){
                case Const.CAMPAIGNSHOWPOPOVER:
                    Integer webViewMarginTop = ConvertDPToPixels(spManager.getWebViewMarginTop());

                    // Width is 90% of the screen width and the left margin is 6% of that width,
                    // with height 1.3 times the width. For example, 400 dp at density 2 gives 720
                    // px wide, 43 px left margin and 936 px high.
                    int webViewWidth = getResources().getConfiguration().screenWidthDp;
                    float webViewCalculatedWidth = ConvertDPToPixelsFloat(webViewWidth) * 0.9f;
                    Float webViewCalculatedLeftMargin = (0.06f) * webViewCalculatedWidth;
                    webViewParams.setMargins(webViewCalculatedLeftMargin.intValue(), webViewMarginTop, 0, webViewParams.bottomMargin);
                    webViewParams.width = (int)webViewCalculatedWidth;
                    webViewParams.height = (int)(webViewCalculatedWidth*1.3);


                    iconClose.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showCloseDialog();
                        }
                    });

                    RelativeLayout.LayoutParams iconCloseParams = (RelativeLayout.LayoutParams) iconClose.getLayoutParams();
                    // Puts the close icon 20 dp above the web view's top edge.
                    iconCloseParams.setMargins(iconCloseParams.leftMargin, webViewMarginTop- ConvertDPToPixels(20), iconCloseParams.rightMargin, iconCloseParams.bottomMargin);
                    iconClose.setLayoutParams(iconCloseParams);
                    break;
                case Const.CAMPAIGNSHOWFULLSCREEN:
                    // Full screen removes the top margin and hides the close icon, so here the
                    // page or the back button closes the campaign. Alpha 0 is tried on API 16 and
                    // above, with INVISIBLE as the fallback.
                    webViewParams.setMargins(webViewParams.leftMargin, 0, webViewParams.rightMargin, webViewParams.bottomMargin);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        try {
                            iconClose.setImageAlpha(0);
                        } catch (Exception ex) {
                            try {
                                iconClose.setVisibility(View.INVISIBLE);
                            } catch (Exception ex2) {
                            }
                        }
                    } else {
                        try {
                            iconClose.setVisibility(View.INVISIBLE);
                        } catch (Exception ex) {
                        }
                    }
                    break;
            }

            webView.setLayoutParams(webViewParams );
            campaignContainer = (RelativeLayout)findViewById(R.id.campaignContainer);

            // Tapping the container around the web view counts as a close, not a delete.
            campaignContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setResult(true, null);
                }
            });
        }
    }

    /**
     * closed true means CLOSED and OnCampaignClosed, and false means DELETED and
     * OnCampaignDeleted. The dialog, if one is passed, is dismissed before the events are sent.
     */
    private void setResult(boolean closed, AlertDialog alertDialog){

        if(campaignContainer!= null){
            try {
                campaignContainer.setAlpha(0.0f);
            } catch (Exception e){

            }
        }
        if(alertDialog!=null) {
            alertDialog.dismiss();
        }

        if(!closed){
            EventBus.getDefault().post(new OnCampaignDeleted(true));
        } else {
            EventBus.getDefault().post(new OnCampaignClosed(true));
        }

        apiManager.registerCampaignStatus(data.getMessageId(), closed ? Const.STATUS_CAMPAIGNCLOSED : Const.STATUS_CAMPAIGNDELETED);
        PinchManager.getInstance().sendEvent(closed ? "PinchEventOnCampaignClosed" : "PinchEventOnCampaignDeleted", new Gson().toJson(data));



        Intent returnIntent = new Intent();
        // This two-argument call is Activity.setResult(int, Intent), not a recursive call to this
        // method. It is followed by finish, so every path through here ends the activity.
        setResult(RESULT_OK, returnIntent);
        this.finish();
    }

    @Override
    public void onBackPressed() {
        // Back clears both reshow flags and then closes, without calling super; the activity ends
        // in setResult instead.
        if(data!= null){
            data.setShowCampOnAppLaunch(false);
            data.setShowCampOnAppForeground(false);
        }
        setResult(true,null);
    }

    /**
     * Receives close and delete requests posted on the EventBus after registration in onCreate.
     */
    public void onEvent(UserCloseCampaign event) {
        setResult(true,null);
    }

    public void onEvent(UserDeleteCampaign event) {
        setResult(false,null);

    }

    private void showCloseDialog(){

        // The reshow flags are cleared before choosing, so the campaign will not be shown again on
        // launch or foreground whichever button is picked.
        if(data!= null){
            data.setShowCampOnAppLaunch(false);
            data.setShowCampOnAppForeground(false);
        }

        // With the event bubble disabled, no dialog is shown and the campaign is deleted directly.
        if(data!= null && data.getShowEventBubble()) {
            new AlertDialog.Builder(CampaignActivity.this)
                    .setMessage(R.string.campaign_dialog_title)
                    .setPositiveButton(R.string.campaign_dialog_close, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            setResult(true, (AlertDialog) dialog);
                        }
                    })
                    .setNegativeButton(R.string.campaign_dialog_delete, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            setResult(false, (AlertDialog) dialog);
                        }
                    })
                    .show();
        }
        else {
            setResult(false,null);
        }
    }

    private int ConvertDPToPixels(int valueInDp){
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Rounds to the nearest pixel. For example, 20 dp at density 2.625 is 52.5 px, which
        // rounds to 53.
        int valueInPixels = Math.round(valueInDp * metrics.density);
        return valueInPixels;
    }
    private float ConvertDPToPixelsFloat(int valueInDp){
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Unrounded version used for the popover width, so the 90% and 6% factors apply before any
        // truncation.
        float valueInPixels = valueInDp * metrics.density;
        return valueInPixels;
    }


    @Override
    protected void onResume() {
        // Forwards lifecycle changes to PinchManager, as onCreate does on start and onPause does
        // when the activity leaves the foreground.
        PinchManager.getInstance().onResume();

        super.onResume();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        PinchManager.getInstance().onPause();

        super.onPause();
    }
}
