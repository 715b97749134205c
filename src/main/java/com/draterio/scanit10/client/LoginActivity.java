/*
 * Supplies login hooks to the shared base activity. In try-me mode it builds local demo data and
 * tracks a first-run flag on the application; otherwise it checks the stored database against the
 * current account. It also picks which menu to open after login.
 */
package com.draterio.scanit10.client;

import android.content.Intent;
import android.os.Bundle;

import com.draterio.apputils.AccountHelper;
import com.draterio.apputils.IFSLoginActivity;
import com.draterio.apputils.db.DbHelper;
import com.draterio.scanit10.ScanItApplication;
import com.draterio.scanit10.storage.TryMeDataCreator;

public class LoginActivity extends IFSLoginActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
  
    }

    /**
     * Only the try-me path does any work; the returned value is false whichever branch runs.
     */
    protected boolean initialize(boolean tryMe) {
        boolean createdDatabase = false;
        if (tryMe) {
            createdDatabase = TryMeDataCreator.createTryMeData(this);
            if (createdDatabase) {
                // database has been initialized. set flag in Application to false since the application has already been initialized for this process life time.
                ((ScanItApplication)getApplication()).setFirstRun(false);
            }
        }
        return false;
    }

    protected boolean isInitialized(boolean tryMe) {
        boolean initialized = false;
        if (tryMe) {
            TryMeDataCreator.createTryMeData(this);
            // Counts as initialized once the application's first-run flag has been cleared, which
            // initialize does after it creates the demo data.
            initialized = !((ScanItApplication)getApplication()).isFirstRun();
        } else {
            initialized = DbHelper.isDbValidForAccount(this, AccountHelper.getCurrentAccount(this));
        }
        return initialized;
    }

    protected Intent getMainActivityIntent() {
        // The try-me menu and the normal menu are separate classes in different packages.
        return ((ScanItApplication)getApplication()).isTrying() ?
                new Intent(this, com.draterio.scanit10.tryme.MenuActivity.class) :
                new Intent(this, MenuActivity.class);
    }
    
}
