/*
 * Maps rows of menu_item_tab, each a labelled menu entry with a process id, a config id and a
 * sub-menu flag, to objects and back. Reads go through DbHelper.query, and the Cursor constructor
 * copies each row field by field. save writes the fields through the caller's Transaction,
 * inserting while rowId is 0 and updating by _id otherwise. DatabaseDefinition calls doCreate to
 * build the table when the database is first created.
 */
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

public final class MenuItem extends CloudResource implements IDbObject {

	public static final String TABLE_NAME = "menu_item_tab";
	public static final String COL_PROCESS_ID = "process_id"; 
	public static final String COL_CONFIG_ID = "config_id"; 
	public static final String COL_SUB_MENU = "sub_menu";
	public static final String COL_LABEL = "label";
	private static final String DEFAULT_ORDER_BY = COL_LABEL + " asc";
	/**
	 * Every query selects these columns so the Cursor constructor can find each one by name; a
	 * column added to the table must be added here too.
	 */
	public static final String[] ALL_TABLE_COLUMNS = { 
			_ID, 
			COL_PROCESS_ID, 
			COL_CONFIG_ID, 
			COL_SUB_MENU, 
			COL_LABEL
		};

	/**
	 * Zero marks an object not yet stored; save replaces it with the id that insert returns.
	 */
	private long rowId;
	private String processId; 
	private String configId; 
	private String subMenu; 
	private String label;
		
	MenuItem() {
	}

	/**
	 * Reads the row at the cursor's current position; the caller must have moved onto a row and
	 * closes the cursor itself.
	 */
	MenuItem(Cursor c) {
		this.rowId = c.getLong(c.getColumnIndex(_ID));
		this.processId = c.getString(c.getColumnIndex(COL_PROCESS_ID));
		this.configId = c.getString(c.getColumnIndex(COL_CONFIG_ID));
		this.subMenu = c.getString(c.getColumnIndex(COL_SUB_MENU));
		this.label = c.getString(c.getColumnIndex(COL_LABEL));
	}
			
	public long getRowId() {
		return rowId;
	}

	public String getProcessId() {
		return processId;
	}

	public String getConfigId() {
		return configId;
	}

	/**
	 * Boolean.valueOf yields true only for the text "true", ignoring case, so a null column or any
	 * other text gives false.
	 */
	public boolean isSubMenu() {
		return Boolean.valueOf(this.subMenu);
	}

	public String getLabel() {
		return label;
	}

	public void save(Transaction tx) throws SQLException {
		// _ID is left out so that SQLite assigns it on insert and the update never changes it.
		ContentValues v = new ContentValues(4);
		v.put(COL_PROCESS_ID, this.processId);
		v.put(COL_CONFIG_ID, this.configId);
		v.put(COL_SUB_MENU, this.subMenu);
		v.put(COL_LABEL, this.label);

		if (this.rowId == 0)
			this.rowId = tx.insert(TABLE_NAME, v);
		else
			tx.update(TABLE_NAME, v, _ID + " = ?", new String[] { Long.toString(this.rowId) });
	}

	/**
	 * Gets all Menu Item objects as a Cursor
	 * 
	 * @param context
	 *            the application context.
	 * @return a cursor over all Menu Items.
	 * @throws SQLException
	 */
	public static Cursor getAllAsCursor(Context context) throws SQLException {
		// The caller owns the returned cursor and must close it.
		return DbHelper.query(context, TABLE_NAME, ALL_TABLE_COLUMNS, DEFAULT_ORDER_BY);
	}

	/**
	 * Gets all Menu Item objects as a List
	 * 
	 * @param context
	 *            the application context.
	 * @return all Menu Items.
	 * @throws SQLException
	 */
	public static List<MenuItem> getAllAsList(Context context) throws SQLException {
		List<MenuItem> list = new ArrayList<MenuItem>();
		Cursor c = getAllAsCursor(context);

		// moveToFirst returns false on an empty table, so the loop is skipped and an empty list is
		// returned.
		if (c.moveToFirst()) {
			do {
				MenuItem b = new MenuItem(c);
				list.add(b);
			} while (c.moveToNext());
		}

		if (c != null)
			c.close();

		return list;
	}

	/**
	 * Deletes all Menu Item objects
	 * 
	 * @param tx
	 *            the Transaction to use.
	 * @return the number of deleted rows.
	 */
	public static int deleteAll(Transaction tx) {
		// A null where clause and null arguments select every row.
		String where = null;
		String[] whereArgs = null;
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
			// Only sub_menu may be null; saving an item whose process id, config id or label is
			// null violates a not null constraint.
			String createTableText = "create table " + TABLE_NAME + " ("
					+ _ID + " integer primary key autoincrement,\n   "
					+ COL_PROCESS_ID + " text not null,\n   "
					+ COL_CONFIG_ID + " text not null,\n   "
					+ COL_SUB_MENU + " text,\n   "
					+ COL_LABEL + " text not null)";

			db.execSQL(createTableText);
		}

		/**
		 * Does nothing, so an upgrade leaves this table as created.
		 */
		public void doUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
