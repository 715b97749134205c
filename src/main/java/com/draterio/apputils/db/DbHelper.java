/*
 * Gives direct SQLite access to the app's database, which the DataProvider subclass owns; each
 * call reaches the database through a ContentProviderClient on the provider's authority, then
 * queries it or wraps it in a Transaction. A separate preferences file records which account's
 * data the database holds, so the current account can be compared against it.
 */
package com.draterio.apputils.db;

import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.draterio.apputils.IFSAccount;
import com.draterio.apputils.providers.dataprovider.DataProvider;

/**
 * Reaches the app's database through its DataProvider, which Android creates on the first use of
 * its authority.
 */
public final class DbHelper {

    private static final String PREFERENCES = "com.draterio.apputils.db";
    private static final String KEY_ACCOUNT = "account";

    private DbHelper() {
    }

    public static Cursor query(Context context, String table, String[] columns, String orderBy) {
        return query(context, table, columns, null, null, orderBy);
    }

    public static Cursor query(Context context, String table, String[] columns, String where, String[] whereArgs) {
        return query(context, table, columns, where, whereArgs, null);
    }

    public static Cursor query(Context context, String table, String[] columns, String where, String[] whereArgs,
            String orderBy) {
        // No grouping or having clause is passed.
        return getDatabase(context).query(table, columns, where, whereArgs, null, null, orderBy);
    }

    public static Transaction createTransaction(Context context) {
        return new Transaction(getDatabase(context));
    }

    /**
     * True when the database was last initialized for this account.
     */
    public static boolean isDbValidForAccount(Context context, IFSAccount account) {
        // A null account is never valid, and the stored name is null until setDbAccount first
        // runs, so before then every account fails.
        return account != null
                && account.getName().equals(preferences(context).getString(KEY_ACCOUNT, null));
    }

    /**
     * Records that the database now holds the data of this account.
     */
    public static void setDbAccount(Context context, IFSAccount account) {
        // The account must not be null, since its name is what gets stored.
        preferences(context).edit().putString(KEY_ACCOUNT, account.getName()).commit();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private static SQLiteDatabase getDatabase(Context context) {
        ContentProviderClient client = context.getContentResolver()
                .acquireContentProviderClient(DataProvider.getAuthority(context));
        try {
            // getLocalContentProvider returns the provider object only when it runs in this
            // process; the cast requires the authority to belong to a DataProvider subclass.
            return ((DataProvider) client.getLocalContentProvider()).getDatabase();
        } finally {
            client.release();
        }
    }
}
