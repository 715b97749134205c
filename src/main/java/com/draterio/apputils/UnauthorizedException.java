package com.draterio.apputils;

/**
 * The server refused the account's tokens and they could not be refreshed.
 */
public class UnauthorizedException extends CloudException {

    public UnauthorizedException(String message) {
        super(message);
    }
}
