/*
 * Drives an OAuth 2.0 authorization-code sign-in with PKCE against an OpenID provider whose
 * settings arrive as a JSON string. The constructor reads the client id, resource and the two
 * endpoints from that JSON. AuthorizeUserWithOpenId then opens the provider's login page in a
 * browser, and GetTokenResponse later trades the returned code for tokens at the token endpoint.
 * The PKCE values and redirect URI sit in static fields, so AuthorizeUserWithOpenId must run
 * before GetTokenResponse in the same process, and a second authorization replaces the verifier of
 * the first. RefreshTokens needs only the constructor's fields plus RefreshToken, which the caller
 * sets.
 */
package com.draterio.accountmanager10.openid;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class IdentityProvider {
	/**
	 * Sent as the scope of the authorization request; offline_access is the standard OpenID scope
	 * that asks the provider for a refresh token.
	 */
	private final String Scope = "openid offline_access";
	/**
	 * Query parameter name under which Resource is appended to the authorization URL.
	 */
	private final String ResourceName = "resource";

	public String AuthorizationEndPoint;
	public String TokenEndPoint;
	public String Resource;
	public String ClientId;
	/**
	 * Not filled in by this class; RefreshTokens posts whatever the caller has stored here.
	 */
	public String RefreshToken;
	public String ipiString;
	private IdentityProvider identityProvider;
		
	/**
	 * Shared by the two calls: its CodeChallenge goes into the browser request and its
	 * CodeVerifier into the token request, and the provider checks the two against each other.
	 */
	public static PKCE pkce;

	/**
	 * Must be exactly the same in the authorization and token requests, which is why it is kept
	 * after AuthorizeUserWithOpenId returns.
	 */
	static String _redirectUri;
	
	/**
	 * Expects client_id, resource_id and a Discovery field whose value is itself a JSON string
	 * holding authorization_endpoint and token_endpoint. A missing key or a malformed string
	 * throws the JSONException.
	 */
	public IdentityProvider(String ipiString) throws JSONException {
			this.ipiString = ipiString;

			try {
				JSONObject ipi = new JSONObject(ipiString);
				this.ClientId = ipi.getString("client_id");
				this.Resource = ipi.getString("resource_id");

				JSONObject discovery = new JSONObject(ipi.getString("Discovery"));
				this.AuthorizationEndPoint = discovery.getString("authorization_endpoint");
				this.TokenEndPoint = discovery.getString("token_endpoint");

			} catch (JSONException e) {
				throw e;
			}

	}
	
	/**
	 * Builds the authorization URL by string concatenation and hands it to whatever activity
	 * handles ACTION_VIEW for it. The result is true whenever startActivity does not throw. The
	 * authorization code later arrives at the redirect URI, not at this method.
	 */
	public static boolean AuthorizeUserWithOpenId(IdentityProvider ip, Context context){
		// Makes a fresh verifier and challenge for every sign-in; the token request reads this
		// same object.
		pkce = new PKCE(32);
		String packageName = context.getApplicationContext().getPackageName();
		_redirectUri = "ifs-app.com.draterio.accountmanager://app";
		
		String authorizeEndPoint = ip.AuthorizationEndPoint+"?";
        authorizeEndPoint = authorizeEndPoint +"client_id="+ip.ClientId;
        authorizeEndPoint = authorizeEndPoint +"&response_type=code";
        authorizeEndPoint = authorizeEndPoint +"&scope="+ip.Scope;
        authorizeEndPoint = authorizeEndPoint +"&code_challenge="+pkce.CodeChallenge;
        authorizeEndPoint = authorizeEndPoint +"&code_challenge_method="+pkce.CodeChallengeMethod;
        authorizeEndPoint = authorizeEndPoint +"&prompt=login";
		authorizeEndPoint = authorizeEndPoint +"&redirect_uri="+ _redirectUri;
		authorizeEndPoint = authorizeEndPoint +"&" + ip.ResourceName + "=" + ip.Resource;
		
		final Uri uri = Uri.parse(authorizeEndPoint);

		final Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(uri);
		context.startActivity(intent);
		return true;
	}
	
	/**
	 * Posts the code, PKCE verifier and redirect URI as a form, reads the whole body into one
	 * string with line breaks dropped, and parses it as JSON. access_token, id_token and
	 * refresh_token must all be present. If one is missing, the body is not JSON, or the request
	 * fails, the method returns an empty TokenResponse instead of throwing. The HTTP status is not
	 * checked, so an error reply shows up only as that empty result.
	 */
	public static TokenResponse GetTokenResponse(IdentityProvider ip, String authorizationCode){

		org.apache.http.client.HttpClient httpclient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(ip.TokenEndPoint);

		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("client_id", ip.ClientId));
			nameValuePairs.add(new BasicNameValuePair("code", authorizationCode));
			nameValuePairs.add(new BasicNameValuePair("grant_type", "authorization_code"));
			// Reads the verifier made by AuthorizeUserWithOpenId. If that has not run in this
			// process, pkce is null and the NullPointerException is not caught, because only
			// protocol and I/O errors are caught here.
			nameValuePairs.add(new BasicNameValuePair("code_verifier", pkce.CodeVerifier));
			
			nameValuePairs.add(new BasicNameValuePair("redirect_uri", _redirectUri));

			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			HttpResponse response = httpclient.execute(httpPost);            
			HttpEntity resEntity = response.getEntity();

			if (resEntity != null) {                                                
				StringBuilder sb = new StringBuilder();
				try {
					BufferedReader reader = new BufferedReader(new InputStreamReader(resEntity.getContent()), 65728);
					String sResponse;
					while ((sResponse = reader.readLine()) != null) {
						sb = sb.append(sResponse);
					} 
					JSONObject tokenResponseJson = new JSONObject(sb.toString());
					return new TokenResponse(tokenResponseJson.getString("access_token"),tokenResponseJson.getString("id_token"),tokenResponseJson.getString("refresh_token"));
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		} finally {
			// Closes the connection and with it the response stream.
			httpclient.getConnectionManager().shutdown();
		}
		return new TokenResponse();
	}

	
	/**
	 * Follows the same request-and-parse path as GetTokenResponse, but uses the refresh_token
	 * grant with scope openid and no PKCE values. The reply must again carry all three tokens,
	 * including a new refresh_token, or an empty TokenResponse comes back. The new refresh token
	 * is not written back into RefreshToken.
	 */
	public static TokenResponse RefreshTokens(IdentityProvider ip){
		
		org.apache.http.client.HttpClient httpclient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(ip.TokenEndPoint);

		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("client_id", ip.ClientId));
			nameValuePairs.add(new BasicNameValuePair("refresh_token", ip.RefreshToken));
			nameValuePairs.add(new BasicNameValuePair("grant_type", "refresh_token"));
			nameValuePairs.add(new BasicNameValuePair("scope", "openid"));
			
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			HttpResponse response = httpclient.execute(httpPost);            
			HttpEntity resEntity = response.getEntity();
			if (resEntity != null) {                                                
				StringBuilder sb = new StringBuilder();
				try {
					BufferedReader reader = new BufferedReader(new InputStreamReader(resEntity.getContent()), 65728);
					String sResponse;
					while ((sResponse = reader.readLine()) != null) {
						sb = sb.append(sResponse);
					} 
					JSONObject tokenResponseJson = new JSONObject(sb.toString());
					return new TokenResponse(tokenResponseJson.getString("access_token"),tokenResponseJson.getString("id_token"),tokenResponseJson.getString("refresh_token"));
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		
		return new TokenResponse();
	}
}
