/*
 * Stores each signed-in account as Gson JSON in one private SharedPreferences file, under
 * "account." plus the account's name, and keeps the current account's name under "current".
 * Accounts are listed by scanning the keys for that prefix and turned into Android Account objects
 * of ACCOUNT_TYPE for the system account chooser.
 */
package com.draterio.apputils;

import android.accounts.Account;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * Keeps the accounts that signed in on this device and which of them is current.
 */
public final class AccountHelper {

    /**
     * Request code of the account chooser that IFSPreferenceActivity starts.
     */
    public static final int ACCOUNT_SELECTOR_REQUEST_ID = 1001;
    static final String ACCOUNT_TYPE = "com.draterio.accountmanager10";

    private static final String PREFERENCES = "com.draterio.apputils.accounts";
    private static final String KEY_CURRENT = "current";
    private static final String KEY_ACCOUNT = "account.";
    private static final Gson GSON = GsonParser.createGsonParser();

    private AccountHelper() {
    }

    /**
     * Null when no account has signed in.
     */
    public static IFSAccount getCurrentAccount(Context context) {
        // With no current name the key becomes "account.null", which is normally absent, so Gson
        // is given null and returns null.
        return getAccount(context, preferences(context).getString(KEY_CURRENT, null));
    }

    static IFSAccount getAccount(Context context, String name) {
        return GSON.fromJson(preferences(context).getString(KEY_ACCOUNT + name, null), IFSAccount.class);
    }

    static void saveAccount(Context context, IFSAccount account) {
        // Saving an account whose name is already stored overwrites it, so there is one entry per
        // name; commit writes before returning.
        preferences(context).edit().putString(KEY_ACCOUNT + account.getName(), GSON.toJson(account)).commit();
    }

    static void setCurrentAccount(Context context, String name) {
        preferences(context).edit().putString(KEY_CURRENT, name).commit();
    }

    static ArrayList<Account> getAccounts(Context context) {
        ArrayList<Account> accounts = new ArrayList<Account>();
        for (String key : preferences(context).getAll().keySet()) {
            if (key.startsWith(KEY_ACCOUNT)) {
                // The key "account.ann@host:8080" yields the name "ann@host:8080".
                accounts.add(new Account(key.substring(KEY_ACCOUNT.length()), ACCOUNT_TYPE));
            }
        }
        return accounts;
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
