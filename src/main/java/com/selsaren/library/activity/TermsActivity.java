/*
 * Builds its whole screen from one WebView, which loads the address setupSetting reads from the
 * host's manifest meta-data, or "" when none is set.
 */
package com.selsaren.library.activity;

import android.os.Bundle;
import android.webkit.WebView;

import com.selsaren.library.Const;
import com.selsaren.library.util.PinchUtil;

/**
 * Shows the page of the TermsUrl setting.
 */
public class TermsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl(PinchUtil.setupSetting(this, Const.SETTING_TERMS_URL));
    }
}
