/*
 * Exposes one SQLite database, described by the subclass through onProviderStart, both as a
 * ContentProvider and directly to DbHelper through getDatabase. Each provider call maps the uri's
 * last path segment to a table. SQLiteOpenHelper opens the database lazily and calls the manager's
 * doCreate when the file is new, or doUpgrade when its stored version is older than getDbVersion.
 */
package com.draterio.apputils.providers.dataprovider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.draterio.apputils.db.IDbObjectManager;

/**
 * The app's database as a ContentProvider, declared in the manifest with the authority
 * "<package>.dataprovider". A uri's last path segment names the table.
 */
public abstract class DataProvider extends ContentProvider {

    private SQLiteOpenHelper helper;

    /**
     * Runs first when the provider starts and describes the database to open.
     */
    public abstract IDbObjectManager onProviderStart();

    public static String getAuthority(Context context) {
        return context.getPackageName() + ".dataprovider";
    }

    @Override
    public boolean onCreate() {
        final IDbObjectManager manager = onProviderStart();
        // No database is opened here; the first getDatabase call creates or upgrades it.
        helper = new SQLiteOpenHelper(getContext(), manager.getDbName(), null, manager.getDbVersion()) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                manager.doCreate(db);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                manager.doUpgrade(db, oldVersion, newVersion);
            }
        };
        return true;
    }

    public SQLiteDatabase getDatabase() {
        return helper.getWritableDatabase();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // A uri ending in /orders queries the table orders; no grouping or having is applied.
        return getDatabase().query(uri.getLastPathSegment(), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any uri.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The new row id is appended to the request uri, so row 7 in .../orders returns
        // .../orders/7; a rejected row throws SQLException rather than yielding -1.
        return ContentUris.withAppendedId(uri, getDatabase().insertOrThrow(uri.getLastPathSegment(), null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return getDatabase().delete(uri.getLastPathSegment(), selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return getDatabase().update(uri.getLastPathSegment(), values, selection, selectionArgs);
    }
}
