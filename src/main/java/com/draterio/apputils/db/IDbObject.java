package com.draterio.apputils.db;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

/**
 * A stored object that creates and upgrades its own table. _ID is the row id column of
 * BaseColumns.
 */
public interface IDbObject extends BaseColumns {

    void doCreate(SQLiteDatabase db);

    void doUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
}
