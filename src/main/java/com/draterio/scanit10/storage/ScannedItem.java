/*
 * Stores records of scanned values in a SQLite table, where each row names a data item, a process
 * and a session by text id, plus an optional value. Static helpers read every row ordered by data
 * item id, or delete all rows inside a caller's transaction. getAllAsList turns the rows back into
 * DataItem objects. Table creation goes to the nested DbCreator, which the IDbObject callbacks
 * create on demand.
 */
package com.draterio.scanit10.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.draterio.apputils.CloudResource;
import com.draterio.apputils.db.DbHelper;
import com.draterio.apputils.db.IDbObject;
import com.draterio.apputils.db.Transaction;

import java.util.ArrayList;
import java.util.List;

public final class ScannedItem extends CloudResource implements IDbObject {

	// Column names
    public static final String COL_DATA_ITEM_ID	= "data_item_id";
    public static final String COL_PROCESS_ID 	= "process_id";
    public static final String COL_SESSION_ID 	= "session_id";
    public static final String COL_VALUE 		= "value";

    public static final String TABLE_NAME = "scanned_items_tab";
	public static final String[] ALL_TABLE_COLUMNS =   {BaseColumns._ID, 
														COL_DATA_ITEM_ID, 
														COL_PROCESS_ID, 
														COL_SESSION_ID,
														COL_VALUE};
	
	/**
	 * The id column is text, so the descending sort compares strings, not numbers: "9" comes
	 * before "10".
	 */
	private final static String DEFAULT_ORDER_BY = COL_DATA_ITEM_ID	+ " desc";
    
    /**
     * Package-private, so only code in this storage package can create instances.
     */
    ScannedItem() {
    	super();
    }

    public static Cursor getAllAsCursor(Context context) throws SQLException {
    	return DbHelper.query(context, TABLE_NAME, ALL_TABLE_COLUMNS, DEFAULT_ORDER_BY);
    }    
    
    public static List<DataItem> getAllAsList(Context context) throws SQLException {
		ArrayList<DataItem> list = new ArrayList<DataItem>();
		Cursor c = ScannedItem.getAllAsCursor(context);
		// moveToFirst is false on an empty table, which yields an empty list. Each row gives the
		// data item that it was scanned for.
		if (c.moveToFirst()) {
			do {
				// Looks up the DataItem whose COL_ITEM_ID matches this row's data_item_id text;
				// the other columns are not read here.
				DataItem item = DataItem.getByParam(context, DataItem.COL_ITEM_ID, c.getString(c.getColumnIndex(COL_DATA_ITEM_ID)));
				list.add(item);
			} while (c.moveToNext());
		}
		if (c != null)
			c.close();
		return list;
    }    
    
    // Batch operations
    public static int deleteAll(Transaction tx) {
		// A null where clause removes every row.
		return tx.delete(TABLE_NAME, null, null);
	}    
    
    public void doCreate(SQLiteDatabase db) {
    	new DbCreator().doCreate(db);
    }

    public void doUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	new DbCreator().doUpgrade(db, oldVersion, newVersion);
    }
    
    static class DbCreator {

    	public void doCreate(SQLiteDatabase db) {
    		// Only the value column may be null; an insert must supply all three id columns.
    		String createTableText = "create table " + TABLE_NAME + " (" + 
    				BaseColumns._ID + " integer primary key autoincrement,\n" +
    				COL_DATA_ITEM_ID + " text not null,\n" +
    				COL_PROCESS_ID + " text not null,\n" +
    				COL_SESSION_ID + " text not null,\n" +
    				COL_VALUE + " text)";
    		db.execSQL(createTableText);
    	}

    	/**
    	 * A schema version change leaves the existing table and its rows untouched.
    	 */
    	public void doUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    		// Do nothing...
    	}
    }
    
}
