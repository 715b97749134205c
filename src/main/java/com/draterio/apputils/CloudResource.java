package com.draterio.apputils;

/**
 * An item of a server reply. An item that carries a server error holds it in cloudError.
 */
public class CloudResource {

    private CloudError cloudError;

    public CloudError getError() {
        return cloudError;
    }
}
