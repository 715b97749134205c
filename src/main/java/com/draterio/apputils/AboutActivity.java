/*
 * Fills the about screen from two sources: the name held by the IFSApplication, and the version
 * name the package manager reports for the app's own package, shown through the about_version
 * string.
 */
package com.draterio.apputils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the app's name and version.
 */
public class AboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        ((TextView) findViewById(R.id.about_name)).setText(((IFSApplication) getApplication()).getName());
        try {
            // The flags value 0 asks for no extra package details; only versionName is read.
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            ((TextView) findViewById(R.id.about_version)).setText(getString(R.string.about_version, version));
        } catch (PackageManager.NameNotFoundException e) {
            // the running app's own package is always found
        }
    }
}
