/*
 * Robolectric tests of the station-list screen, reached through the main screen's btnAddSender
 * button. They check how a list fetched from StationServer's list host lands in the DBAdapter
 * database and in the screen's ListView. Each test either uses the host's default list file or
 * writes its own into a temporary folder with listFile, and restore points the host back
 * afterwards. The tests poll the device with waitFor or step it with run, then check row counts,
 * stored fields, the list version kept by Global and the dialog texts.
 */
package de.th.radioboy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.widget.ListView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import stationserver.StationServer;

/** Jobs 11 and 12: opening the station list, and downloading it from the list host. */
@RunWith(RobolectricTestRunner.class)
public class StationListTest {

    /**
     * Gives each test an empty folder that JUnit deletes afterwards; listFile makes it the list
     * host's web root.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void restore() {
        // StationServer.www is static, so without this reset a test that called listFile would
        // leave the next test's host pointing at a deleted folder instead of the default list
        // under STUBS.
        StationServer.www = StationServer.STUBS.resolve("www");
    }

    /** The list host serves this text as its list file, or nothing for null. */
    void listFile(String text) throws Exception {
        StationServer.www = folder.getRoot().toPath();
        Path list = StationServer.www.resolve(StationServer.LIST);
        // The parent directory is made even when text is null, so the root exists with nothing at
        // LIST; the error test below expects the server-error dialog for that case.
        Files.createDirectories(list.getParent());
        // The field separator ² is not ASCII, so the bytes depend on the charset; they are written
        // as UTF-8.
        if (text != null) Files.write(list, text.getBytes(StandardCharsets.UTF_8));
    }

    static Device openList() {
        Device device = Device.start();
        device.click(R.id.btnAddSender);
        return device;
    }

    static int rows(Device device) {
        ListView list = device.view(R.id.ListView1);
        // A list with no adapter yet counts as zero rows, so waitFor can poll this before the
        // screen has filled itself.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    static DBAdapter database() {
        return new DBAdapter(RuntimeEnvironment.getApplication()).open();
    }

    @Test
    public void aNewListIsImportedIntoTheEmptyDatabaseAndShown() {
        Device device = openList();
        // The default list file yields 14 stations and version 57, imported because the database
        // starts empty.
        device.waitFor(() -> rows(device) == 14);
        assertEquals(14, database().DBcount());
        assertEquals("57", ((Global) RuntimeEnvironment.getApplication()).getSenderListeVersion());
        // Adapter items are String arrays; index 1 holds the station name.
        String[] first = (String[]) ((ListView) device.view(R.id.ListView1)).getAdapter().getItem(0);
        assertEquals("Alpen Welle", first[1]);

        // The same file is served again, so its version is not newer than the stored 57 and the
        // update imports nothing.
        device.menu(R.id.action_update);
        device.waitFor(() -> Device.dialog().equals("There is no new station list."));
        assertEquals(14, database().DBcount());
    }

    @Test
    public void anUpdateKeepsFavouritesAndVolumesAndAddsNewStations() {
        DBAdapter database = database();
        // Eleven old stations, numbers 1 to 11; only number 4 is a favourite, with volume 70
        // against 50 for the rest.
        for (int number = 1; number <= 11; number++) {
            database.insertSender(number, "Old " + number, "http://old.example/" + number, "Pop", "GER", "?", "ger", "128", "?", "?", false, number == 4, number == 4 ? 70 : 50);
        }
        Device device = openList();
        // The stored rows show at once, with no download, because the database is not empty.
        assertEquals(11, rows(device));
        device.menu(R.id.action_update);
        device.waitFor(() -> rows(device) == 14);
        Cursor antenne = database().getSender(4);
        // Station 4 takes the new name from the list but keeps its favourite flag and volume 70
        // from the old row.
        assertEquals("ANTENNE BAYERN", antenne.getString(antenne.getColumnIndex(DBAdapter.KEY_SENDERNAME)));
        assertEquals(1, antenne.getInt(antenne.getColumnIndex(DBAdapter.KEY_SENDERISFAVORIT)));
        assertEquals(70, antenne.getInt(antenne.getColumnIndex(DBAdapter.KEY_SENDERABSENKUNG)));
        // Number 14 did not exist before, so the update adds stations as well as overwriting
        // existing ones.
        assertEquals(1, database().getSender(14).getCount());
        assertEquals(14, database().DBcount());
    }

    @Test
    public void aShortAnswerImportsNothing() throws Exception {
        listFile("58²2026-12-02\n1²A");
        Device device = openList();
        // A fixed run instead of waitFor, since the expected outcome is that nothing changes.
        device.run(1500);
        assertEquals(0, database().DBcount());
        assertEquals(0, rows(device));
        // The stored version stays at "0", so it is only replaced along with a successful import.
        assertEquals("0", ((Global) RuntimeEnvironment.getApplication()).getSenderListeVersion());
    }

    @Test
    public void rowsThatDoNotParseAreLeftOut() throws Exception {
        // The first row's number is not numeric and the second has too few fields; only the third
        // is complete and gets stored.
        listFile("58²2026-12-02\nx²Bad²http://127.0.0.1:8000/jazz²Jazz²GBR²London²eng²192²?²?\n2²Short\n"
                + "3²Good²http://127.0.0.1:8000/jazz²Jazz²GBR²London²eng²192²?²?");
        Device device = openList();
        device.waitFor(() -> rows(device) == 1);
        assertEquals(1, database().DBcount());
    }

    @Test
    public void aNewDatabaseVersionStartsTheTableAnew() throws Exception {
        DBAdapter database = database();
        database.insertSender(1, "Old", "http://old.example/1", "Pop", "GER", "?", "ger", "128", "?", "?", false, false, 50);
        // The open helper is a private field, reached by reflection to call onUpgrade from version
        // 1 to 2 directly.
        Field field = DBAdapter.class.getDeclaredField("DBHelper");
        field.setAccessible(true);
        SQLiteOpenHelper helper = (SQLiteOpenHelper) field.get(database);
        helper.onUpgrade(helper.getWritableDatabase(), 1, 2);
        assertEquals(0, database.DBcount());
    }

    @Test
    public void serverAndNetworkErrorsEachGiveTheirDialog() throws Exception {
        listFile(null);
        Device device = openList();
        device.waitFor(() -> Device.dialog().equals("The server answered with an error."));

        // With the server stopped the request cannot connect at all, which the screen reports as a
        // network error.
        StationServer.stop();
        device.menu(R.id.action_update);
        device.waitFor(() -> Device.dialog().equals("The network could not be reached."));
        assertEquals(0, database().DBcount());
    }

    @Test
    public void withoutAConnectionTheListSaysSo() {
        Device device = Device.start();
        ConnectivityManager connectivity = (ConnectivityManager) device.top().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Removing the active network before the tap makes the list screen find no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        device.click(R.id.btnAddSender);
        device.run(700);
        assertEquals("Please check your internet connection.", Device.dialog());
        assertEquals(0, database().DBcount());
        assertTrue(((SenderActivity) device.top()).itemUpgrade.isVisible());
        assertFalse(((SenderActivity) device.top()).itemSuche.isVisible());
    }
}
