package de.th.radioboy;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileOutputStream;

/**
 * The app's start (see README): brings up the station server, runs MainActivity, the manifest's
 * launcher, as Android would, and does the taps given in the property "taps", one after the
 * other with a second between them:
 * a view's id (btnPlay), menu:id (menu:action_update), row:n and long:n (a tap and a long press
 * on row n of the station list), ok (the open dialog's OK button), back, wait:seconds.
 * Then it prints the texts of the screen on top, and of the open dialog, and writes the screen's
 * picture to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Device device = Device.start();
        device.run(2000);
        for (String tap : System.getProperty("taps", "").trim().split("\\s+")) {
            if (tap.isEmpty()) continue;
            System.out.println("-- " + tap);
            String[] part = tap.split(":");
            switch (part[0]) {
                case "back" -> device.back();
                case "wait" -> device.run(Long.parseLong(part[1]) * 1000);
                case "menu" -> device.menu(id(device, part[1]));
                case "ok" -> device.ok();
                case "row", "long" -> device.row(Integer.parseInt(part[1]), part[0].equals("long"));
                default -> device.click(id(device, tap));
            }
            device.run(1000);
        }

        View screen = device.top().getWindow().getDecorView();
        print(screen);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("[dialog] " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
        }
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== picture: target/screen.png");
    }

    private static int id(Device device, String name) {
        return device.top().getResources().getIdentifier(name, "id", device.top().getPackageName());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String id = view.getId() <= 0 ? "" : view.getResources().getResourceEntryName(view.getId()) + ": ";
            System.out.println(id + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
