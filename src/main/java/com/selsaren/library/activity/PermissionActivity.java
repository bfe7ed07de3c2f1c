/*
 * Shows an opt-in screen with a checkbox, optionally tinted by a configured color, and a link that
 * opens TermsActivity. Pressing Next first stores the checkbox state through the shared
 * SharedPrefManager and posts an OnPermissionChanged event on the default EventBus. It asks for
 * coarse and fine location only when the box is ticked, the device runs API 23 or later and fine
 * location is not yet granted; every other path finishes at once. The permission result callback
 * then closes the screen whatever the user chose.
 */
package com.selsaren.library.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.selsaren.library.Const;
import com.selsaren.library.R;
import com.selsaren.library.event.OnPermissionChanged;
import com.selsaren.library.eventbus.EventBus;
import com.selsaren.library.manager.PinchManager;
import com.selsaren.library.manager.SharedPrefManager;
import com.selsaren.library.util.PinchUtil;

public class PermissionActivity extends BaseActivity {

    private SharedPrefManager spManager;

    /**
     * Request code for the location prompt; onRequestPermissionsResult never checks it, so any
     * result closes the screen.
     */
    private static final int MY_PERMISSIONS_REQUEST_LOCATION = 1;

    private Activity permissionActivity = null;

    private TextView locationDesc;
    private TextView permissionTitle;
    private TextView permissionsLink;
    private Button buttonNext;
    private CheckBox allowCheckbox;
    private ImageView permissionImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Kept so the anonymous click listener can call checkSelfPermission on this activity.
        permissionActivity = this;

        // Read from a static field on PinchManager, so it must be set before this screen opens, or
        // the first Next press throws NullPointerException.
        spManager = PinchManager.spManager;

        setContentView(R.layout.activity_permission);

        locationDesc = (TextView) findViewById(R.id.locationDesc);
        permissionTitle = (TextView) findViewById(R.id.permissionTitle);
        buttonNext = (Button) findViewById(R.id.buttonNext);
        allowCheckbox = (CheckBox) findViewById(R.id.allowCheckbox);

        // TextUtils.isEmpty covers both null and empty and leaves the layout's colors in place; a
        // non-empty value that Color.parseColor cannot read throws IllegalArgumentException here.
        String termsColor = PinchUtil.setupSetting(this, Const.SETTING_TERMS_COLOR);
        if(!TextUtils.isEmpty(termsColor))
        {

            permissionTitle.setTextColor(Color.parseColor(termsColor));
            buttonNext.setBackgroundColor(Color.parseColor(termsColor));
        }

        buttonNext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Saving and posting happen before any prompt, so the opt-in is recorded even if
                // the user then denies location.
                spManager.setEnablePinch(allowCheckbox.isChecked());
                EventBus.getDefault().post(new OnPermissionChanged(allowCheckbox.isChecked()));

                if(allowCheckbox.isChecked())
                {
                    // Below API 23 location permissions are granted at install time, so there is
                    // nothing to ask.
                    if(Build.VERSION.SDK_INT >= 23) {

                        // Only fine location is checked; when it is already granted the prompt is
                        // skipped and the screen closes.
                        if (permissionActivity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                                != PackageManager.PERMISSION_GRANTED) {

                            String[] permissions = {
                                    Manifest.permission.ACCESS_COARSE_LOCATION,
                                    Manifest.permission.ACCESS_FINE_LOCATION
                            };

                            requestPermissions(permissions,MY_PERMISSIONS_REQUEST_LOCATION);
                        }
                        else {

                            finish();
                        }
                    }
                    else
                    {
                        finish();
                    }
                }
                else
                {
                    finish();
                }
            }
        });

        permissionsLink = (TextView) findViewById(R.id.permissionsLink);

        permissionsLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                startActivity(new Intent(PermissionActivity.this,TermsActivity.class));
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Finishes regardless of request code or grant results, so a denial leaves the stored
        // opt-in unchanged.
        finish();
    }
}
