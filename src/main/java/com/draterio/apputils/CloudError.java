package com.draterio.apputils;

/**
 * An error that the server put in a reply item.
 */
public final class CloudError {

    private String errorText;

    public String getErrorText() {
        return errorText;
    }
}
