/*
 * Tests the local database after the @Before step has filled it with try-me data, which must
 * report success. The tests read sqlite_master, create the Database content provider again, save
 * two values through TryMeUtil and roll back a failed transaction, each checking the rows left
 * behind.
 */
package com.draterio.scanit10.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.draterio.apputils.db.DbHelper;
import com.draterio.apputils.db.Transaction;
import com.draterio.scanit10.cloud.DataCaptureLine;
import com.draterio.scanit10.tryme.TryMeUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.List;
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
        // sqlite_master holds one row per schema object; the type filter keeps tables only, and
        // containsAll lets other tables the platform adds pass.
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
        // The 3 menu rows of the try-me data must still be there after the provider is created on
        // the existing database.
        assertEquals(3, MenuItem.getAllAsList(context).size());
    }

    @Test
    public void scannedItemsListTheDataItemsTheyWereScannedFor() {
        TryMeUtil.getMenu(context);
        DataCaptureLine line = TryMeUtil.save(TryMeUtil.initiateProcess("COUNT_PART"), "P-100");
        // The line returned by the first save is passed in, so the second value goes to the next
        // data item.
        TryMeUtil.save(line, "A-01");
        List<DataItem> scanned = ScannedItem.getAllAsList(context);
        assertEquals(2, scanned.size());
        assertEquals("Part No", scanned.get(0).getDescription());
        assertEquals("Location", scanned.get(1).getDescription());
    }

    @Test
    public void failedInsertRollsTheWholeTransactionBack() {
        Transaction tx = DbHelper.createTransaction(context);
        tx.begin();
        MenuItem.deleteAll(tx);
        try {
            // A MenuItem with no fields set is expected to make the insert throw; the transaction
            // must stay active so the rollback also undoes deleteAll and the 3 rows remain.
            new MenuItem().save(tx);
            fail();
        } catch (SQLException e) {
            assertTrue(tx.isActive());
            tx.rollback();
        }
        assertEquals(3, MenuItem.getAllAsList(context).size());
    }
}
