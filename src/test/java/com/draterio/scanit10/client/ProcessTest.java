/*
 * Drives process sessions on the ProcessActivity screen against the running ErpServer. It covers
 * the input type and buttons each item offers, saving, refusing, undoing and completing values,
 * date entry through the calendar dialog, lists of values, barcodes and NFC tags, signatures,
 * photos and the info toast. Each test opens a process from the menu, enters or picks values, and
 * idles the main looper so the server's reply is applied before it checks the label, notification,
 * summary or sound. Uploaded signatures and photos are read back through BlobProxy and compared
 * with what was sent.
 */
package com.draterio.scanit10.client;

import static com.draterio.scanit10.Screens.clickRow;
import static com.draterio.scanit10.Screens.enter;
import static com.draterio.scanit10.Screens.follow;
import static com.draterio.scanit10.Screens.idle;
import static com.draterio.scanit10.Screens.next;
import static com.draterio.scanit10.Screens.returnResult;
import static com.draterio.scanit10.Screens.row;
import static com.draterio.scanit10.Screens.summary;
import static com.draterio.scanit10.Screens.text;
import static com.draterio.scanit10.Screens.texts;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;

import com.draterio.apputils.AboutActivity;
import com.draterio.scanit10.R;
import com.draterio.scanit10.Screens;
import com.draterio.scanit10.cloud.Blob;
import com.draterio.scanit10.cloud.BlobProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;


@RunWith(RobolectricTestRunner.class)
public class ProcessTest extends OnlineTest {

    /**
     * The order sets the digit each button stands for in enabled(): 0 save, 1 undo, 2 next, 3
     * scan, 4 list of values, 5 calendar, 6 photo.
     */
    private static final int[] BUTTONS = { R.id.action_save, R.id.action_undo, R.id.action_next, R.id.action_scan,
            R.id.action_lov, R.id.action_cal, R.id.action_photo };

    private ProcessActivity countPart() {
        row(menu.getListView(), 0).findViewById(R.id.menu_button).performClick();
        return next(menu, ProcessActivity.class);
    }

    /**
     * Row 1 of the top menu is a folder. Once its click is idled, the list shows the folder's
     * children, and their row 0 opens Receive Delivery.
     */
    private ProcessActivity receive() {
        row(menu.getListView(), 1).findViewById(R.id.menu_button).performClick();
        idle();
        row(menu.getListView(), 0).findViewById(R.id.menu_button).performClick();
        return next(menu, ProcessActivity.class);
    }

    private static EditText input(Activity process) {
        return (EditText) process.findViewById(R.id.input_process);
    }

    /**
     * Idles after the click, so any reply the click asked for is already on screen when the caller
     * checks it.
     */
    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** The enabled buttons by their position in BUTTONS. */
    private static String enabled(Activity process) {
        // Appends the index of each enabled button, so save, scan and list of values give 034, and
        // no enabled button gives an empty string.
        String enabled = "";
        for (int i = 0; i < BUTTONS.length; i++) {
            enabled += process.findViewById(BUTTONS[i]).isEnabled() ? i : "";
        }
        return enabled;
    }

    private static int lastSound() {
        // The player created last is the sound heard last. signIn clears the list, so this fails
        // if nothing has played since then.
        return Screens.sounds.get(Screens.sounds.size() - 1).getSourceResId();
    }

