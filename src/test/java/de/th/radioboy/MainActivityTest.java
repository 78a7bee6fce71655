/*
 * Checks what the main screen shows on a fresh start, and that its buttons and menu open the
 * expected screens, with back returning to MainActivity after each. The start test also expects a
 * battery optimisation request sent to another app and a held wake lock, then waits for the
 * station logo twice: once fetched, and once for a station whose logo address fails.
 */
package de.th.radioboy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static String text(Device device, int id) {
        return ((TextView) device.view(id)).getText().toString();
    }

    /**
     * Resource id the ImageView's drawable was created from, read through its Robolectric shadow.
     */
    static int drawable(Device device, int id) {
        return shadowOf(((ImageView) device.view(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void startShowsTheDefaultStationWithItsLogo() {
        Device device = Device.start();
        assertEquals("ANTENNE BAYERN", text(device, R.id.txtSenderName));
        assertEquals("Ready", text(device, R.id.txtSeName));
        assertEquals("0.00 MB", text(device, R.id.txtDatenVolumen));
        assertEquals(50, ((SeekBar) device.view(R.id.seekBarChannel)).getProgress());
        assertEquals(R.drawable.ger_48, drawable(device, R.id.imgFlagge));
        assertEquals(R.drawable.favorit_no_36, drawable(device, R.id.imgFavorit));
        // Index 0 is the first intent sent to another app: the request to ignore battery
        // optimisations is expected before any other.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, device.outside.get(0).getAction());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // the logo is fetched from the logo host; the built-in one stands only for "?" or a failure
        device.waitFor(() -> ((ImageView) device.view(R.id.imgSenderLogo)).getDrawable() != null);
        assertNotEquals(R.drawable.radioboy100, drawable(device, R.id.imgSenderLogo));

        // The row is added while the app runs; opening the list shows it, and tapping it is
        // expected to return to the main screen with that station chosen.
        OwnStationsTest.stored().insertSender(12, "Lost Logo", "http://127.0.0.1:8000/jazz", "Jazz", "GBR", "?", "eng", "192", "?", "http://logos.example/logo/lost.png", false, false, 50);
        device.click(R.id.btnAddSender);
        device.row(OwnStationsTest.row(device, "Lost Logo"), false);
        // waitFor polls for up to ten seconds, because the logo arrives only after the failed
        // fetch; the built-in drawable is the expected fallback.
        device.waitFor(() -> drawable(device, R.id.imgSenderLogo) == R.drawable.radioboy100);
    }

    @Test
    public void buttonsAndMenuOpenTheirScreens() {
        Device device = Device.start();
        device.click(R.id.btnInfo);
        assertEquals(SenderInfoActivity.class, device.top().getClass());
        device.back();
        device.click(R.id.btnAddSender);
        assertEquals(SenderActivity.class, device.top().getClass());
        device.back();
        device.menu(R.id.action_info);
        assertEquals(InfoActivity.class, device.top().getClass());
        device.back();
        assertEquals(MainActivity.class, device.top().getClass());
    }
}
