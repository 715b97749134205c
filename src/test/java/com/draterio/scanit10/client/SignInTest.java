/*
 * Signs in against a fresh ErpServer for each test, started on a free port before it and stopped
 * after it, and checks what the menu shows when sign-in, token refresh or the connection succeeds
 * or fails. The later tests sign in first and then open a new MenuActivity through menuError, so
 * one string assertion covers both the rows of a working menu and the message of an error dialog.
 */
package com.draterio.scanit10.client;

import static com.draterio.scanit10.Screens.idle;
import static com.draterio.scanit10.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import com.draterio.accountmanager10.openid.IdentityProvider;
import com.draterio.accountmanager10.openid.PKCE;
import com.draterio.scanit10.R;
import com.draterio.scanit10.Screens;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.ErpServer;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private ErpServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, which the tests read back through getPort.
        server = ErpServer.start(0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static String menuError() {
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        idle();
        // Gives the dialog's message when one is shown and the list's row texts only when none is,
        // so each test compares either with a single expected string.
        return Screens.dialogMessage() == null ? texts(menu.getListView()) : Screens.dialogMessage();
    }

    @Test
    public void signInOpensTheProcessMenu() throws Exception {
        MenuActivity menu = Screens.signIn(server.getPort());
        assertEquals("Menu   |   ALICE", menu.getTitle().toString());
        assertEquals("Count Part|Receiving|", texts(menu.getListView()));
    }

    @Test
    public void aCodeThatTheVerifierDoesNotMatchLeavesTheUserOnTheLoginScreen() throws Exception {
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        Intent redirect = new Intent(Intent.ACTION_VIEW, Screens.authorize(login.get(), server.getPort()));
        // The new PKCE replaces the static one after the authorize request was made, so the code
        // in the redirect is exchanged with a verifier that does not match the challenge sent
        // before.
        IdentityProvider.pkce = new PKCE(32);
        login.newIntent(redirect);
        idle();
        assertEquals(login.get().getString(R.string.login_failed), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login.get()).getNextStartedActivity());
    }

    @Test
    public void anExpiredAccessTokenIsRefreshed() throws Exception {
        Screens.signIn(server.getPort());
        server.expireAccessTokens();
        // Only access tokens are cleared, so the refresh token from signIn is still known and the
        // menu is expected to load as before.
        assertEquals("Count Part|Receiving|", menuError());
    }

    @Test
    public void aRefusedRefreshTokenAsksToSignInAgain() throws Exception {
        Screens.signIn(server.getPort());
        server.expireAccessTokens();
        server.forgetRefreshTokens();
        assertEquals(Screens.string(R.string.refresh_token_expired), menuError());
    }

    @Test
    public void anUnreachableServerShowsTheOfflineError() throws Exception {
        Screens.signIn(server.getPort());
        server.stop();
        assertEquals(Screens.string(R.string.offline), menuError());
        // Pressing the dialog's positive button must close it, leaving no message.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(Screens.dialogMessage());
    }
}
