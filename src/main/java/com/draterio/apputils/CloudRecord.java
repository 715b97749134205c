/*
 * Collects request parameters in insertion order; ResourceProxy turns params into the JSON request
 * body, so keys keep the order they were added in, and a repeated name replaces the earlier value
 * at its first position.
 */
package com.draterio.apputils;

import android.util.Base64;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The named parameters of a request. Binary values travel as Base64 text.
 */
public final class CloudRecord {

    final Map<String, Object> params = new LinkedHashMap<String, Object>();

    public void addParam(String name, String value) {
        params.put(name, value);
    }

    public void addParam(String name, int value) {
        params.put(name, value);
    }

    public void addParam(String name, long value) {
        params.put(name, value);
    }

    public void addParam(String name, byte[] value) {
        params.put(name, value == null ? null : Base64.encodeToString(value, Base64.NO_WRAP));
    }
}
