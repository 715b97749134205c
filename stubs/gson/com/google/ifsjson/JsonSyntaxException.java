package com.google.ifsjson;

/**
 * Stand-in for the repackaged Gson's exception: the JSON text is malformed or of another type.
 */
public final class JsonSyntaxException extends RuntimeException {

    public JsonSyntaxException(Throwable cause) {
        super(cause);
    }
}
