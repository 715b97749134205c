package com.draterio.apputils;

import com.google.gson.Gson;

/**
 * The Gson that reads the app's JSON: its data files, server replies and stored accounts.
 */
public final class GsonParser {

    private GsonParser() {
    }

    public static Gson createGsonParser() {
        return new Gson();
    }
}
