package com.draterio.accountmanager10.openid;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * A Proof Key for Code Exchange pair (RFC 7636): a random code verifier and its S256 challenge.
 */
public class PKCE {
	private static final int FLAGS = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;

	public final String CodeVerifier;
	public final String CodeChallenge;
	public final String CodeChallengeMethod = "S256";

	/**
	 * @param size the number of random bytes in the code verifier
	 */
	public PKCE(int size) {
		byte[] verifier = new byte[size];
		new SecureRandom().nextBytes(verifier);
		CodeVerifier = Base64.encodeToString(verifier, FLAGS);
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(CodeVerifier.getBytes(Charset.forName("US-ASCII")));
			CodeChallenge = Base64.encodeToString(digest, FLAGS);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
