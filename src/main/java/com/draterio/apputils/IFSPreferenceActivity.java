/*
 * Builds a one-entry preference screen in code. The entry shows the current account's name as its
 * summary, and a click opens AccountManager's chooser listing the accounts AccountHelper has
 * stored, with the current one preselected. An OK result saves the chosen name as current and
 * turns Try Me mode off for the running process.
 */
package com.draterio.apputils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

/**
 * Preferences that begin with the account entry: it opens the system's account chooser, and the
 * chosen account becomes the current one.
 */
public class IFSPreferenceActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
        Preference account = new Preference(this);
        account.setTitle(R.string.preference_account);
        // Read once at creation, so the summary and the preselected account stay as they were
        // until the activity is created again.
        final IFSAccount current = AccountHelper.getCurrentAccount(this);
        if (current != null) {
            account.setSummary(current.getName());
        }
        account.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // A null account preselects nothing; the trailing nulls leave the chooser's other
                // options at their defaults.
                Account selected = current == null ? null : new Account(current.getName(), AccountHelper.ACCOUNT_TYPE);
                startActivityForResult(AccountManager.newChooseAccountIntent(selected,
                        AccountHelper.getAccounts(IFSPreferenceActivity.this), null, null, null, null, null),
                        AccountHelper.ACCOUNT_SELECTOR_REQUEST_ID);
                return true;
            }
        });
        screen.addPreference(account);
        setPreferenceScreen(screen);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == AccountHelper.ACCOUNT_SELECTOR_REQUEST_ID && resultCode == RESULT_OK) {
            // The chooser was given only names from AccountHelper.getAccounts, so the result names
            // a stored account.
            AccountHelper.setCurrentAccount(this, data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
            ((IFSApplication) getApplication()).setTryMe(false);
        }
    }
}
