/*
 * Walks through the offline try-me mode screen by screen: the @Before step clicks Try Me on a new
 * LoginActivity and keeps the MenuActivity it starts, and countPart opens the process behind the
 * menu's first row. The tests enter, pick, scan and undo values and check the current data item's
 * label, the notification and the summary of saved values after each step. MenuActivity and
 * ProcessActivity have no import, so they are the classes of this tryme package, not of client.
 */
package com.draterio.scanit10.tryme;

import static com.draterio.scanit10.Screens.clickRow;
import static com.draterio.scanit10.Screens.enter;
import static com.draterio.scanit10.Screens.follow;
import static com.draterio.scanit10.Screens.next;
import static com.draterio.scanit10.Screens.returnResult;
import static com.draterio.scanit10.Screens.row;
import static com.draterio.scanit10.Screens.summary;
import static com.draterio.scanit10.Screens.text;
import static com.draterio.scanit10.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.draterio.apputils.AboutActivity;
import com.draterio.scanit10.R;
import com.draterio.scanit10.Screens;
import com.draterio.scanit10.client.LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TryMeTest {

    private MenuActivity menu;

    @Before
    public void tryMe() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_try_me).performClick();
        menu = next(login, MenuActivity.class);
    }

    private ProcessActivity countPart() {
        // Row 0 is Count Part, the only row whose button is enabled.
        row(menu.getListView(), 0).findViewById(R.id.menu_button).performClick();
        return next(menu, ProcessActivity.class);
    }

    @Test
    public void menuListsTheItemsAndOnlyCountPartStarts() {
        ListView list = menu.getListView();
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Count Part|", texts(row(list, 0)));
        assertTrue(row(list, 0).findViewById(R.id.menu_button).isEnabled());
        assertFalse(row(list, 1).findViewById(R.id.menu_button).isEnabled());
        assertFalse(row(list, 2).findViewById(R.id.menu_button).isEnabled());
    }

    @Test
    public void savedValueMovesOnAndTheSummaryShowsItWithItsDetails() {
        ProcessActivity process = countPart();
        assertEquals("Part No", text(process, R.id.label_data_item));
        enter(process, "P-100");
        assertEquals("Location", text(process, R.id.label_data_item));
        // The two detail lines for P-100 come ahead of the saved Part No value itself.
        assertEquals("Finish|Zinc plated|Unit|PCS|Part No|P-100|", summary(process));
    }

    @Test
    public void valuesAreValidatedByTheItemsType() {
        ProcessActivity process = countPart();
        // X-1 is not one of Part No's values, so the step does not move on and the notification
        // names the value and the item.
        enter(process, "X-1");
        assertEquals("Part No", text(process, R.id.label_data_item));
        assertEquals("X-1 does not exist for Part No", text(process, R.id.notification));
        enter(process, "P-200");
        enter(process, "A-01");
        // Quantity is the third item, as three entries finish the process in
        // afterTheLastItemANewSessionStarts, so the empty entry leaves the label on it.
        enter(process, "");
        assertEquals("Quantity", text(process, R.id.label_data_item));
        enter(process, "twelve");
        assertEquals("Part No", text(process, R.id.label_data_item));
    }

    @Test
    public void listButtonPicksAValueFromTheItemsList() {
        ProcessActivity process = countPart();
        process.findViewById(R.id.action_lov).performClick();
        // The first list request is answered at once with an empty RESULT, without building
        // LovActivity, and must leave Save enabled; the second click opens a real LovActivity.
        shadowOf(process).receiveResult(shadowOf(process).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("RESULT", ""));
        assertTrue(process.findViewById(R.id.action_save).isEnabled());
        process.findViewById(R.id.action_lov).performClick();
        LovActivity lov = next(process, LovActivity.class);
        // Each list row shows a value followed by its description, and Part No has two values.
        assertEquals("P-100|Bolt M8|", texts(row(lov.getListView(), 0)));
        assertEquals(2, lov.getListView().getAdapter().getCount());
        clickRow(lov.getListView(), 1);
        // Picking row 1 hands P-200 back as the process screen's result; its summary has a Unit
        // detail but no Finish line, unlike P-100's.
        returnResult(process, lov);
        assertEquals("Location", text(process, R.id.label_data_item));
        assertEquals("Unit|PCS|Part No|P-200|", summary(process));
    }

    @Test
    public void undoStepsBackAndRemovesTheSavedValueAndStopsAtTheFirstItem() {
        ProcessActivity process = countPart();
        // Undo before anything is saved stays at the first item, Part No.
        assertEquals("Part No", TryMeUtil.undo().dataItemDescription);
        enter(process, "P-100");
        assertEquals("Location", text(process, R.id.label_data_item));
        process.findViewById(R.id.action_undo).performClick();
        assertEquals("Part No", text(process, R.id.label_data_item));
        assertEquals("", summary(process));
    }

    @Test
    public void recreatedScreenGoesOnWithTheSession() {
        row(menu.getListView(), 0).findViewById(R.id.menu_button).performClick();
        // follow gives the ActivityController rather than the activity, so the test can recreate
        // the screen below.
        ActivityController<ProcessActivity> process = follow(shadowOf(menu).getNextStartedActivity(), ProcessActivity.class);
        enter(process.get(), "P-100");
        // recreate destroys and rebuilds the activity as a configuration change would; the same
        // label and summary afterwards show the session was carried over.
        process.recreate();
        assertEquals("Location", text(process.get(), R.id.label_data_item));
        assertEquals("Finish|Zinc plated|Unit|PCS|Part No|P-100|", summary(process.get()));
    }

    @Test
    public void scannedBarcodeIsSaved() {
        ProcessActivity process = countPart();
        // The scanned P-100 is saved like a typed value and moves the process on.
        Screens.scan(process, process.findViewById(R.id.action_scan), "P-100");
        assertEquals("Location", text(process, R.id.label_data_item));
    }

    @Test
    public void aboutFromTheTryMeMenuAndProcess() {
        shadowOf(menu).clickMenuItem(R.id.menu_item_about);
        // The expected version text must be changed together with the app's version.
        assertEquals("Scan It 10|Version 1.0.12|", texts(next(menu, AboutActivity.class).findViewById(android.R.id.content)));
        ProcessActivity process = countPart();
        shadowOf(process).clickMenuItem(R.id.menu_item_about);
        // Only the class of the started activity is checked here; it is not built.
        assertEquals(AboutActivity.class.getName(), shadowOf(process).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void afterTheLastItemANewSessionStarts() {
        ProcessActivity process = countPart();
        enter(process, "P-100");
        enter(process, "A-01");
        enter(process, "7");
        // Quantity was the last item, so completing it returns to Part No with an empty summary,
        // that is, a new session.
        assertEquals("Part No", text(process, R.id.label_data_item));
        assertEquals("Process Completed!", text(process, R.id.notification));
        assertEquals(View.VISIBLE, process.findViewById(R.id.notification).getVisibility());
        assertEquals("", summary(process));
    }
}
