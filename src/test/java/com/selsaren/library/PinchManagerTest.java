package com.selsaren.library;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.selsaren.library.manager.PinchManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PinchManagerTest {

    @Test
    public void initTellsTheListener() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString(Const.SETTING_SERVER, "http://127.0.0.1:9/api/");
        List<String> events = new ArrayList<>();
        PinchManager.getInstance().setListener((event, data) -> events.add(event));

        PinchManager.getInstance().init(app);

        assertTrue(events.contains("PinchEventOnInitialized"));
    }
}
