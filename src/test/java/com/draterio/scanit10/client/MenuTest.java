/*
 * Exercises the process menu after sign-in: the icons of its rows, the app key it stores, opening
 * a folder and backing out of it, switching site, a site with no processes, resuming a parked
 * session, and a server error on the parked sessions screen. Helpers read the menu's state the way
 * Android would, through fresh options menus, adapter rows and key events.
 */
package com.draterio.scanit10.client;

import static com.draterio.scanit10.Screens.clickRow;
import static com.draterio.scanit10.Screens.idle;
import static com.draterio.scanit10.Screens.next;
import static com.draterio.scanit10.Screens.returnResult;
import static com.draterio.scanit10.Screens.row;
import static com.draterio.scanit10.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;

import com.draterio.scanit10.R;
import com.draterio.scanit10.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;


@RunWith(RobolectricTestRunner.class)
public class MenuTest extends OnlineTest {

    /**
     * Fills a new PopupMenu's empty Menu through onCreateOptionsMenu, so the enabled state read is
     * the one set for the current site.
     */
    private boolean parkedSessionsEnabled() {
        Menu options = new PopupMenu(menu, menu.getListView()).getMenu();
        menu.onCreateOptionsMenu(options);
        return options.findItem(R.id.menu_item_parked_sessions).isEnabled();
    }

    private int icon(int position) {
        // getView with a null convertView builds a fresh row; index 0 of the compound drawables is
        // the left one, and its resource id is what gets compared.
        Button button = (Button) row(menu.getListView(), position).findViewById(R.id.menu_button);
        return shadowOf(button.getCompoundDrawables()[0]).getCreatedFromResId();
    }

    private void switchSite(int position) {
        shadowOf(menu).clickMenuItem(R.id.menu_item_switch_site);
        SwitchSiteActivity sites = next(menu, SwitchSiteActivity.class);
        clickRow(sites.getListView(), position);
        returnResult(menu, sites);
    }

    @Test
    public void menuShowsFoldersAndProcessesWithTheirIconsAndKeepsTheAppKey() {
        // Row 0 is a process and row 1 is a folder, and each has its own icon.
        assertEquals(R.drawable.configuration, icon(0));
        assertEquals(R.drawable.folder, icon(1));
        assertEquals("STANDIN-APP-KEY", PreferenceManager.getDefaultSharedPreferences(menu)
                .getString(MenuActivity.SCANDIT_APP_KEY, null));
        assertTrue(parkedSessionsEnabled());
    }

    /**
     * Activity handles back on the up event after a tracked down, so both events are sent.
     */
    private void back() {
        menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    @Test
    public void folderOpensItsSubMenuAndBackReturnsToTheParentThenLeavesFromTheTop() {
        // Opening a folder replaces the list with its children. The first back restores the top
        // level, and a second back at the top finishes the menu.
        row(menu.getListView(), 1).findViewById(R.id.menu_button).performClick();
        idle();
        assertEquals("Receive Delivery|", texts(menu.getListView()));
        back();
        assertEquals("Count Part|Receiving|", texts(menu.getListView()));
        assertFalse(menu.isFinishing());
        back();
        assertTrue(menu.isFinishing());
    }

    @Test
    public void switchSiteMarksTheCurrentSiteAndReloadsTheMenuForThePickedOne() {
        shadowOf(menu).clickMenuItem(R.id.menu_item_switch_site);
        SwitchSiteActivity sites = next(menu, SwitchSiteActivity.class);
        // Each site row shows its code and then its name; only the current site, MAIN in row 0,
        // has a mark image.
        assertEquals("MAIN|Main warehouse|EAST|East depot|EMPTY|New depot|", texts(sites.getListView()));
        assertNotNull(((ImageView) row(sites.getListView(), 0).findViewById(R.id.row_image)).getDrawable());
        assertNull(((ImageView) row(sites.getListView(), 1).findViewById(R.id.row_image)).getDrawable());
        // Picking EAST reloads a menu with only Count Part, and parked sessions are turned off
        // there.
        clickRow(sites.getListView(), 1);
        returnResult(menu, sites);
        assertEquals("Count Part|", texts(menu.getListView()));
        assertFalse(parkedSessionsEnabled());
    }

    @Test
    public void siteWithoutProcessesOffersToSwitchSite() {
        // Position 2 is the EMPTY site. Its empty menu brings up a dialog whose positive button
        // opens site switching again.
        switchSite(2);
        assertEquals(menu.getString(R.string.no_processes), Screens.dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(SwitchSiteActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void parkedSessionIsListedAndTappingItResumesIt() {
        row(menu.getListView(), 0).findViewById(R.id.menu_button).performClick();
        ProcessActivity process = next(menu, ProcessActivity.class);
        ((EditText) process.findViewById(R.id.input_process)).setText("P-100");
        process.findViewById(R.id.action_save).performClick();
        idle();
        // Backing out after one saved value parks the session. It is then listed with id 1 and
        // PARKED, and its timestamp is checked only for the leading 20.
        process.onBackPressed();
        idle();
        shadowOf(menu).clickMenuItem(R.id.menu_item_parked_sessions);
        ParkedSessionsActivity parked = next(menu, ParkedSessionsActivity.class);
        String row = texts(row(parked.getListView(), 0));
        assertTrue(row, row.startsWith("1|Count Part - PARKED|20"));
        clickRow(parked.getListView(), 0);
        ProcessActivity resumed = next(parked, ProcessActivity.class);
        // Resuming lands on the next item, Location, with the saved values already in the summary.
        assertEquals("Location", Screens.text(resumed, R.id.label_data_item));
        assertEquals("Finish|Zinc plated|Unit|PCS|Part No|P-100|", texts(resumed.findViewById(R.id.summary)));
    }

    @Test
    public void replyItemWithAServerErrorShowsItsText() {
        // An unknown site makes the server reply with an error item, and its text appears verbatim
        // in the dialog.
        Robolectric.buildActivity(ParkedSessionsActivity.class, new Intent().putExtra("SITE", "NOWHERE")).setup();
        idle();
        assertEquals("ORA-20111: Site.Check: Site NOWHERE does not exist", Screens.dialogMessage());
    }
}
