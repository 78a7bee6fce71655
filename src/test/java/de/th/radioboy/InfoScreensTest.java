/*
 * Drives the station info, about and premium screens through Device and checks what each shows and
 * which intents for other apps each sends. Preferences and database rows are written before
 * Device.start, so the first screen already reads them.
 */
package de.th.radioboy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 25 to 29: station info with its reset and link, about and premium. */
@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {

    /**
     * Gives the resource id the ImageView's drawable was created from, so a flag or star can be
     * compared with an R.drawable constant.
     */
    static int drawable(Device device, int id) {
        return shadowOf(((ImageView) device.view(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Only the newest entry of device.outside counts, so a check right after a click sees the
     * intent that click sent; the result is the action and the data joined by a space.
     */
    static String lastOutside(Device device) {
        Intent intent = device.outside.get(device.outside.size() - 1);
        return intent.getAction() + " " + intent.getData();
    }

    @Test
    public void stationInfoShowsTheStationAndResetsTheDataVolume() {
        // commit writes synchronously, so the app reads these values on its first start: a volume
        // of "12.5" is expected as "12.50 MB", and a timestamp three days and one second back as
        // "last 3 days".
        RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", 0).edit()
                .putString("DATENVOLUMEN", "12.5").putLong("TIMESTAMPUSER", System.currentTimeMillis() - 3 * 86_400_000L - 1000)
                .putString("SENDERSPRACHE", "fre").putBoolean("SENDERISPRIVAT", true).commit();
        Device device = Device.start();
        device.click(R.id.btnInfo);
        assertEquals("ANTENNE BAYERN", device.text(R.id.txtISenderName));
        assertEquals("München", device.text(R.id.txtISenderOrt));
        assertEquals("Country (GER)", device.text(R.id.SenderLand));
        assertEquals("Language (fre)", device.text(R.id.SenderSprache));
        assertEquals(R.drawable.ger_48, drawable(device, R.id.imgIFlagge));
        assertEquals(R.drawable.fra_48, drawable(device, R.id.imgISprache));
        assertEquals("ListStatus: private", device.text(R.id.txtISenderPrivat));
        assertEquals(R.drawable.private_48, drawable(device, R.id.imgIPrivat));
        assertEquals(R.drawable.favorit_no_36, drawable(device, R.id.imgIFavorit));
        assertEquals("Pop", device.text(R.id.txtISenderGenre));
        assertEquals("128 kbps", device.text(R.id.txtISenderBitRate));
        assertEquals("0 - 0", device.text(R.id.txtIListVersion));
        assertEquals("12.50 MB", device.text(R.id.txtIDatenVolumen));
        assertEquals("Data volume of the last 3 days", device.text(R.id.txtIDatenVolumenDesc));

        // Reset is expected to zero the shown volume and day count and to store them in Global:
        // volume 0, user timestamp within five seconds of now.
        device.click(R.id.btnReset);
        assertEquals("0.00 MB", device.text(R.id.txtIDatenVolumen));
        assertEquals("Data volume of the last 0 days", device.text(R.id.txtIDatenVolumenDesc));
        device.click(R.id.txtLink);
        assertEquals("android.intent.action.VIEW https://www.radio-maker.example", lastOutside(device));
        Global global = (Global) RuntimeEnvironment.getApplication();
        assertEquals(0, global.getDatenVolumen(), 0);
        assertEquals(System.currentTimeMillis(), global.getTimeStampUser(), 5000);
    }

    @Test
    public void aboutShowsTheVersionAndOpensStoreAndSite() {
        Device device = Device.start();
        device.menu(R.id.action_info);
        assertEquals("RadioBoy - Version 4.2", device.text(R.id.txtVersi));
        device.click(R.id.btnGo);
        assertEquals("android.intent.action.VIEW market://details?id=de.th.radioboypro", lastOutside(device));
        device.click(R.id.txtLink);
        assertEquals("android.intent.action.VIEW http://www.radio-maker.example", lastOutside(device));
    }

    @Test
    public void premiumOpensTheStoreAndUpGoesBack() {
        // With station 2 already a favourite, the star tap opens the premium screen instead of
        // adding one.
        OwnStationsTest.stored().updateFavAbs(2, true, 50);
        Device device = Device.start();
        device.click(R.id.imgFavorit);
        assertEquals(PremiumActivity.class, device.top().getClass());
        device.click(R.id.btnGo);
        assertEquals("android.intent.action.VIEW market://details?id=de.th.radioboypro", lastOutside(device));
        // android.R.id.home is the up item; clicking it is expected to finish the premium screen,
        // so follow pops back to MainActivity.
        device.menu(android.R.id.home);
        assertEquals(MainActivity.class, device.top().getClass());
    }
}
