/*
 * Describes the app's SQLite database: its file name, schema version and the oldest version that
 * may be kept on upgrade. It builds or upgrades the schema by passing the open database to each
 * table class in turn.
 */
package com.draterio.scanit10.storage;

import android.database.sqlite.SQLiteDatabase;

import com.draterio.apputils.db.IDbObjectManager;

public final class DatabaseDefinition implements IDbObjectManager {

   @Override
   public int getDbVersion() {
      return 1;
   }

   @Override
   public void doCreate(SQLiteDatabase db) {
      new MenuItem().doCreate(db);
      new DataItem().doCreate(db);
      new ProcessConfiguration().doCreate(db);  
      new ScannedItem().doCreate(db);  
      new DataItemValue().doCreate(db);
      new DataItemDetail().doCreate(db);
   }

   @Override
   public void doUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      new MenuItem().doUpgrade(db, oldVersion, newVersion);
      new DataItem().doUpgrade(db, oldVersion, newVersion);
      new ProcessConfiguration().doUpgrade(db, oldVersion, newVersion);  
      new ScannedItem().doUpgrade(db, oldVersion, newVersion);
      new DataItemValue().doUpgrade(db, oldVersion, newVersion);
      new DataItemDetail().doUpgrade(db, oldVersion, newVersion);
   }

   @Override
   public String getDbName() {
      return "database.db";
   }
   
   /**
    * Database deletes an existing file whose stored version is above zero but below this value; at
    * 1, no stored version qualifies.
    */
   int getOldestUpgradableVersion() {
      return 1;
   }
}
