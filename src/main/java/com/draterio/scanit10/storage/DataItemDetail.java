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
 * One row of data_item_detail_tab, tied to a data item through the text column data_item_id. No
 * foreign key is declared. A rowId of 0 means not yet stored.
 */
public final class DataItemDetail extends CloudResource implements IDbObject {

	public static final String TABLE_NAME = "data_item_detail_tab";
	public static final String COL_DATAITEMID = "data_item_id"; 
	public static final String COL_ID = "detail_id";
	public static final String COL_VALUE = "value"; 
	public static final String COL_DESCRIPTION = "description";
	/**
	 * Text order, descending: data item ids "9", "100", "10" come out in that order.
	 */
	private static final String DEFAULT_ORDER_BY = COL_DATAITEMID + " desc";
	
	/**
	 * Each column here is read by name in the Cursor constructor. Dropping one makes
	 * getColumnIndex return -1.
	 */
	public static final String[] ALL_TABLE_COLUMNS = { 
		_ID, 
		COL_DATAITEMID, 
		COL_ID, 
		COL_VALUE,
		COL_DESCRIPTION
	};

	private long rowId;
	private String dataItemId;
	private String id;
	private String value;
	private String description;
		
	DataItemDetail() {
	}

	DataItemDetail(Cursor c) {
		this.rowId = c.getLong(c.getColumnIndex(_ID));
		this.dataItemId = c.getString(c.getColumnIndex(COL_DATAITEMID));
		this.id = c.getString(c.getColumnIndex(COL_ID));
		this.value = c.getString(c.getColumnIndex(COL_VALUE));
		this.description = c.getString(c.getColumnIndex(COL_DESCRIPTION));
	}
			
	public long getRowId() {
		return rowId;
	}

	public String getDataItemId() {
		return dataItemId;
	}

	public String getId() {
		return id;
	}

	public String getValue() {
		return value;
	}

	public String getDescription() {
		return description;
	}

	public void save(Transaction tx) throws SQLException {
		// All four columns are declared not null, so every field must be set before saving.
		ContentValues v = new ContentValues(4);
		v.put(COL_DATAITEMID, this.dataItemId);
		v.put(COL_ID, this.id);
		v.put(COL_VALUE, this.value);
		v.put(COL_DESCRIPTION, this.description);

		// Autoincrement row ids start at 1, so 0 never names a stored row. The id from insert is
		// kept, so the next save updates that row.
		if (this.rowId == 0)
			this.rowId = tx.insert(TABLE_NAME, v);
		else
			tx.update(TABLE_NAME, v, _ID + " = ?", new String[] { Long.toString(this.rowId) });
	}

	/**
	 * Gets all Data Item Detail objects as a Cursor
	 * 
	 * @param context
	 *            the application context.
	 * @return a cursor over all Data Item Details.
	 * @throws SQLException
	 */
	public static Cursor getAllAsCursor(Context context) throws SQLException {
		return DbHelper.query(context, TABLE_NAME, ALL_TABLE_COLUMNS, DEFAULT_ORDER_BY);
	}

	/**
	 * Gets all Data Item Detail objects as a List
	 * 
	 * @param context
	 *            the application context.
	 * @return all Data Item Details.
	 * @throws SQLException
	 */
	public static List<DataItemDetail> getAllAsList(Context context) throws SQLException {
		List<DataItemDetail> list = new ArrayList<DataItemDetail>();
		Cursor c = getAllAsCursor(context);

		if (c.moveToFirst()) {
			do {
				DataItemDetail b = new DataItemDetail(c);
				list.add(b);
			} while (c.moveToNext());
		}

		if (c != null)
			c.close();

		return list;
	}

	/**
	 * Gets a Data Item Detail for the specified data.
	 * 
	 * @param context
	 *            the application context
	 * @param param 
	 *            the param to search by
	 * @param value
	 *            the value to search for
	 * @return the first Data Item Detail with the specified param/value. Null if not found.
	 */
	public static DataItemDetail getByParam(Context context, String param, String value) {
      Cursor c = null;
      DataItemDetail b = null;
      // param goes into the SQL text as a column name. Only value is bound.
      String where = param + " = ?";

      try{
         c = DbHelper.query(context, TABLE_NAME, ALL_TABLE_COLUMNS, where, new String[] { value });

         // Without an order, which of several matches comes first is not fixed.
         if (c.moveToFirst())
            b = new DataItemDetail(c);
      } finally {
         if (c != null)
            c.close();
      }

      return b;
   }

    /**
     * Gets all Data Item Details for the specified data.
     * 
     * @param context
     *            the application context
     * @param param 
     *            the param to search by
     * @param value
     *            the value to search for
     * @return the Data Item Details with the specified param/value. Empty if none found.
     */
    public static List<DataItemDetail> getByParamAsList(Context context, String param, String value) {
       Cursor c = null;
       List<DataItemDetail> list = new ArrayList<DataItemDetail>();
       // As in getByParam, param must be a column name and value is bound.
       String where = param + " = ?";

       // The cursor is closed in finally even when reading a row throws.
       try{
          c = DbHelper.query(context, TABLE_NAME, ALL_TABLE_COLUMNS, where, new String[] { value });

          // No match leaves moveToFirst false, and the empty list is returned.
          if (c.moveToFirst()) {
   			do {
   				DataItemDetail b = new DataItemDetail(c);
   				list.add(b);
   			} while (c.moveToNext());
   		}
       } finally {
          if (c != null)
             c.close();
       }
       
       return list;
    }

	/**
	 * Deletes all Data Item Detail objects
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
					+ COL_DATAITEMID + " text not null,\n   "
					+ COL_ID + " text not null,\n   "
					+ COL_VALUE + " text not null,\n   "
					+ COL_DESCRIPTION + " text not null)";

			db.execSQL(createTableText);
		}

		public void doUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
