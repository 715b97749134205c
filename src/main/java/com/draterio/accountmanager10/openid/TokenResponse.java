package com.draterio.accountmanager10.openid;

/**
 * The tokens of a token endpoint's answer. All three are null when the request failed.
 */
public class TokenResponse {
	public final String AccessToken;
	public final String IdToken;
	public final String RefreshToken;

	public TokenResponse(String accessToken, String idToken, String refreshToken) {
		this.AccessToken = accessToken;
		this.IdToken = idToken;
		this.RefreshToken = refreshToken;
	}

	public TokenResponse() {
		this(null, null, null);
	}
}
