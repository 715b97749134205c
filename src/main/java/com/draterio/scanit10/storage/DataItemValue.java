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
 * One row of data_item_value_tab. No uniqueness is declared on type and value, so the same pair
 * can be stored more than once. A rowId of 0 means not yet stored.
 */
public final class DataItemValue extends CloudResource implements IDbObject {

	public static final String TABLE_NAME = "data_item_value_tab";
	public static final String COL_TYPE = "type"; 
	public static final String COL_VALUE = "value"; 
	public static final String COL_DESCRIPTION = "description";
	/**
	 * Types are text, so descending order is by string: "9" before "100" before "10".
	 */
	private static final String DEFAULT_ORDER_BY = COL_TYPE + " desc";
	
	/**
	 * The Cursor constructor reads each of these by name. A missing one makes getColumnIndex
	 * return -1.
	 */
	public static final String[] ALL_TABLE_COLUMNS = { 
		_ID, 
		COL_TYPE,
		COL_VALUE, 
		COL_DESCRIPTION
	};

	private long rowId;
	private String type;
	private String value;
	private String description;
	
	DataItemValue() {
	}

	DataItemValue(Cursor c) {
		this.rowId = c.getLong(c.getColumnIndex(_ID));
		this.type = c.getString(c.getColumnIndex(COL_TYPE));
		this.value = c.getString(c.getColumnIndex(COL_VALUE));
		this.description = c.getString(c.getColumnIndex(COL_DESCRIPTION));
	}
			
	public long getRowId() {
		return rowId;
	}

	public String getType() {
		return type;
	}

	public String getValue() {
		return value;
	}

	public String getDescription() {
		return description;
	}

	public void save(Transaction tx) throws SQLException {
		// The 2 is only an initial capacity. The map grows to hold all three values.
		ContentValues v = new ContentValues(2);
		v.put(COL_TYPE, this.type);
		v.put(COL_VALUE, this.value);
		v.put(COL_DESCRIPTION, this.description);

		// Autoincrement ids start at 1, so 0 never names a stored row. All three columns are not
		// null, so no field may be null.
		if (this.rowId == 0)
			this.rowId = tx.insert(TABLE_NAME, v);
		else
			tx.update(TABLE_NAME, v, _ID + " = ?", new String[] { Long.toString(this.rowId) });
	}

	/**
	 * Gets all Data Item Value objects as a Cursor
	 * 
	 * @param context
	 *            the application context.
	 * @return a cursor over all Data Item Values.
	 * @throws SQLException
	 */
	public static Cursor getAllAsCursor(Context context) throws SQLException {
		return DbHelper.query(context, TABLE_NAME, ALL_TABLE_COLUMNS, DEFAULT_ORDER_BY);
	}

	/**
	 * Gets all Data Item Value objects as a List
	 * 
	 * @param context
	 *            the application context.
	 * @return all Data Item Values.
	 * @throws SQLException
	 */
	public static List<DataItemValue> getAllAsList(Context context) throws SQLException {
		List<DataItemValue> list = new ArrayList<DataItemValue>();
		Cursor c = getAllAsCursor(context);

		if (c.moveToFirst()) {
			do {
				DataItemValue b = new DataItemValue(c);
				list.add(b);
			} while (c.moveToNext());
		}

		if (c != null)
			c.close();

		return list;
	}

	/**
	 * Gets a Data Item Value for the specified data.
	 * 
	 * @param context
	 *            the application context
	 * @param param 
	 *            the param to search by
	 * @param value
	 *            the value to search for
	 * @return the first Data Item Value with the specified param/value. Null if not found.
	 */
	public static DataItemValue getByParam(Context context, String param, String value) {
      Cursor c = null;
      DataItemValue b = null;
      // param becomes SQL text and must be a column name. Only value is bound.
      String where = param + " = ?";

      try{
         c = DbHelper.query(context, TABLE_NAME, ALL_TABLE_COLUMNS, where, new String[] { value });

         if (c.moveToFirst())
            b = new DataItemValue(c);
      } finally {
         if (c != null)
            c.close();
      }

      return b;
   }

	/**
	 * Checks whether a Data Item Value with the specified type and value exists.
	 * 
	 * @param context
	 *            the application context
	 * @param type 
	 *            the type to search for
	 * @param value
	 *            the value to search for
	 * @return true if such a Data Item Value exists.
	 */
	public static boolean exists(Context context, String type, String value) {
      Cursor c = null;
      DataItemValue b = null;
      // Both type and value are bound arguments, so no column name comes from the caller.
      String where = COL_TYPE + " = ? AND " + COL_VALUE + " = ?" ;

      try{
         c = DbHelper.query(context, TABLE_NAME, ALL_TABLE_COLUMNS, where, new String[] { type, value });

         if (c.moveToFirst())
            b = new DataItemValue(c);
      } finally {
         if (c != null)
            c.close();
      }

      // True when at least one row matches. Several rows with the same pair still give true.
      return b == null ? false : true;
   }

	/**
	 * Deletes all Data Item Value objects
	 * 
	 * @param tx
	 *            the Transaction to use.
	 * @return the number of deleted rows.
	 */
	public static int deleteAll(Transaction tx) {
		String where = null;
		String[] whereArgs = null;
		// A null where clause deletes every row.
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
					+ COL_TYPE + " text not null,\n   "
					+ COL_VALUE + " text not null,\n   "
					+ COL_DESCRIPTION + " text not null)";

			db.execSQL(createTableText);
		}

		public void doUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
