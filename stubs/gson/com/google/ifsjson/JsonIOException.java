package com.google.ifsjson;

/**
 * Stand-in for the repackaged Gson's exception: the JSON text could not be read.
 */
public final class JsonIOException extends RuntimeException {

    public JsonIOException(Throwable cause) {
        super(cause);
    }
}
