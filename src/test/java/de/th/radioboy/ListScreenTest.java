/*
 * Checks how the station list screen filters, searches, selects and draws thirteen stations: the
 * eleven from OwnStationsTest.stored plus one favourite and one own station added by listed. names
 * reads the station names from the adapter's String[] items, so each check compares what the
 * adapter holds, not what is drawn. The search helpers work on the latest AlertDialog, which the
 * search menu item opens, and the tests then press OK through Device.
 */
package de.th.radioboy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.function.Consumer;

/** Jobs 13, 15, 16 and 20: tabs, search, selection and rows of the station list. */
@RunWith(RobolectricTestRunner.class)
public class ListScreenTest {

    static Device listed() {
        DBAdapter database = OwnStationsTest.stored();
        // The two flags are swapped between these rows, so the Favourites tab is expected to show
        // only the first and the Mine tab only the second.
        database.insertSender(12, "Roma Uno", "http://127.0.0.1:8000/roma", "Pop,Hits", "ITA", "Roma", "ita", "128", "?", "?", false, true, 50);
        database.insertSender(10001, "Mine", "http://127.0.0.1:8000/jazz", "Jazz", "GBR", "?", "eng", "192", "?", "?", true, false, 50);
        return OwnStationsTest.openList();
    }

    static String[] names(Device device) {
        ListView list = device.view(R.id.ListView1);
        String[] names = new String[list.getAdapter().getCount()];
        // Column 1 of each item is the station name; OwnStationsTest.row matches on the same
        // index.
        for (int i = 0; i < names.length; i++) names[i] = ((String[]) list.getAdapter().getItem(i))[1];
        return names;
    }

    @Test
    public void tabsShowAllFavouritesAndOwnStations() {
        Device device = listed();
        assertEquals(13, names(device).length);
        device.click(R.id.tgFavoriten);
        assertArrayEquals(new String[]{"Roma Uno"}, names(device));
        // The search item is expected to be hidden on the Favourites tab and to come back on the
        // All tab.
        assertFalse(((SenderActivity) device.top()).itemSuche.isVisible());
        device.click(R.id.tgMeine);
        assertArrayEquals(new String[]{"Mine"}, names(device));
        device.click(R.id.tgAlle);
        assertEquals(13, names(device).length);
        assertTrue(((SenderActivity) device.top()).itemSuche.isVisible());
    }

    /** Opens the search dialog, lets the change happen in it and searches. */
    static AlertDialog search(Device device, Consumer<AlertDialog> change) {
        device.menu(R.id.action_suche);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        change.accept(dialog);
        // Runs the main looper so that callbacks posted by the change, such as a spinner's
        // selection listener, have run before the caller checks the dialog or presses OK.
        device.follow();
        return dialog;
    }

    static boolean checked(AlertDialog dialog, int id) {
        return ((RadioButton) dialog.findViewById(id)).isChecked();
    }

