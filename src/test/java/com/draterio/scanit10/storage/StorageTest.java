package com.draterio.scanit10.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.draterio.apputils.db.DbHelper;
import com.draterio.apputils.db.Transaction;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void tryMeData() {
        assertTrue(TryMeDataCreator.createTryMeData(context));
    }

    @Test
    public void versionCheckLeavesANewDatabaseWithAllSixTables() {
        Set<String> tables = new HashSet<String>();
        Cursor c = DbHelper.query(context, "sqlite_master", new String[] { "name" }, "type = ?", new String[] { "table" });
        while (c.moveToNext()) {
            tables.add(c.getString(0));
        }
        c.close();
        assertTrue(tables.containsAll(java.util.Arrays.asList(MenuItem.TABLE_NAME, DataItem.TABLE_NAME,
                ProcessConfiguration.TABLE_NAME, ScannedItem.TABLE_NAME, DataItemValue.TABLE_NAME, DataItemDetail.TABLE_NAME)));
    }

    @Test
    public void versionCheckKeepsACurrentDatabase() {
        Robolectric.buildContentProvider(Database.class).create("com.draterio.scanit10.dataprovider");
        assertEquals(3, MenuItem.getAllAsList(context).size());
    }

    @Test
    public void failedInsertRollsTheWholeTransactionBack() {
        Transaction tx = DbHelper.createTransaction(context);
        tx.begin();
        MenuItem.deleteAll(tx);
        try {
            new MenuItem().save(tx);
            fail();
        } catch (SQLException e) {
            assertTrue(tx.isActive());
            tx.rollback();
        }
        assertEquals(3, MenuItem.getAllAsList(context).size());
    }
}
