package com.draterio.scanit10.storage;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.draterio.apputils.db.IDbObjectManager;
import com.draterio.apputils.providers.dataprovider.DataProvider;

/**
 * Before handing back the schema definition, this opens the database once to learn its stored
 * version. It deletes the file when it was just created or is too old to upgrade.
 */
public final class Database extends DataProvider {

   @Override
   public IDbObjectManager onProviderStart() {
      DatabaseDefinition dd = new DatabaseDefinition();
      InitDbHelper h = new InitDbHelper(dd.getDbName(), dd.getDbVersion());
      h.deleteDatabaseIfNeeded(dd.getOldestUpgradableVersion());
      return dd;
   }

   // checks the version of an existing database schema
   private class InitDbHelper extends SQLiteOpenHelper {

      /**
       * -1 when onCreate ran, 0 when neither callback ran because the version was current,
       * otherwise the version before the upgrade.
       */
      private int oldVersion;
      private String name;
      
      InitDbHelper(String name, int version) {
         super(Database.this.getContext(), name, null, version);
         this.name = name;
      }

      @Override
      public void onCreate(SQLiteDatabase db) {
         this.oldVersion = -1;
      }

      @Override
      public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
         this.oldVersion = oldVersion;
      }

      void deleteDatabaseIfNeeded(int oldestVersionAllowed) {
         // force creation to take place (or open straight away) by calling getWritableDatabase.
         // onCreate or onUpgrade will be called before this call returns.
         SQLiteDatabase db = getWritableDatabase();

         if(oldVersion >= oldestVersionAllowed)
         {
            try {
               db.beginTransaction();
               // The helper has already stored the new version. Writing the old one back leaves
               // the upgrade to run on the next open.
               db.setVersion(oldVersion);
               db.setTransactionSuccessful();
            } finally {
               db.endTransaction();
            }
         }
         
         close();

         // a database just created here (old version -1) or one too old to be upgraded is deleted.
         if(oldVersion < 0 || (oldVersion > 0 && oldVersion < oldestVersionAllowed)) {
            Database.this.getContext().deleteDatabase(name);
         }
      }
   }
}
