/*
 * Works the add and edit forms for own stations, and the delete and edit actions of the station
 * list. Each test stores eleven stations through stored and opens the list through openList, then
 * reaches a form by a menu item, either directly or after a long press on a row. Checks read
 * dialog messages, form fields and rows fetched through fresh DBAdapter handles. Test play runs
 * against the local station server that Device.start brings up, and HeldStation keeps a connection
 * pending so that Pause and leaving the screen can be tried while the app is still connecting.
 */
package de.th.radioboy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Jobs 17, 18, 19 and 21 to 24: adding, test-playing, editing and deleting own stations. */
@RunWith(RobolectricTestRunner.class)
public class OwnStationsTest {

    /** Eleven stations of the list, so that the station list shows them without a download. */
    static DBAdapter stored() {
        // open returns the adapter, so it can be chained; these stations take numbers 1 to 11, and
        // the first own station in these tests is expected as 10001.
        DBAdapter database = new DBAdapter(RuntimeEnvironment.getApplication()).open();
        for (int number = 1; number <= 11; number++) {
            database.insertSender(number, "Station " + number, "http://127.0.0.1:8000/jazz", "Jazz", "GBR", "London", "eng", "192", "?", "?", false, false, 50);
        }
        return database;
    }

    static Device openList() {
        Device device = Device.start();
        device.click(R.id.btnAddSender);
        return device;
    }

    static void type(Device device, int id, String text) {
        ((EditText) device.view(id)).setText(text);
    }

