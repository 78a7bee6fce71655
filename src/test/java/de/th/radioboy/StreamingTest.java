package de.th.radioboy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import com.un4seen.bass.BASS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.TimerTask;

/** Jobs 2 to 7: playing the current station's stream on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class StreamingTest {

    /** Makes the station the one the main screen starts on, as its saved settings. */
    static void current(int number, String name, String url, String bitrate) {
        // commit writes synchronously, so the station is stored before the test starts the device;
        // SENDERBILD is always "?".
        RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", 0).edit()
                .putInt("SENDERNUMMER", number).putString("SENDERNAME", name).putString("SENDERURL", url)
                .putString("SENDERBITRATE", bitrate).putString("SENDERBILD", "?").commit();
    }

    static Device playing(String name, String url) {
        current(5, name, url, "192");
        Device device = Device.start();
        device.click(R.id.btnPlay);
        // A status containing "Song" means the first title from the stream's metadata has arrived.
        device.waitFor(() -> device.text(R.id.txtSeStatus).contains("Song"));
        return device;
    }

    @Test
    public void playShowsTheStreamsTagsAndFollowsItsTitle() {
        // With no saved station the main screen starts on ANTENNE BAYERN, whose status puts the
        // station name in front of the song title.
        Device first = Device.start();
        first.click(R.id.btnPlay);
        first.waitFor(() -> first.text(R.id.txtSeStatus).equals("ANTENNE BAYERN - Song 1"));
        assertEquals("ANTENNE BAYERN", first.text(R.id.txtSeName));

        Device device = playing("London Jazz FM", "http://127.0.0.1:8000/jazz");
        assertEquals("London Jazz FM", device.text(R.id.txtSeName));
        // URL and genre are not among the saved settings, so these values reach the screen from
        // the stream itself.
        assertEquals("http://www.londonjazz.example/", device.text(R.id.txtSeURL));
        assertEquals("192 kBit/s", device.text(R.id.txtSeBitRate));
        assertEquals("Jazz,Soul", device.text(R.id.txtSeGenre));
        assertEquals("London Jazz FM - Song 1", device.text(R.id.txtSeStatus));
        assertEquals(View.VISIBLE, device.view(R.id.btnPause).getVisibility());
        // The counter shows a percentage of at least 1, with no leading zero.
        assertTrue(device.text(R.id.counter).matches("[1-9][0-9]*%"));
        // The next title shows up without any action, so the screen follows title changes in the
        // stream.
        device.waitFor(() -> device.text(R.id.txtSeStatus).equals("London Jazz FM - Song 2"));
    }

    @Test
    public void aTitleWithoutItsEndRunsToTheEndOfTheTags() {
        // The metadata lacks the closing quote, yet the whole rest of the text becomes the title.
        HeldStation station = new HeldStation("StreamTitle='Open end");
        station.answer();
        current(5, "Open", station.url(), "128");
        Device device = Device.start();
        device.click(R.id.btnPlay);
        device.waitFor(() -> device.text(R.id.txtSeStatus).equals("Open end"));
    }

    @Test
    public void closingTheMainScreenEndsItsTimers() {
        current(5, "London Jazz FM", "http://127.0.0.1:8000/jazz", "192");
        Device device = Device.start();
        MainActivity main = (MainActivity) device.top();
        device.click(R.id.btnPlay);
        // Waiting until timer is queued on the handler makes the later check show that destroying
        // the screen removed it.
        device.waitFor(() -> main.handler.hasCallbacks(main.timer));
        // Drives the top activity's controller through pause, stop and destroy, as when the screen
        // is closed.
        device.stack.peek().pause().stop().destroy();
        assertFalse(main.handler.hasCallbacks(main.timer));
        // Scheduling on a cancelled java.util.Timer throws IllegalStateException, so these two
        // lines prove both timers were cancelled.
        assertThrows(IllegalStateException.class, () -> main.timerVUmeter.schedule(new TimerTask() { public void run() { } }, 0));
        assertThrows(IllegalStateException.class, () -> main.timerBuffer.schedule(new TimerTask() { public void run() { } }, 0));
    }

    @Test
    public void stopEndsTheStreamAndItsMetersAndDataVolume() {
        Device device = playing("London Jazz FM", "http://127.0.0.1:8000/jazz");
        ProgressBar left = device.view(R.id.VUleft), right = device.view(R.id.VUright);
        // Expects the jazz stream's left channel to measure louder than its right, with both
        // meters moving.
        device.waitFor(() -> left.getProgress() > right.getProgress() && right.getProgress() > 0);
        device.waitFor(() -> !device.text(R.id.txtDatenVolumen).equals("0.00 MB"));
        device.click(R.id.btnPause);
        device.run(500);
        assertEquals(View.VISIBLE, device.view(R.id.btnPlay).getVisibility());
        assertEquals(0, left.getProgress() + right.getProgress());
        String volume = device.text(R.id.txtDatenVolumen);
        // The data-volume text is unchanged over another 1100 ms, so nothing is counted once the
        // stream is stopped.
        device.run(1100);
        assertEquals(volume, device.text(R.id.txtDatenVolumen));
    }

    @Test
    public void volumeIsStoredForTheStationOnRelease() {
        DBAdapter database = new DBAdapter(RuntimeEnvironment.getApplication()).open();
        database.insertSender(5, "London Jazz FM", "http://127.0.0.1:8000/jazz", "Jazz", "GBR", "London", "eng", "192", "?", "?", false, false, 50);
        Device device = playing("London Jazz FM", "http://127.0.0.1:8000/jazz");
        SeekBar slider = device.view(R.id.seekBarChannel);
        slider.setProgress(20);
        // setProgress alone does not call onStopTrackingTouch, so the release is sent to the
        // screen's listener by hand.
        shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
        // The row is read through the same adapter, opened again, and holds the slider's 20 in the
        // volume column.
        Cursor row = database.open().getSender(5);
        assertEquals(20, row.getInt(row.getColumnIndex(DBAdapter.KEY_SENDERABSENKUNG)));
        database.close();
    }

    static void call(String state) {
        // Sends the phone-state broadcast the system sends on call changes, with the given state
        // in EXTRA_STATE.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.intent.action.PHONE_STATE")
                .putExtra(TelephonyManager.EXTRA_STATE, state));
    }

    @Test
    public void anIncomingCallStopsTheStream() {
        Device device = playing("London Jazz FM", "http://127.0.0.1:8000/jazz");
        // A ring that goes idle right away leaves the stream playing: the pause button is still
        // shown 1100 ms later.
        call(TelephonyManager.EXTRA_STATE_RINGING);
        call(TelephonyManager.EXTRA_STATE_IDLE);
        device.run(1100);
        assertEquals(View.VISIBLE, device.view(R.id.btnPause).getVisibility());

        // A ring not followed by idle stops the stream and explains why in a dialog.
        call(TelephonyManager.EXTRA_STATE_RINGING);
        device.waitFor(() -> device.view(R.id.btnPlay).getVisibility() == View.VISIBLE);
        assertEquals("The stream was stopped for an incoming call.", Device.dialog());
        device.run(600);
        // 0 is the stopped state of BASS_ChannelIsActive, which the BASS class also reports for a
        // freed handle.
        assertEquals(0, BASS.BASS_ChannelIsActive(((MainActivity) device.top()).chan));
    }

    @Test
    public void theEndOfAStreamResetsTheTexts() {
        // The news URL carries an end parameter; this stream is expected to finish by itself.
        Device device = playing("Oslo News", "http://127.0.0.1:8000/news?end=4");
        device.waitFor(() -> device.text(R.id.txtSeName).equals("Not playing"));
        // Joining status, genre and bitrate checks with one assertion that all three are empty.
        assertEquals("", device.text(R.id.txtSeStatus) + device.text(R.id.txtSeGenre) + device.text(R.id.txtSeBitRate));
    }

    @Test
    public void aStreamThatCannotBeOpenedShowsWhy() {
        current(5, "Gone", "http://127.0.0.1:8000/gone", "128");
        Device device = Device.start();
        ConnectivityManager connectivity = (ConnectivityManager) device.top().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        device.click(R.id.btnPlay);
        // With no network the dialog appears at once, without a waitFor, before any stream is
        // opened.
        assertEquals("Please check your internet connection.", Device.dialog());
        shadowOf(connectivity).setActiveNetworkInfo(network);
        device.click(R.id.btnPlay);
        // The host is reachable but /gone cannot be opened as a stream, and the reason is shown as
        // a second line under the name.
        device.waitFor(() -> device.text(R.id.txtSeName).startsWith("Not playing"));
        assertEquals("Not playing\nThe stream could not be opened", device.text(R.id.txtSeName));

        // Names under .invalid never resolve, so this try fails for lack of a connection rather
        // than at the stream.
        current(4, "Far Away", "http://stream.radio.invalid/stream", "128");
        Device other = Device.start();
        other.click(R.id.btnPlay);
        other.waitFor(() -> other.text(R.id.txtSeName).startsWith("Not playing"));
        assertEquals("Not playing\nNo internet connection could be opened", other.text(R.id.txtSeName));
        assertTrue(other.view(R.id.btnPlay).getVisibility() == View.VISIBLE);
    }
}
