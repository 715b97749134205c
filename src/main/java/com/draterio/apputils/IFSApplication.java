package com.draterio.apputils;

import android.app.Application;

/**
 * The application with its name and the mode it runs in for this process's lifetime.
 */
public class IFSApplication extends Application {

    private final String name;
    private boolean firstRun = true;
    private boolean tryMe;

    public IFSApplication(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean isFirstRun() {
        return firstRun;
    }

    public void setFirstRun(boolean firstRun) {
        this.firstRun = firstRun;
    }

    public boolean isTrying() {
        return tryMe;
    }

    public void setTryMe(boolean tryMe) {
        this.tryMe = tryMe;
    }
}