    static int row(Device device, String name) {
        ListView list = device.view(R.id.ListView1);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Matches the exact name in column 1 of each item; the first match wins, and no match
            // fails the test with the name in its message.
            if (((String[]) list.getAdapter().getItem(i))[1].equals(name)) return i;
        }
        throw new AssertionError(name + " is not listed");
    }

    static void longPress(Device device, String name) {
        // A long press selects the row, which the delete and edit menu actions work on.
        device.row(row(device, name), true);
    }

    /** The texts a status view shows, one after the other. */
    static List<String> statusTexts(Device device) {
        List<String> texts = new ArrayList<>();
        ((TextView) device.view(R.id.txtStatusStream)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                texts.add(s.toString());
            }

            public void afterTextChanged(Editable s) {
            }
        });
        return texts;
    }

    @Test
    public void addChecksTheFormAndStoresAnOwnStation() {
        DBAdapter database = stored();
        Device device = openList();
        device.menu(R.id.action_add);
        assertEquals(SenderAdd.class, device.top().getClass());

        // With focus on the address field and both fields empty, Add is expected to move focus to
        // the empty name field instead of saving.
        device.view(R.id.txtAddSenderUrl).requestFocus();
        device.click(R.id.btnAdd);
        assertTrue(device.view(R.id.txtAddSenderName).isFocused());
        type(device, R.id.txtAddSenderName, "My Radio");
        type(device, R.id.txtAddSenderUrl, "http://x");
        device.click(R.id.btnAdd);
        assertEquals("The stream address is too short.", Device.dialog());
        type(device, R.id.txtAddSenderUrl, "ftp://127.0.0.1/radio");
        device.click(R.id.btnAdd);
        assertEquals("The stream address must contain \"http://\".", Device.dialog());
        assertEquals(11, database.open().DBcount());

        type(device, R.id.txtAddSenderUrl, "http://127.0.0.1:8000/jazz");
        device.click(R.id.btnAdd);
        assertEquals("The station was saved.", Device.dialog());
        assertEquals("Close", device.text(R.id.btnAdd));
        // The saved own station is expected as number 10001, with the empty place stored as "?"
        // and the private flag as 1.
        Cursor own = database.open().getSender(10001);
        assertEquals("My Radio", own.getString(own.getColumnIndex(DBAdapter.KEY_SENDERNAME)));
        assertEquals("?", own.getString(own.getColumnIndex(DBAdapter.KEY_SENDERORT)));
        assertEquals(1, own.getInt(own.getColumnIndex(DBAdapter.KEY_SENDERISPRIVAT)));

        // After saving, the button reads "Close", and clicking it is expected to return to the
        // list, which now shows twelve rows.
        device.click(R.id.btnAdd);
        assertEquals(12, ((ListView) device.view(R.id.ListView1)).getAdapter().getCount());
    }

    @Test
    public void aSecondOwnStationNeedsThePremiumVersion() {
        // One own station is already stored, so adding a second is expected to open the premium
        // screen and leave the count at twelve.
        stored().insertSender(10001, "Mine", "http://127.0.0.1:8000/jazz", "Jazz", "GBR", "?", "eng", "192", "?", "?", true, false, 50);
        Device device = openList();
        device.menu(R.id.action_add);
        type(device, R.id.txtAddSenderName, "Second");
        type(device, R.id.txtAddSenderUrl, "http://127.0.0.1:8000/rock");
        device.click(R.id.btnAdd);
        assertEquals(PremiumActivity.class, device.top().getClass());
        assertEquals("The function \"Add your own station\"\n\nis only available in the premium version.", device.text(R.id.txtTitel));
        assertEquals(12, new DBAdapter(RuntimeEnvironment.getApplication()).open().DBcount());
    }

    @Test
    public void addTestPlaysTheTypedAddress() {
        stored();
        Device device = openList();
        device.menu(R.id.action_add);
        List<String> status = statusTexts(device);
        type(device, R.id.txtAddSenderUrl, "http://127.0.0.1:8000/jazz");
        device.click(R.id.btnPlay);
        // The statuses are expected in order: "Connecting…" first, then the server's HTTP status
        // line, and a "buffering... " text right before "Playing".
        device.waitFor(() -> status.contains("Playing"));
        assertEquals("Connecting…", status.get(0));
        assertTrue(status.contains("HTTP/1.1 200 OK"));
        assertTrue(status.get(status.indexOf("Playing") - 1).startsWith("buffering... "));
        device.click(R.id.btnPause);
        assertEquals("Stopped", device.text(R.id.txtStatusStream));

        // A path the local server does not serve is expected to end in the "could not be opened"
        // message.
        type(device, R.id.txtAddSenderUrl, "http://127.0.0.1:8000/gone");
        device.click(R.id.btnPlay);
        device.waitFor(() -> device.text(R.id.txtStatusStream).startsWith("Not playing"));
        assertEquals("Not playing\nThe stream could not be opened", device.text(R.id.txtStatusStream));
    }

    @Test
    public void editStartsFromTheStoredStationAndStoresTheChange() {
        // The stored row fills every field and spinner the form shows, so each one can be checked
        // against it.
        stored().insertSender(10001, "Mine", "http://127.0.0.1:8000/jazz", "Rock", "SUI", "Bern", "fre", "160", "?", "?", true, false, 50);
        Device device = openList();
        longPress(device, "Mine");
        device.menu(R.id.action_edit);
        assertEquals(SenderEdit.class, device.top().getClass());
        assertEquals("Mine", device.text(R.id.txtAddSenderName));
        assertEquals("Bern", device.text(R.id.txtAddSenderOrt));
        assertEquals("SUI", ((Spinner) device.view(R.id.spinLand)).getSelectedItem());
        assertEquals("Rock", ((Spinner) device.view(R.id.spinGenre)).getSelectedItem());
        assertEquals("fre", ((Spinner) device.view(R.id.spinSprache)).getSelectedItem());
        assertEquals("160", ((Spinner) device.view(R.id.spinBitrate)).getSelectedItem());

        // An address without a scheme is expected to be refused before the other changes are typed
        // in.
        type(device, R.id.txtAddSenderUrl, "127.0.0.1:8000/rock");
        device.click(R.id.btnEdit);
        assertEquals("The stream address must contain \"http://\".", Device.dialog());
        type(device, R.id.txtAddSenderName, "Mine Too");
        // An empty place is expected to be stored as "?", the same as on adding.
        type(device, R.id.txtAddSenderOrt, "");
        type(device, R.id.txtAddSenderUrl, "http://127.0.0.1:8000/rock");
        device.click(R.id.btnEdit);
        assertEquals("The station was changed.", Device.dialog());
        Cursor own = new DBAdapter(RuntimeEnvironment.getApplication()).open().getSender(10001);
        assertEquals("http://127.0.0.1:8000/rock", own.getString(own.getColumnIndex(DBAdapter.KEY_SENDERURL)));
        assertEquals("?", own.getString(own.getColumnIndex(DBAdapter.KEY_SENDERORT)));

        // After the change the button closes the form; row then fails unless the list shows the
        // new name.
        device.click(R.id.btnEdit);
        row(device, "Mine Too");
    }

    @Test
    public void editTestPlaysTheAddress() {
        stored().insertSender(10001, "Mine", "http://127.0.0.1:8000/jazz", "Jazz", "GBR", "?", "eng", "192", "?", "?", true, false, 50);
        Device device = openList();
        longPress(device, "Mine");
        device.menu(R.id.action_edit);
        device.click(R.id.btnPlay);
        device.waitFor(() -> device.text(R.id.txtStatusStream).equals("Playing"));
        device.click(R.id.btnPause);
        assertEquals("Stopped", device.text(R.id.txtStatusStream));

        // a station still connecting when Pause is pressed, or when the screen is left, is not played
        HeldStation paused = new HeldStation("");
        type(device, R.id.txtAddSenderUrl, paused.url());
        device.click(R.id.btnPlay);
        // Waiting for asked puts the Pause click in the time the app waits for the reply; answer
        // then sends it, and 700 ms gives the late reply time to arrive while the status is
        // expected to stay "Stopped" and Play to stay visible.
        device.waitFor(() -> paused.asked);
        device.click(R.id.btnPause);
        paused.answer();
        device.run(700);
        assertEquals("Stopped", device.text(R.id.txtStatusStream));
        assertEquals(View.VISIBLE, device.view(R.id.btnPlay).getVisibility());

        HeldStation left = new HeldStation("");
        type(device, R.id.txtAddSenderUrl, left.url());
        device.click(R.id.btnPlay);
        device.waitFor(() -> left.asked);
        SenderEdit edit = (SenderEdit) device.top();
        // chan is read before leaving; after back and the late reply it is expected to be
        // unchanged, so the held connection never became the played channel.
        int stopped = edit.chan;
        device.back();
        left.answer();
        device.run(700);
        assertEquals(stopped, edit.chan);
    }

    @Test
    public void onlyOwnStationsAreDeletedOrEdited() {
        DBAdapter database = stored();
        database.insertSender(10001, "Mine", "http://127.0.0.1:8000/jazz", "Jazz", "GBR", "?", "eng", "192", "?", "?", true, false, 50);
        Device device = openList();
        // Station 3 is not an own station, so delete and edit are each expected to refuse with a
        // dialog and to stay on the list.
        longPress(device, "Station 3");
        device.menu(R.id.action_delete);
        assertEquals("Only your own stations can be deleted.", Device.dialog());
        device.menu(R.id.action_edit);
        assertEquals("Only your own stations can be edited.", Device.dialog());
        assertEquals(SenderActivity.class, device.top().getClass());

        longPress(device, "Mine");
        device.menu(R.id.action_delete);
        assertEquals("Do you really want to delete this station?", Device.dialog());
        // OK confirms the question; afterwards both the database and the list are expected to hold
        // eleven stations again.
        device.ok();
        assertEquals("The station was deleted.", Device.dialog());
        assertEquals(11, database.open().DBcount());
        assertEquals(11, ((ListView) device.view(R.id.ListView1)).getAdapter().getCount());
    }
}
