/*
 * A preferences screen built from XML, with a try-me checkbox that reflects whether the
 * application is currently in try-me mode. Tapping the checkbox, or completing an account
 * selection, finishes the screen with RESULT_OK. MenuActivity starts this screen with CHANGE_USER
 * and reacts to that result by opening the login screen and closing itself.
 */
package com.draterio.scanit10.client;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

import com.draterio.apputils.AccountHelper;
import com.draterio.apputils.IFSPreferenceActivity;
import com.draterio.scanit10.R;
import com.draterio.scanit10.ScanItApplication;

/**
 * Activity for handling accounts and preferences.
 */
public class PreferenceActivity extends IFSPreferenceActivity {
    /**
     * Must match the checkbox key in R.xml.preferences, or findPreference returns null and
     * setChecked fails.
     */
    private static final String KEY_PREF_TRY_ME_MODE = "scanit.preferences.try_me";

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        addPreferencesFromResource(R.xml.preferences);

        final CheckBoxPreference cbTryMe = (CheckBoxPreference)findPreference(KEY_PREF_TRY_ME_MODE);
        boolean isTryMeActive = ((ScanItApplication)getApplication()).isTrying();

        cbTryMe.setChecked(isTryMeActive);

        // Every click, whether it checks or unchecks the box, calls switchToTryMe, so this control
        // only ever enters try-me mode.
        cbTryMe.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                switchToTryMe();
                return true;
            }
        });

        if (isTryMeActive) {
            setTitle(R.string.preference_label_tryme);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful account selection closes this screen; other results keep it open.
        if (requestCode == AccountHelper.ACCOUNT_SELECTOR_REQUEST_ID && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    public void switchToTryMe() {
        ScanItApplication app = ((ScanItApplication)getApplication());
        // Both flags are set before setResult and finish, so they are already in place when the
        // caller acts on RESULT_OK.
        app.setTryMe(true);
        app.setFirstRun(true);
        setResult(RESULT_OK);
        finish();
    }
}
