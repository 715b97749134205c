/*
 * Entry activity that installs multidex support, starts LoginActivity and then finishes itself, so
 * Back does not return to this empty screen.
 */
package com.draterio.scanit10.client;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.multidex.MultiDex;

public final class LauncherActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // initialize multidexing
        MultiDex.install(this);
        
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }
 
}
