/*
 * Shows the system's request to turn Bluetooth on as soon as it is created.
 */
package com.selsaren.library.activity;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;

/**
 * Asks the user to turn Bluetooth on, then closes.
 */
public class BluetoothEnableActivity extends BaseActivity {

    private static final int REQUEST_ENABLE_BT = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result closes it, whether the user allowed Bluetooth or declined.
        finish();
    }
}