    private static Date internal(String date) throws Exception {
        // Parses the server's own pattern, with dashes between date fields and dots between time
        // fields, in the default time zone, so expected values can be formatted the same way the
        // screen formats them.
        return new SimpleDateFormat("yyyy-MM-dd-HH.mm.ss").parse(date);
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Depth-first search that returns the view itself, or the first match among its
        // descendants in child order, or null when nothing matches.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Answers the signature screen that the SIGNATURE step opens by itself: draws, clears, draws and
     * saves. Returns the signature image.
     */
    private static byte[] sign(ProcessActivity process) {
        SignatureActivity signature = next(process, SignatureActivity.class);
        View pad = signature.findViewById(R.id.signature);
        // Stroke 0 draws a line and then clears the pad; stroke 1 draws again and saves, so the
        // saved image comes after a clear.
        for (int stroke = 0; stroke < 2; stroke++) {
            long t = SystemClock.uptimeMillis();
            // Each stroke goes down at (10,10), moves to (60,40) and lifts at (90,20), all stamped
            // with the same time.
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 60, 40, 0));
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 90, 20, 0));
            click(signature, stroke == 0 ? R.id.action_clear : R.id.action_save);
        }
        // The result must be handed to the process before it is read; the image bytes travel in
        // the SIGNATURE extra.
        returnResult(process, signature);
        return shadowOf(signature).getResultIntent().getByteArrayExtra("SIGNATURE");
    }

    private static Blob blob(Activity activity, String key, String contentType) throws Exception {
        String[] parts = key.split("\\|");
        Blob filter = new Blob();
        filter.captureSessionId = Integer.parseInt(parts[0]);
        filter.captureSessionLineNo = Integer.parseInt(parts[1]);
        filter.blobId = Integer.parseInt(parts[2]);
        filter.contentType = contentType;
        return new BlobProxy(activity).get("ScanIt.BlobResource", filter)[0];
    }

    @Test
    public void startShowsTheFirstItemWithItsInputTypeAndTheActionsThatItOffers() {
        ProcessActivity process = countPart();
        assertEquals("Process: Count Part", process.getTitle().toString());
        assertEquals("Part No", text(process, R.id.label_data_item));
        // Part No takes capitalised text and offers save, scan and list of values. After two
        // values, the quantity item takes decimal numbers and offers save, undo and scan.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS, input(process).getInputType());
        assertEquals("034", enabled(process));
        enter(process, "P-100");
        enter(process, "A-01");
        assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, input(process).getInputType());
        assertEquals("013", enabled(process));
    }

    @Test
    public void savedAndRefusedValuesShowTheServersMessageWithTheirSound() {
        ProcessActivity process = countPart();
        enter(process, "X-1");
        // A refused value keeps the same item, shows the server's message and plays the error
        // sound; an accepted one moves on and plays the success sound.
        assertEquals("Part No", text(process, R.id.label_data_item));
        assertEquals("X-1 does not exist for Part No", text(process, R.id.notification));
        assertEquals(R.raw.error, lastSound());
        enter(process, "P-100");
        assertEquals("Location", text(process, R.id.label_data_item));
        assertEquals("Part No saved", text(process, R.id.notification));
        assertEquals(R.raw.success, lastSound());
        // The summary lists the newest values first, and Finish and Unit appear once the part
        // number is saved, without being typed.
        assertEquals("Finish|Zinc plated|Unit|PCS|Part No|P-100|", summary(process));
    }

    @Test
    public void completedSessionHidesTheInputAndDisablesTheButtons() {
        ProcessActivity process = countPart();
        enter(process, "P-100");
        enter(process, "A-01");
        enter(process, "5");
        assertEquals("Count Part completed", text(process, R.id.notification));
        // After the last item the input is gone, and no button in BUTTONS stays enabled.
        assertEquals(View.GONE, input(process).getVisibility());
        assertEquals("", enabled(process));
        assertEquals("Quantity|5|Location|A-01|Finish|Zinc plated|Unit|PCS|Part No|P-100|", summary(process));
    }

    @Test
    public void undoStepsBackToTheItemAndBackDropsAnEmptySession() {
        ProcessActivity process = countPart();
        enter(process, "P-100");
        // Undo returns to Part No and clears its value from the summary; leaving at this point
        // must not park the now empty session.
        click(process, R.id.action_undo);
        assertEquals("Part No", text(process, R.id.label_data_item));
        assertEquals("", summary(process));
        process.onBackPressed();
        idle();
        shadowOf(menu).clickMenuItem(R.id.menu_item_parked_sessions);
        assertEquals(0, next(menu, ParkedSessionsActivity.class).getListView().getCount());
    }

    /** Picks the day and time in the calendar dialog that the calendar button opens. */
    private static void pick(ProcessActivity process, int year, int month, int day, int hour, int minute) {
        click(process, R.id.action_cal);
        // The calendar button shows TimePickerFragment under the tag timepicker. Its pickers have
        // no ids, so they are found by type among the dialog's views.
        AlertDialog dialog = (AlertDialog) ((DialogFragment) process.getSupportFragmentManager().findFragmentByTag("timepicker")).getDialog();
        // Month is zero-based, so 11 is the twelfth month.
        find(dialog.getWindow().getDecorView(), DatePicker.class).updateDate(year, month, day);
        TimePicker time = find(dialog.getWindow().getDecorView(), TimePicker.class);
        time.setCurrentHour(hour);
        time.setCurrentMinute(minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void datesShowLocalizedAndThePickedOnesAreSavedInTheServerPatternByTheirOwnType() throws Exception {
        ProcessActivity process = receive();
        // The first item arrives already filled with a date formatted for the locale.
        assertEquals(DateFormat.getDateInstance().format(internal("2026-12-01-00.00.00")), input(process).getText().toString());
        // Picking day 5 at 08:00 for a date-only field stores day 5 without the time. The next
        // item, Received at, keeps the picked 09:15.
        pick(process, 2026, 11, 5, 8, 0);
        assertEquals("Received at", text(process, R.id.label_data_item));
        assertEquals("", input(process).getText().toString());
        pick(process, 2026, 11, 1, 9, 15);
        assertEquals("Note", text(process, R.id.label_data_item));
        assertEquals("Received at|" + DateFormat.getDateTimeInstance().format(internal("2026-12-01-09.15.00"))
                + "|Delivery date|" + DateFormat.getDateInstance().format(internal("2026-12-05-00.00.00")) + "|",
                summary(process));
    }

    @Test
    public void listOfValuesSearchesWithTheFieldsTextAndSavesThePickedRow() {
        ProcessActivity process = countPart();
        // Text already typed becomes the search term of the list of values.
        input(process).setText("P-");
        click(process, R.id.action_lov);
        LovActivity lov = next(process, LovActivity.class);
        assertEquals("P-", text(lov, R.id.input_search));
        assertEquals("P-100|Bolt M8|P-200|Nut M8|", texts(lov.getListView()));
        ((TextView) lov.findViewById(R.id.input_search)).setText("nut");
        // An Enter key-up in the search field runs the search again with its new text.
        lov.findViewById(R.id.input_search).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        idle();
        assertEquals("P-200|Nut M8|", texts(lov.getListView()));
        clickRow(lov.getListView(), 0);
        returnResult(process, lov);
        assertEquals("Location", text(process, R.id.label_data_item));
        // Picking P-200 saves it and moves to Location; unlike P-100, it brings only a Unit row.
        assertEquals("Unit|PCS|Part No|P-200|", summary(process));
    }

    @Test
    public void failedLookupClosesTheListAfterItsError() {
        // Built directly with a session id the server does not know, the list shows the server
        // error and closes once the dialog is confirmed.
        LovActivity lov = Robolectric.buildActivity(LovActivity.class, new Intent().putExtra("SESSION_ID", 99)).setup().get();
        idle();
        assertEquals("ORA-20105: Session.Get: Session 99 does not exist", Screens.dialogMessage());
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(lov.isFinishing());
    }

    @Test
    public void scannedBarcodeAndNfcTagAreSaved() {
        // Reports NFC as present before the process opens. The barcode fills Part No, and the
        // tag's plain-text payload A-01 fills Location.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        row(menu.getListView(), 0).findViewById(R.id.menu_button).performClick();
        ActivityController<ProcessActivity> process = follow(shadowOf(menu).getNextStartedActivity(), ProcessActivity.class);
        Screens.scan(process.get(), process.get().findViewById(R.id.action_scan), "P-100");
        NdefRecord tag = NdefRecord.createMime("text/plain", "A-01".getBytes());
        process.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] { new NdefMessage(tag) }));
        idle();
        assertEquals("Location|A-01|Finish|Zinc plated|Unit|PCS|Part No|P-100|", summary(process.get()));
    }

    @Test
    public void tagReadBeforeTheSessionHasStartedIsSavedOnceItHas() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        row(menu.getListView(), 0).findViewById(R.id.menu_button).performClick();
        List<Runnable> running = new ArrayList<Runnable>();
        // Queuing tasks instead of running them keeps the session from starting before the tag
        // arrives. The queue then runs with direct execution restored, and the tag's value is
        // saved once the session exists.
        ShadowPausedAsyncTask.overrideExecutor(running::add);
        ActivityController<ProcessActivity> process = Robolectric.buildActivity(ProcessActivity.class,
                shadowOf(menu).getNextStartedActivity()).setup();
        NdefRecord tag = NdefRecord.createMime("text/plain", "P-100".getBytes());
        process.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] { new NdefMessage(tag) }));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        running.forEach(Runnable::run);
        idle();
        assertEquals("Location", text(process.get(), R.id.label_data_item));
        assertEquals("Finish|Zinc plated|Unit|PCS|Part No|P-100|", summary(process.get()));
    }

    @Test
    public void signatureIsSavedAndShownAgainFromTheSummary() throws Exception {
        ProcessActivity process = receive();
        // Saves the prefilled delivery date, enters the current time for Received at, and skips
        // the note with next, which brings up the signature step.
        click(process, R.id.action_save);
        enter(process, DateFormat.getDateTimeInstance().format(new Date()));
        click(process, R.id.action_next);
        assertEquals("Signature", text(process, R.id.label_data_item));
        byte[] signed = sign(process);
        assertEquals("Location", text(process, R.id.label_data_item));
        assertTrue(summary(process).startsWith("Signature|Saved|"));
        ((TableRow) ((TableLayout) process.findViewById(R.id.summary)).getChildAt(1)).getChildAt(0).performClick();
        Intent preview = shadowOf(process).getNextStartedActivity();
        // The blob is stored as Base64 text; once decoded, it must equal the signed bytes exactly.
        assertArrayEquals(signed, Base64.decode(blob(process, preview.getStringExtra("SIGNATURE_REF_KEY"), "SIGNATURE").blob, Base64.DEFAULT));
        // The preview offers only Close, and opening it raises no error dialog.
        assertEquals("Close|", texts(follow(preview, SignatureActivity.class).get().findViewById(R.id.footer)));
        assertNull(Screens.dialogMessage());
    }

    @Test
    public void backFromTheSignatureUndoesTheStep() {
        ProcessActivity process = receive();
        click(process, R.id.action_save);
        enter(process, DateFormat.getDateTimeInstance().format(new Date()));
        // Saving a note leads straight to the signature screen. Its back button returns a result
        // that undoes the step and shows Note again.
        enter(process, "fragile");
        SignatureActivity signature = next(process, SignatureActivity.class);
        click(signature, R.id.action_back);
        returnResult(process, signature);
        assertEquals("Note", text(process, R.id.label_data_item));
    }

    @Test
    public void replyThatSaysReturnToMenuGoesBackToTheMenu() {
        ProcessActivity process = receive();
        click(process, R.id.action_save);
        enter(process, DateFormat.getDateTimeInstance().format(new Date()));
        click(process, R.id.action_next);
        sign(process);
        LovActivity lov = next(process, LovActivity.class);
        // After signing, a list of values follows. Row 1 is the reply that sends the user back to
        // the menu and finishes the process screen.
        clickRow(lov.getListView(), 1);
        returnResult(process, lov);
        assertEquals(MenuActivity.class.getName(), shadowOf(process).getNextStartedActivity().getComponent().getClassName());
        assertTrue(process.isFinishing());
    }

    @Test
    public void photoIsTakenScaledToAQuarterUploadedAndDeleted() throws Exception {
        // Grants storage, mounts external storage and installs a camera, so the photo button can
        // start a capture for a result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        ProcessActivity process = countPart();
        click(process, R.id.action_photo);
        ShadowActivity.IntentForResult started = shadowOf(process).getNextStartedActivityForResult();
        Uri photo = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The part of the capture URI's path after /photos/ is the file name in external storage,
        // where the test writes a 3000 by 2000 JPEG as the camera would.
        File file = new File(Environment.getExternalStorageDirectory(), photo.getPath().substring("/photos/".length()));
        ImageIO.write(new BufferedImage(3000, 2000, BufferedImage.TYPE_INT_RGB), "jpg", file);
        // Null data matches a camera that wrote its picture to the EXTRA_OUTPUT file.
        shadowOf(process).receiveResult(started.intent, Activity.RESULT_OK, null);
        idle();
        assertEquals(process.getString(R.string.photo_saved), ShadowToast.getTextOfLatestToast());
        // After upload the local file is deleted, and the first photo is stored under key 1|1|1.
        assertFalse(file.exists());
        byte[] stored = Base64.decode(blob(process, "1|1|1", "PHOTO").blob, Base64.DEFAULT);
        BitmapFactory.Options size = new BitmapFactory.Options();
        // Decodes only the bounds, so the size is read without building the bitmap.
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(stored, 0, stored.length, size);
        // A quarter per side: 3000 / 4 = 750 wide and 2000 / 4 = 500 high.
        assertEquals(750, size.outWidth);
        assertEquals(500, size.outHeight);
    }

    @Test
    public void processInfoAndAbout() {
        ProcessActivity process = countPart();
        // The toast lists the user, site, process and session id, which is 1 for the first
        // session.
        shadowOf(process).clickMenuItem(R.id.menu_item_process_info);
        assertEquals("User: ALICE@127.0.0.1:" + server.getPort() + "\nSite: MAIN\nProcess: Count Part\nSession: 1",
                ShadowToast.getTextOfLatestToast());
        shadowOf(process).clickMenuItem(R.id.menu_item_about);
        assertEquals("Scan It 10|Version 1.0.12|", texts(next(process, AboutActivity.class).findViewById(android.R.id.content)));
    }
}
