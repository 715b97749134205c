/*
 * Application class that passes the app name to its base class and, on start, makes GMT the
 * default time zone for all date handling in the process.
 */
package com.draterio.scanit10;

import com.draterio.apputils.IFSApplication;

import java.util.TimeZone;

public final class ScanItApplication extends IFSApplication {

    public ScanItApplication() {
        super("Scan It 10");
    }

    public void onCreate() {
        super.onCreate();
        
        // set timezone to GMT only for this app
        TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
    }

    public void onTerminate() {
        super.onTerminate();

    }
}
