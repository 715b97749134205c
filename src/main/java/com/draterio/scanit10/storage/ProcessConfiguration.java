package com.draterio.scanit10.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.draterio.apputils.CloudResource;
import com.draterio.apputils.db.DbHelper;
import com.draterio.apputils.db.IDbObject;
import com.draterio.apputils.db.Transaction;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of process_configuration_tab. Rows of one process are read together by processId, sorted
 * by item_order. A rowId of 0 means not yet stored.
 */
public final class ProcessConfiguration extends CloudResource implements IDbObject {

	public static final String TABLE_NAME = "process_configuration_tab";
	public static final String COL_ITEM_ID = "item_id"; 
	public static final String COL_PROCESS_ID = "process_id"; 
	public static final String COL_ITEM_ORDER = "item_order"; 
	public static final String COL_ITEM_ACTIONS = "item_actions";
	/**
	 * item_order is an integer column, so this sorts numerically: 2 comes before 10.
	 */
	private static final String DEFAULT_ORDER_BY = COL_ITEM_ORDER + " asc";
	
	/**
	 * Each column is read by name in the Cursor constructor. A missing one makes getColumnIndex
	 * return -1.
	 */
	public static final String[] ALL_TABLE_COLUMNS = { 
		_ID,
		COL_ITEM_ID,
		COL_PROCESS_ID, 
		COL_ITEM_ORDER,  
		COL_ITEM_ACTIONS
	};

	private long rowId;
	private String itemId;
	private String processId; 
	/**
	 * Boxed, but the column is not null. getInt always fills it from a row, and a null here makes
	 * the table reject save.
	 */
	private Integer itemOrder; 
	private String itemActions;
		
	ProcessConfiguration() {
	}

	ProcessConfiguration(Cursor c) {
		this.rowId = c.getLong(c.getColumnIndex(_ID));
		this.itemId = c.getString(c.getColumnIndex(COL_ITEM_ID));
		this.processId = c.getString(c.getColumnIndex(COL_PROCESS_ID));
		this.itemOrder = c.getInt(c.getColumnIndex(COL_ITEM_ORDER));
		this.itemActions = c.getString(c.getColumnIndex(COL_ITEM_ACTIONS));
	}
		
	public long getRowId() {
		return rowId;
	}

	public String getProcessId() {
		return processId;
	}

	public String getItemId() {
		return itemId;
	}

	public Integer getItemOrder() {
		return itemOrder;
	}

	public String getItemActions() {
		return itemActions;
	}

	public void save(Transaction tx) throws SQLException {
		ContentValues v = new ContentValues(4);
		v.put(COL_ITEM_ID, this.itemId);
		v.put(COL_PROCESS_ID, this.processId);
		v.put(COL_ITEM_ORDER, this.itemOrder);
		v.put(COL_ITEM_ACTIONS, this.itemActions);

		// Autoincrement ids start at 1, so 0 never names a stored row. Every column is declared
		// not null.
		if (this.rowId == 0)
			this.rowId = tx.insert(TABLE_NAME, v);
		else
			tx.update(TABLE_NAME, v, _ID + " = ?", new String[] { Long.toString(this.rowId) });
	}

	/**
	 * Gets all Process Configuration  objects of a process as a Cursor
	 * 
	 * @param context
	 *            the application context.
	 * @param processId
	 *            the process to select by.
	 * @return a cursor over the Process Configurations of the process.
	 * @throws SQLException
	 */
	public static Cursor getAllAsCursor(Context context, String processId) throws SQLException {
		// processId is bound as an argument. Only rows of that process come back, lowest
		// item_order first.
		return DbHelper.query(context, TABLE_NAME, ALL_TABLE_COLUMNS, COL_PROCESS_ID + " = ?", 
				new String[] { processId }, DEFAULT_ORDER_BY);
	}

	/**
	 * Gets all Process Configuration  objects of a process as a List
	 * 
	 * @param context
	 *            the application context.
	 * @param processId
	 *            the process to select by.
	 * @return the Process Configurations of the process.
	 * @throws SQLException
	 */
	public static List<ProcessConfiguration> getAllAsList(Context context, String processId) throws SQLException {
		List<ProcessConfiguration> list = new ArrayList<ProcessConfiguration>();
		Cursor c = getAllAsCursor(context, processId);

		// A process with no rows yields an empty list.
		if (c.moveToFirst()) {
			do {
				ProcessConfiguration b = new ProcessConfiguration(c);
				list.add(b);
			} while (c.moveToNext());
		}

		if (c != null)
			c.close();

		return list;
	}

	/**
	 * Deletes all Process Configuration  objects
	 * 
	 * @param tx
	 *            the Transaction to use.
	 * @return the number of deleted rows.
	 */
	public static int deleteAll(Transaction tx) {
		String where = null;
		String[] whereArgs = null;
		// A null where clause deletes every row of every process.
		return tx.delete(TABLE_NAME, where, whereArgs); 
	}	

	@Override
	public void doCreate(SQLiteDatabase db) {
		new DbCreator().doCreate(db);				
	}

	@Override
	public void doUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		new DbCreator().doUpgrade(db, oldVersion, newVersion);
	}

	// ---- create / upgrade database
	static class DbCreator {

		public void doCreate(SQLiteDatabase db) {
			String createTableText = "create table " + TABLE_NAME + " ("
					+ _ID + " integer primary key autoincrement,\n   "
					+ COL_ITEM_ID + " text not null,\n   "
					+ COL_PROCESS_ID + " text not null,\n   "
					+ COL_ITEM_ORDER + " integer not null,\n   "
					+ COL_ITEM_ACTIONS + " text not null)";

			db.execSQL(createTableText);
		}

		public void doUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
