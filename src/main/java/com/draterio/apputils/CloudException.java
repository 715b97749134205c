package com.draterio.apputils;

/**
 * A request to the server failed; the message says why.
 */
public class CloudException extends Exception {

    public CloudException(String message) {
        super(message);
    }
}