    static void select(AlertDialog dialog, int spinner, String value) {
        Spinner view = dialog.findViewById(spinner);
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            // Selects by equality of the adapter items; with no match the spinner keeps its
            // selection, and with several matches the last one wins.
            if (view.getAdapter().getItem(i).equals(value)) view.setSelection(i);
        }
    }

    @Test
    public void searchByEachModeRemembersItsInputsAndBackLeavesTheResult() {
        Device device = listed();
        // Typing into a field is expected to check that field's radio button, so the search mode
        // follows the field changed last.
        AlertDialog dialog = search(device, d -> ((EditText) d.findViewById(R.id.txtSender)).setText("roma"));
        assertTrue(checked(dialog, R.id.radioSender));
        device.ok();
        assertArrayEquals(new String[]{"Roma Uno"}, names(device));
        // Back from a search result is expected to bring back all thirteen rows while staying on
        // the list screen.
        device.back();
        assertEquals(13, names(device).length);

        dialog = search(device, d -> ((EditText) d.findViewById(R.id.txtSucheOrt)).setText("rom"));
        // A reopened dialog is expected to keep the earlier inputs: the name "roma" is still there
        // while the place is searched.
        assertEquals("roma", ((TextView) dialog.findViewById(R.id.txtSender)).getText().toString());
        assertTrue(checked(dialog, R.id.radioOrt));
        device.ok();
        assertArrayEquals(new String[]{"Roma Uno"}, names(device));

        for (int[] mode : new int[][]{{R.id.spinLand, R.id.radioLand}, {R.id.spinSprache, R.id.radioSprache}, {R.id.spinGenre, R.id.radioGenre}}) {
            // Each spinner gets the value Roma Uno holds in that column (country ITA, language
            // ita, genre Pop), so every mode is expected to find only that station.
            String value = mode[0] == R.id.spinLand ? "ITA" : mode[0] == R.id.spinSprache ? "ita" : "Pop";
            dialog = search(device, d -> select(d, mode[0], value));
            assertTrue(checked(dialog, mode[1]));
            device.ok();
            assertArrayEquals(new String[]{"Roma Uno"}, names(device));
        }

        // An unchanged dialog is expected to keep the last mode (genre) checked and every earlier
        // input, including the country and the place.
        dialog = search(device, d -> { });
        assertTrue(checked(dialog, R.id.radioGenre));
        assertEquals("ITA", ((Spinner) dialog.findViewById(R.id.spinLand)).getSelectedItem());
        assertEquals("rom", ((TextView) dialog.findViewById(R.id.txtSucheOrt)).getText().toString());
    }

    @Test
    public void aLongPressSelectsUntilATapOrBack() {
        Device device = listed();
        SenderActivity list = (SenderActivity) device.top();
        OwnStationsTest.longPress(device, "Mine");
        // A long press swaps the menu to delete and edit, hiding add and search; a later tap on a
        // row ends the selection and is expected not to leave the list screen.
        assertTrue(list.itemDelete.isVisible() && list.itemEdit.isVisible());
        assertFalse(list.itemAdd.isVisible() || list.itemSuche.isVisible());
        device.row(0, false);
        assertFalse(list.itemDelete.isVisible());
        assertTrue(list.itemAdd.isVisible());
        assertEquals(SenderActivity.class, device.top().getClass());

        OwnStationsTest.longPress(device, "Mine");
        ListView view = device.view(R.id.ListView1);
        // Calls the scroll listener directly, as if row 1 became the first visible row with 5 of
        // 13 rows on screen; a scroll is expected to end the selection.
        shadowOf(view).getOnScrollListener().onScroll(view, 1, 5, 13);
        assertFalse(list.itemDelete.isVisible());

        OwnStationsTest.longPress(device, "Mine");
        device.back();
        assertFalse(list.itemDelete.isVisible());
        assertEquals(SenderActivity.class, device.top().getClass());
    }

    @Test
    public void rowsShowTheStationWithFlagAndFavouriteInLetterSections() {
        Device device = listed();
        ListView list = device.view(R.id.ListView1);
        // getView with a null convertView builds a fresh row, so the row shows only what the
        // adapter binds for this station.
        View row = list.getAdapter().getView(OwnStationsTest.row(device, "Roma Uno"), null, list);
        assertEquals("Roma Uno", ((TextView) row.findViewById(R.id.Sendername)).getText().toString());
        // The stored genre "Pop,Hits" is expected to be shown with a space after the comma.
        assertEquals("Pop, Hits", ((TextView) row.findViewById(R.id.Genre)).getText().toString());
        assertEquals("128 kbps", ((TextView) row.findViewById(R.id.BitRate)).getText().toString());
        assertEquals(R.drawable.ita_24, shadowOf(((ImageView) row.findViewById(R.id.imgFlagge)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.favorit_yes_18, shadowOf(((ImageView) row.findViewById(R.id.imgFavorit)).getDrawable()).getCreatedFromResId());
        MobileArrayAdapter sections = (MobileArrayAdapter) list.getAdapter();
        // Sections are the first letters of the names: Mine, Roma Uno and Station 1 to 11 give M,
        // R and S, so section 2 starts at "Station 1" and Roma Uno falls in section 1.
        assertEquals("[M, R, S]", Arrays.toString(sections.getSections()));
        assertEquals(OwnStationsTest.row(device, "Station 1"), sections.getPositionForSection(2));
        assertEquals(1, sections.getSectionForPosition(OwnStationsTest.row(device, "Roma Uno")));
    }
}
