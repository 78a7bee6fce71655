/*
 * Checks the main screen's star against the favourite column of station 4, and the premium limit
 * once another station is a favourite. The second test chooses a listed station while another one
 * plays, then starts the app again and expects the choice and the data volume to be kept.
 * favourite opens a fresh DBAdapter on each call, so it reads what the app has written.
 */
package de.th.radioboy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.widget.ImageView;

import com.un4seen.bass.BASS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 8, 9, 10 and 14: favourite star, saved settings, and choosing a station from the list. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    static int favourite(int number) {
        Cursor row = new DBAdapter(RuntimeEnvironment.getApplication()).open().getSender(number);
        // The cursor is read without moveToFirst, so getSender has to return it already on its
        // row.
        return row.getInt(row.getColumnIndex(DBAdapter.KEY_SENDERISFAVORIT));
    }

    @Test
    public void theStarTogglesTheFavouriteAndASecondOneNeedsThePremiumVersion() {
        OwnStationsTest.stored();
        Device device = Device.start();
        device.click(R.id.imgFavorit);
        // The star's state is read from the view's tag, "yes" or "no".
        assertEquals("yes", device.view(R.id.imgFavorit).getTag());
        assertEquals(1, favourite(4));
        device.click(R.id.imgFavorit);
        assertEquals("no", device.view(R.id.imgFavorit).getTag());
        assertEquals(0, favourite(4));

        // With station 2 a favourite, the next tap is expected to open the premium screen and to
        // leave station 4 unchanged, even after back.
        new DBAdapter(RuntimeEnvironment.getApplication()).open().updateFavAbs(2, true, 50);
        device.click(R.id.imgFavorit);
        assertEquals(PremiumActivity.class, device.top().getClass());
        assertEquals("The function \"Add a favourite\"\n\nis only available in the premium version.", device.text(R.id.txtTitel));
        device.back();
        assertEquals("no", device.view(R.id.imgFavorit).getTag());
        assertEquals(0, favourite(4));
    }

    @Test
    public void aChosenStationReplacesThePlayingOneAndIsKeptOverARestart() {
        Device device = StreamingTest.playing("ANTENNE BAYERN", "http://stream.antenne.de/antenne/stream");
        int old = ((MainActivity) device.top()).chan;
        // Waits until some data has been counted, so the volume compared after the restart is not
        // just the starting "0.00 MB".
        device.waitFor(() -> !device.text(R.id.txtDatenVolumen).equals("0.00 MB"));
        device.click(R.id.btnAddSender);
        device.waitFor(() -> StationListTest.rows(device) == 14);
        device.row(OwnStationsTest.row(device, "Madrid Latino"), false);

        assertEquals(MainActivity.class, device.top().getClass());
        assertEquals("Madrid Latino", device.text(R.id.txtSenderName));
        assertEquals("Ready", device.text(R.id.txtSeName));
        assertEquals("", device.text(R.id.txtSeStatus));
        assertEquals(R.drawable.esp_48, shadowOf(((ImageView) device.view(R.id.imgFlagge)).getDrawable()).getCreatedFromResId());
        // 0 is BASS's stopped state: the earlier channel is expected to have ended when the new
        // station was chosen.
        assertEquals(0, BASS.BASS_ChannelIsActive(old));

        String volume = device.text(R.id.txtDatenVolumen);
        // Pauses and stops the old MainActivity before a second Device.start, which builds a new
        // MainActivity over the same application, so the station and volume shown must come from
        // what was saved.
        device.stack.peek().pause().stop();
        Device restarted = Device.start();
        assertEquals("Madrid Latino", restarted.text(R.id.txtSenderName));
        assertEquals(volume, restarted.text(R.id.txtDatenVolumen));
        assertEquals("57", ((Global) RuntimeEnvironment.getApplication()).getSenderListeVersion());
    }
}
