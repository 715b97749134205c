package com.draterio.apputils;

import android.net.Uri;

/**
 * A signed-in user at a server, with the identity provider info and the tokens of the sign-in.
 */
public final class IFSAccount {

    private String userName;
    private String server;
    private String identityProviderInfo;
    private String accessToken;
    private String idToken;
    private String refreshToken;

    IFSAccount(String userName, String server, String identityProviderInfo) {
        this.userName = userName;
        this.server = server;
        this.identityProviderInfo = identityProviderInfo;
    }

    /**
     * The account's name: its user at its server's host and port.
     */
    public String getName() {
        return userName + "@" + Uri.parse(server).getAuthority();
    }

    public String getUserName() {
        return userName;
    }

    String getServer() {
        return server;
    }

    String getIdentityProviderInfo() {
        return identityProviderInfo;
    }

    String getAccessToken() {
        return accessToken;
    }

    String getRefreshToken() {
        return refreshToken;
    }

    void setTokens(String accessToken, String idToken, String refreshToken) {
        this.accessToken = accessToken;
        this.idToken = idToken;
        this.refreshToken = refreshToken;
    }
}
