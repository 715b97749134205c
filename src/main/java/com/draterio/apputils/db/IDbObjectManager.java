package com.draterio.apputils.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * Describes a database: its file name, its schema version and how its tables are created and
 * upgraded.
 */
public interface IDbObjectManager {

    int getDbVersion();

    String getDbName();

    void doCreate(SQLiteDatabase db);

    void doUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
}
