package com.draterio.apputils;

/**
 * The server could not be reached.
 */
public class OfflineException extends CloudException {

    public OfflineException(String message) {
        super(message);
    }
}
