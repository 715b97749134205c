package com.google.ifsjson;

import java.io.Reader;

/**
 * Stand-in for the maker's repackaged Gson, which no registry serves. It hands the work on to
 * com.google.gson and turns its errors into this package's exceptions.
 */
public final class Gson {

    private final com.google.gson.Gson gson = new com.google.gson.Gson();

    public <T> T fromJson(Reader json, Class<T> classOfT) throws JsonSyntaxException, JsonIOException {
        try {
            return gson.fromJson(json, classOfT);
        } catch (com.google.gson.JsonSyntaxException e) {
            throw new JsonSyntaxException(e);
        } catch (com.google.gson.JsonIOException e) {
            throw new JsonIOException(e);
        }
    }
}
