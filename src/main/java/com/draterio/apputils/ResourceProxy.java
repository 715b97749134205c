/*
 * Sends a resource request as JSON to the current account's server and parses the JSON array reply
 * into T[]. execute builds the body once and sends it; on a 401 it swaps the refresh token for new
 * tokens through IdentityProvider, saves them with AccountHelper and sends the same body again,
 * and a failed refresh or a second 401 becomes UnauthorizedException. Other non-200 codes raise
 * CloudException with the error body, and IO failures raise OfflineException. URL parameters set
 * on the proxy are added to every request it sends.
 */
package com.draterio.apputils;

import android.content.Context;
import android.net.Uri;

import com.draterio.accountmanager10.openid.IdentityProvider;
import com.draterio.accountmanager10.openid.TokenResponse;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Client of one kind of server resource. A request goes to the current account's server with its
 * access token; the reply, a JSON array, comes back as T[].
 */
public class ResourceProxy<T extends CloudResource> {

    private static final Gson GSON = GsonParser.createGsonParser();

    private final Context context;
    private final Class<T[]> arrayType;
    private final Map<String, String> urlParameters = new LinkedHashMap<String, String>();

    @SuppressWarnings("unchecked")
    public ResourceProxy(Context context, T resource) {
        // Holding the application context keeps a long-lived proxy from holding on to an activity.
        this.context = context.getApplicationContext();
        // Gson needs the array class to build T[]; an empty array of the sample's runtime class
        // provides it, so a sample of class Item yields Item[].class.
        this.arrayType = (Class<T[]>) Array.newInstance(resource.getClass(), 0).getClass();
    }

    public void setURLParameter(String name, String value) {
        urlParameters.put(name, value);
    }

    /**
     * Reads the resource for the record's parameters.
     */
    public T[] get(String resource, CloudRecord record) throws CloudException {
        return execute("POST", resource, record);
    }

    /**
     * Reads the resource for the filter's set fields, each sent under its name capitalized.
     */
    public T[] get(String resource, CloudResource filter) throws CloudException {
        CloudRecord record = new CloudRecord();
        // Gson leaves null fields out of the tree, so only set fields become parameters; a field
        // orderNo is sent as "OrderNo".
        for (Map.Entry<String, JsonElement> field : GSON.toJsonTree(filter).getAsJsonObject().entrySet()) {
            String name = field.getKey();
            record.params.put(Character.toUpperCase(name.charAt(0)) + name.substring(1), field.getValue().getAsString());
        }
        return get(resource, record);
    }

    /**
     * Stores the record's parameters in the resource.
     */
    public T[] put(String resource, CloudRecord record) throws CloudException {
        return execute("PUT", resource, record);
    }

    private T[] execute(String method, String resource, CloudRecord record) throws CloudException {
        IFSAccount account = AccountHelper.getCurrentAccount(context);
        // Serialized once so the retry after a refresh sends the same body.
        String body = GSON.toJson(record.params);
        HttpURLConnection connection = null;
        try {
            connection = send(account, method, resource, body);
            // getResponseCode sends the request and waits for the status.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                connection.disconnect();
                // A refused refresh leaves connection null, which the next check turns into
                // UnauthorizedException.
                connection = refresh(account) ? send(account, method, resource, body) : null;
                if (connection == null || connection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    throw new UnauthorizedException(context.getString(R.string.refresh_token_expired));
                }
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // getErrorStream can return null; read then gives an empty message.
                throw new CloudException(read(connection.getErrorStream()));
            }
            return GSON.fromJson(read(connection.getInputStream()), arrayType);
        } catch (IOException e) {
            // Any IOException, including one while reading the reply, is reported as offline.
            throw new OfflineException(context.getString(R.string.offline));
        } catch (JsonParseException e) {
            throw new CloudException(e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private HttpURLConnection send(IFSAccount account, String method, String resource, String body)
            throws IOException {
        Uri.Builder uri = Uri.parse(account.getServer()).buildUpon().appendPath(resource);
        for (Map.Entry<String, String> parameter : urlParameters.entrySet()) {
            uri.appendQueryParameter(parameter.getKey(), parameter.getValue());
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(uri.build().toString()).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", "Bearer " + account.getAccessToken());
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        connection.setDoOutput(true);
        OutputStream out = connection.getOutputStream();
        out.write(body.getBytes("UTF-8"));
        out.close();
        return connection;
    }

    /**
     * Swaps the account's refresh token for new tokens; false when the provider refuses it.
     */
    private boolean refresh(IFSAccount account) {
        try {
            IdentityProvider provider = new IdentityProvider(account.getIdentityProviderInfo());
            // The account's refresh token is set on the provider rebuilt from its stored info
            // before the call.
            provider.RefreshToken = account.getRefreshToken();
            TokenResponse tokens = IdentityProvider.RefreshTokens(provider);
            if (tokens.AccessToken == null) {
                return false;
            }
            account.setTokens(tokens.AccessToken, tokens.IdToken, tokens.RefreshToken);
            // Saved so that later requests, which reload the current account from preferences,
            // send the new access token.
            AccountHelper.saveAccount(context, account);
            return true;
        } catch (org.json.JSONException e) {
            return false;
        }
    }

    static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // read returns -1 at end of stream, which ends the loop.
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
