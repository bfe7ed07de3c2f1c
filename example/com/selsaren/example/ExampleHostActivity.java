package com.selsaren.example;

import android.app.Activity;
import android.os.Bundle;

import com.selsaren.library.manager.PinchManager;

/**
 * A host app's part: a listener printing each event, start-up, the permission question, detection,
 * and the lifecycle calls.
 */
public class ExampleHostActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PinchManager pinch = PinchManager.getInstance();
        pinch.setListener((event, data) -> System.out.println("event: " + event + (data == null ? "" : " " + data)));
        pinch.init(getApplicationContext());
        pinch.askPermissionsIfNotAsked();
        pinch.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        PinchManager.getInstance().onResume();
    }

    @Override
    protected void onPause() {
        PinchManager.getInstance().onPause();
        super.onPause();
    }
}
