/*
 * Covers account handling from the signed-in menu: switching into and out of try-me through
 * preferences, the about screen, an expired sign-in that hands off to an external account manager
 * app, a refused storage permission, and reopening the app while signed in. Each test starts from
 * the menu and ErpServer that OnlineTest prepares and follows every screen the app opens.
 */
package com.draterio.scanit10.client;

import static com.draterio.scanit10.Screens.clickRow;
import static com.draterio.scanit10.Screens.idle;
import static com.draterio.scanit10.Screens.next;
import static com.draterio.scanit10.Screens.returnResult;
import static com.draterio.scanit10.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.preference.CheckBoxPreference;

import com.draterio.apputils.AboutActivity;
import com.draterio.scanit10.R;
import com.draterio.scanit10.ScanItApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class AccountTest extends OnlineTest {

    /**
     * Opens preferences from the options menu and starts the activity the menu launched, failing
     * if it is not PreferenceActivity.
     */
    private static PreferenceActivity preferences(Activity menu) {
        shadowOf(menu).clickMenuItem(R.id.menu_item_preferences);
        return next(menu, PreferenceActivity.class);
    }

    private static boolean tryMeChecked(PreferenceActivity preferences) {
        return ((CheckBoxPreference) preferences.findPreference("scanit.preferences.try_me")).isChecked();
    }

    @Test
    public void tryMeCheckboxSwitchesToTryMeThroughTheLoginScreen() {
        PreferenceActivity preferences = preferences(menu);
        assertFalse(tryMeChecked(preferences));
        // Row 1 is the try-me checkbox. The menu only gets the result once returnResult hands it
        // over, after which it finishes and starts the login screen.
        clickRow(preferences.getListView(), 1);
        returnResult(menu, preferences);
        assertTrue(menu.isFinishing());
        LoginActivity login = next(menu, LoginActivity.class);
        // Login sees try-me on and opens the try-me menu, whose title carries the (Try Me) suffix.
        assertEquals("Menu (Try Me)", next(login, com.draterio.scanit10.tryme.MenuActivity.class).getTitle().toString());
    }

    @Test
    public void choosingAnAccountLeavesTryMeForThatAccountsMenu() {
        ((ScanItApplication) RuntimeEnvironment.getApplication()).setTryMe(true);
        // With try-me set on the application, the login screen goes straight to the try-me menu.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        com.draterio.scanit10.tryme.MenuActivity tryMe = next(login, com.draterio.scanit10.tryme.MenuActivity.class);
        PreferenceActivity preferences = preferences(tryMe);
        assertTrue(tryMeChecked(preferences));
        assertEquals("Preferences (Try Me)", preferences.getTitle().toString());
        // Row 0 opens an account chooser for a result, which the test answers with an account name
        // in the user@host:port form of the running server.
        clickRow(preferences.getListView(), 0);
        ShadowActivity.IntentForResult chooser = shadowOf(preferences).getNextStartedActivityForResult();
        shadowOf(preferences).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "ALICE@127.0.0.1:" + server.getPort()));
        returnResult(tryMe, preferences);
        // Leaving try-me goes through the login screen again, which then opens the regular menu
        // for the chosen account.
        MenuActivity chosen = next(next(tryMe, LoginActivity.class), MenuActivity.class);
        assertEquals("Count Part|Receiving|", texts(chosen.getListView()));
    }

    @Test
    public void aboutFromTheMenu() {
        shadowOf(menu).clickMenuItem(R.id.menu_item_about);
        assertEquals("Scan It 10|Version 1.0.12|", texts(next(menu, AboutActivity.class).findViewById(android.R.id.content)));
    }

    @Test
    public void expiredSignInSendsTheUserToTheAccountManager() {
        // Registers a launcher activity for the account manager package, so the app's start of it
        // resolves to a component the test can inspect.
        ResolveInfo accountManager = new ResolveInfo();
        accountManager.activityInfo = new ActivityInfo();
        accountManager.activityInfo.packageName = "com.draterio.accountmanager10";
        accountManager.activityInfo.name = "com.draterio.accountmanager10.MainActivity";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.draterio.accountmanager10"), accountManager);
        // With access tokens expired and refresh tokens forgotten, the new menu cannot renew its
        // sign-in and shows a dialog whose positive button leads to the account manager.
        server.expireAccessTokens();
        server.forgetRefreshTokens();
        MenuActivity expired = Robolectric.buildActivity(MenuActivity.class).setup().get();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The first broadcast sent must name the app's package, and the next activity started must
        // belong to the account manager package.
        Intent broadcast = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals("com.draterio.accountmanager10.CUSTOM_INTENT", broadcast.getAction());
        assertEquals("com.draterio.scanit10", broadcast.getStringExtra("package"));
        assertEquals("com.draterio.accountmanager10", shadowOf(expired).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void refusedStoragePermissionIsToldInAToast() {
        // The menu asks for external storage permission when it opens; answering with a denial
        // must show the warning toast.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(menu).getLastRequestedPermission().requestedPermissions[0]);
        menu.onRequestPermissionsResult(shadowOf(menu).getLastRequestedPermission().requestCode,
                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_DENIED });
        assertEquals(menu.getString(R.string.external_storage_perm_warning), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void openingTheAppAgainGoesStraightToTheCurrentAccountsMenu() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The sign-in from OnlineTest is still current, so a new login screen finishes at once and
        // opens that account's menu.
        assertTrue(login.isFinishing());
        assertEquals("Count Part|Receiving|", texts(next(login, MenuActivity.class).getListView()));
    }
}
