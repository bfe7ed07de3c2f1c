package com.selsaren.library.activity;

import android.app.Activity;

/**
 * Base of the library's screens.
 */
public class BaseActivity extends Activity {
}
