/*
 * Hosts SettingFragment below a back button. Both that button and the hardware back key finish
 * with RESULT_OK.
 */
package com.zenvetia.bcr.worldcard.activities;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import com.zenvetia.bcr.worldcard.interfaces.setting.SettingFragment;
import com.zenvetia.bcr.worldcard.lite.R;

public class SettingActivity extends FragmentActivity {
    public static final int REQUEST_CODE_SETTING = 9009;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        FrameLayout fl_BackButton = (FrameLayout) findViewById(R.id.frameLayout_BackButton);
        fl_BackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The caller always receives RESULT_OK, whatever happened on the settings screen.
                setResult(RESULT_OK);
                finish();
            }
        });

        // SettingFragment is assigned to an android.app.Fragment, so it goes through the framework
        // getFragmentManager rather than the support manager that FragmentActivity also offers.
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment fragment = new SettingFragment();
        ft.replace(R.id.frameLayout_SettingFragment, fragment);
        ft.commit();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(RESULT_OK);
            finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
}
