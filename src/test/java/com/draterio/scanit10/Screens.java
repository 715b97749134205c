package com.draterio.scanit10;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.draterio.scanit10.client.LoginActivity;
import com.draterio.scanit10.client.MenuActivity;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Drives the app's screens as Android and a user would.
 */
public final class Screens {

    /**
     * The sounds that the app played since it signed in, as the speaker heard them.
     */
    public static final List<ShadowMediaPlayer> sounds = new ArrayList<ShadowMediaPlayer>();

    private Screens() {
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Starts the activity that `from` started last, which must be of the given type.
     */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        return follow(shadowOf(from).getNextStartedActivity(), type).get();
    }

    public static <T extends Activity> ActivityController<T> follow(Intent intent, Class<T> type) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        return controller;
    }

    /**
     * The message of the alert dialog showing now, or null.
     */
    public static String dialogMessage() {
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
    }

    public static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The visible texts under the view, joined by "|".
     */
    public static String texts(View view) {
        StringBuilder texts = new StringBuilder();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            texts.append(((TextView) view).getText()).append('|');
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }

    /**
     * Types the value into a process screen and saves it.
     */
    public static void enter(Activity process, String value) {
        ((TextView) process.findViewById(R.id.input_process)).setText(value);
        process.findViewById(R.id.action_save).performClick();
        idle();
    }

    public static String summary(Activity process) {
        return texts(process.findViewById(R.id.summary));
    }

    public static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    public static void clickRow(ListView list, int position) {
        list.performItemClick(row(list, position), position, position);
        idle();
    }

    /**
     * Hands the result that `child` finished with to the activity that started it.
     */
    public static void returnResult(Activity parent, Activity child) {
        ShadowActivity.IntentForResult started = shadowOf(parent).getNextStartedActivityForResult();
        shadowOf(parent).receiveResult(started.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
    }

    /**
     * On the login screen, asks the stand-in at the port to sign in, then plays the browser: it
     * opens the authorization page that the app started and returns the page's redirect.
     */
    public static Uri authorize(LoginActivity login, int port) throws IOException {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ((TextView) login.findViewById(R.id.login_server)).setText("127.0.0.1:" + port);
        login.findViewById(R.id.login_sign_in).performClick();
        idle();
        Intent browser = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        HttpURLConnection page = (HttpURLConnection) new URL(browser.getDataString().replace(" ", "%20")).openConnection();
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        return Uri.parse(page.getHeaderField("Location"));
    }

    /**
     * Signs in to the stand-in at the port as a user does, and returns the process menu that the
     * login screen then opens.
     */
    public static MenuActivity signIn(int port) throws IOException {
        sounds.clear();
        ShadowMediaPlayer.setMediaInfoProvider(sound -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        login.newIntent(new Intent(Intent.ACTION_VIEW, authorize(login.get(), port)));
        idle();
        return next(login.get(), MenuActivity.class);
    }

    /**
     * Plays the barcode scanner app: installs it, and answers the scan that `activity` starts.
     */
    public static void scan(Activity activity, View scanButton, String barcode) {
        ResolveInfo scanner = new ResolveInfo();
        scanner.activityInfo = new ActivityInfo();
        scanner.activityInfo.packageName = "com.google.zxing.client.android";
        scanner.activityInfo.name = "CaptureActivity";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT), scanner);
        scanButton.performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", barcode));
        idle();
    }
}
