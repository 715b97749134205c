package com.draterio.apputils.db;

import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

/**
 * One database transaction. Nothing written between begin and commit stays unless commit runs;
 * rollback undoes it all.
 */
public final class Transaction {

    private final SQLiteDatabase db;
    private boolean active;

    Transaction(SQLiteDatabase db) {
        this.db = db;
    }

    public void begin() {
        db.beginTransaction();
        active = true;
    }

    public void commit() {
        db.setTransactionSuccessful();
        end();
    }

    public void rollback() {
        end();
    }

    private void end() {
        active = false;
        db.endTransaction();
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Returns the new row id. A row the table rejects throws SQLException.
     */
    public long insert(String table, ContentValues values) throws SQLException {
        return db.insertOrThrow(table, null, values);
    }

    public int update(String table, ContentValues values, String where, String[] whereArgs) {
        return db.update(table, values, where, whereArgs);
    }

    public int delete(String table, String where, String[] whereArgs) {
        return db.delete(table, where, whereArgs);
    }
}
