package com.draterio.apputils;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.draterio.accountmanager10.openid.IdentityProvider;
import com.draterio.accountmanager10.openid.TokenResponse;
import com.draterio.apputils.db.DbHelper;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The login screen. Try Me, or a current account, go straight on to the main activity; otherwise
 * the user signs in to a server through its OpenID provider in the browser, which redirects back
 * here with the authorization code.
 */
public abstract class IFSLoginActivity extends Activity {

    private static final String REDIRECT_SCHEME = "ifs-app.com.draterio.accountmanager";

    /**
     * The provider of the server being signed in to, kept while the browser is in front.
     */
    private static IdentityProvider identityProvider;
    private static String server;

    protected abstract boolean isInitialized(boolean tryMe);

    protected abstract boolean initialize(boolean tryMe);

    protected abstract Intent getMainActivityIntent();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final IFSApplication application = (IFSApplication) getApplication();
        if (application.isTrying()) {
            enter(true);
            return;
        }
        if (!isRedirect(getIntent()) && AccountHelper.getCurrentAccount(this) != null) {
            enter(false);
            return;
        }
        setContentView(R.layout.login);
        final EditText serverText = (EditText) findViewById(R.id.login_server);
        findViewById(R.id.login_sign_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AuthorizeTask().execute(serverText.getText().toString().trim());
            }
        });
        findViewById(R.id.login_try_me).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                application.setTryMe(true);
                enter(true);
            }
        });
        exchangeCode(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        exchangeCode(intent);
    }

    /**
     * The browser's redirect after sign-in carries the authorization code.
     */
    private void exchangeCode(Intent intent) {
        if (isRedirect(intent) && identityProvider != null) {
            new TokenTask().execute(intent.getData().getQueryParameter("code"));
        }
    }

    private static boolean isRedirect(Intent intent) {
        return intent.getData() != null && REDIRECT_SCHEME.equals(intent.getData().getScheme());
    }

    /**
     * Initializes what the mode needs and opens the main activity.
     */
    private void enter(boolean tryMe) {
        if (!isInitialized(tryMe)) {
            initialize(tryMe);
            if (!tryMe) {
                DbHelper.setDbAccount(this, AccountHelper.getCurrentAccount(this));
            }
        }
        startActivity(getMainActivityIntent());
        finish();
    }

    private void failed() {
        Toast.makeText(this, R.string.login_failed, Toast.LENGTH_LONG).show();
    }

    /**
     * Reads the server's identity provider info and opens its authorization page in the browser.
     */
    private class AuthorizeTask extends AsyncTask<String, Void, IdentityProvider> {

        @Override
        protected IdentityProvider doInBackground(String... address) {
            server = address[0].contains("://") ? address[0] : "http://" + address[0];
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(server + "/IdentityProviderInfo").openConnection();
                try {
                    return new IdentityProvider(ResourceProxy.read(connection.getInputStream()));
                } finally {
                    connection.disconnect();
                }
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(IdentityProvider provider) {
            if (provider == null) {
                failed();
            } else {
                identityProvider = provider;
                IdentityProvider.AuthorizeUserWithOpenId(provider, IFSLoginActivity.this);
            }
        }
    }

    /**
     * Exchanges the authorization code for tokens and makes the signed-in user the current account.
     */
    private class TokenTask extends AsyncTask<String, Void, TokenResponse> {

        @Override
        protected TokenResponse doInBackground(String... code) {
            return IdentityProvider.GetTokenResponse(identityProvider, code[0]);
        }

        @Override
        protected void onPostExecute(TokenResponse tokens) {
            String user = tokens.IdToken == null ? null : userOf(tokens.IdToken);
            if (user == null) {
                failed();
                return;
            }
            IFSAccount account = new IFSAccount(user, server, identityProvider.ipiString);
            account.setTokens(tokens.AccessToken, tokens.IdToken, tokens.RefreshToken);
            AccountHelper.saveAccount(IFSLoginActivity.this, account);
            AccountHelper.setCurrentAccount(IFSLoginActivity.this, account.getName());
            identityProvider = null;
            enter(false);
        }
    }

    /**
     * The subject of an id token, a JWT whose middle part is the Base64url-encoded claims.
     */
    static String userOf(String idToken) {
        try {
            String[] parts = idToken.split("\\.");
            byte[] claims = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            return new JSONObject(new String(claims, "UTF-8")).getString("sub");
        } catch (Exception e) {
            return null;
        }
    }
}
