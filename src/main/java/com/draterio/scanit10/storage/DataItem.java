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
 * One row of data_item_tab. A rowId of 0 marks an object not yet stored; save then inserts it and
 * keeps the new row id.
 */
public final class DataItem extends CloudResource implements IDbObject {

   public static final String TABLE_NAME = "data_item_tab";
   public static final String COL_ITEM_ID = "item_id"; 
   public static final String COL_DESCRIPTION = "description"; 
   public static final String COL_DATA_TYPE = "data_type"; 
   public static final String COL_UPPER_CASE = "upper_case";
   /**
    * Item ids are text, so this sorts them as strings, not numbers: "9", "100", "10" come out in
    * that order.
    */
   private static final String DEFAULT_ORDER_BY = COL_ITEM_ID + " desc";

   /**
    * The Cursor constructor looks up each column by name, so every column it reads must stay in
    * this projection or getColumnIndex returns -1.
    */
   public static final String[] ALL_TABLE_COLUMNS = { 
      _ID, 
      COL_ITEM_ID, 
      COL_DESCRIPTION, 
      COL_DATA_TYPE, 
      COL_UPPER_CASE 
   };

   private long rowId;
   private String itemId; 
   private String description; 
   private String dataType; 
   private String upperCase;
   
   DataItem() {
   }

   DataItem(Cursor c) {
      this.rowId = c.getLong(c.getColumnIndex(_ID));
      this.itemId = c.getString(c.getColumnIndex(COL_ITEM_ID));
      this.description = c.getString(c.getColumnIndex(COL_DESCRIPTION));
      this.dataType = c.getString(c.getColumnIndex(COL_DATA_TYPE));
      this.upperCase = c.getString(c.getColumnIndex(COL_UPPER_CASE));
   }
         
   public long getRowId() {
      return rowId;
   }

   public String getItemId() {
      return itemId;
   }

   public String getDescription() {
      return description;
   }

   public String getDataType() {
      return dataType;
   }

   /**
    * True only for the stored text "true", in any letter case. Null or any other text gives false.
    */
   public boolean upperCase() {
      return Boolean.parseBoolean(this.upperCase);
   }

   public void save(Transaction tx) throws SQLException {
      ContentValues v = new ContentValues(4);
      v.put(COL_ITEM_ID, this.itemId);
      v.put(COL_DESCRIPTION, this.description);
      v.put(COL_DATA_TYPE, this.dataType);
      v.put(COL_UPPER_CASE, this.upperCase);

      // Autoincrement row ids start at 1, so 0 never names a stored row. Every column is declared
      // not null, so the table rejects a null field.
      if (this.rowId == 0)
         this.rowId = tx.insert(TABLE_NAME, v);
      else
         tx.update(TABLE_NAME, v, _ID + " = ?", new String[] { Long.toString(this.rowId) });
   }

   /**
    * Gets all Data Item objects as a Cursor
    * 
    * @param context
    *            the application context.
    * @return a cursor over all Data Items.
    * @throws SQLException
    */
   public static Cursor getAllAsCursor(Context context) throws SQLException {
      return DbHelper.query(context, TABLE_NAME, ALL_TABLE_COLUMNS, DEFAULT_ORDER_BY);
   }

   /**
    * Gets all Data Item objects as a List
    * 
    * @param context
    *            the application context.
    * @return all Data Items.
    * @throws SQLException
    */
   public static List<DataItem> getAllAsList(Context context) throws SQLException {
      List<DataItem> list = new ArrayList<DataItem>();
      Cursor c = getAllAsCursor(context);

      // An empty table leaves moveToFirst false and yields an empty list.
      if (c.moveToFirst()) {
         do {
            DataItem b = new DataItem(c);
            list.add(b);
         } while (c.moveToNext());
      }

      if (c != null)
         c.close();

      return list;
   }

   /**
    * Gets a Data Item for the specified data.
    * 
    * @param context
    *            the application context
    * @param param 
    *            the paramterr by which to select 
    * @param value
    *            the value to search for, as a string.
    * @return the Data Item with the specified param/value. Null if not found.
    */
   public static DataItem getByParam(Context context, String param, String value) {
      Cursor c = null;
      DataItem b = null;
      // param goes into the SQL text and must be a column name such as COL_ITEM_ID. Only value is
      // bound as an argument.
      String where = param + " = ?";

      try{
         c = DbHelper.query(context, TABLE_NAME, ALL_TABLE_COLUMNS, where, new String[] { value });

         // No order is given, so with several matches which row comes back is not fixed.
         if (c.moveToFirst())
            b = new DataItem(c);
      } finally {
         if (c != null)
            c.close();
      }

      return b;
   }

   /**
    * Deletes all Data Item objects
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
               + COL_ITEM_ID + " text not null,\n   "
               + COL_DESCRIPTION + " text not null,\n   "
               + COL_DATA_TYPE + " text not null,\n   "
               + COL_UPPER_CASE + " text not null)";

         db.execSQL(createTableText);
      }

      public void doUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      }
   }
}
