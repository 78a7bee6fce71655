package de.th.radioboy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.un4seen.bass.BASS;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.BooleanSupplier;

import stationserver.StationServer;

/**
 * Runs the app's screens as Android would: MainActivity first, then each activity that a screen
 * starts on top of it, and back to the one below when the top one finishes. The main looper's
 * clock follows the real one, so delayed posts, timers and background threads take their time.
 * Intents for other apps (settings, store, web) are kept in {@link #outside}.
 */
final class Device {

    final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    final List<Intent> outside = new ArrayList<>();

    /** Starts the app with the station server up and no stream of an earlier start playing on. */
    static Device start() {
        try {
            StationServer.start();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        BASS.BASS_Free();
        Device device = new Device();
        device.stack.push(Robolectric.buildActivity(MainActivity.class).setup());
        device.follow();
        return device;
    }

    Activity top() {
        return stack.peek().get();
    }

    <T extends View> T view(int id) {
        return top().findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** The message of the dialog shown last, or "" before the first. */
    static String dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? "" : shadowOf(dialog).getMessage().toString();
    }

    /** Presses OK on the dialog shown last. */
    void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        follow();
    }

    void click(int id) {
        view(id).performClick();
        follow();
    }

    /** A tap, or a long press, on a row of the station list. */
    void row(int row, boolean longPress) {
        ListView list = view(R.id.ListView1);
        View item = list.getAdapter().getView(row, null, list);
        if (longPress) list.getOnItemLongClickListener().onItemLongClick(list, item, row, row);
        else list.performItemClick(item, row, row);
        follow();
    }

    void menu(int id) {
        shadowOf(top()).clickMenuItem(id);
        follow();
    }

    void back() {
        top().onBackPressed();
        follow();
    }

    /** Lets the app run for the given time. */
    void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) step();
    }

    /** Lets the app run until the condition holds; fails after ten seconds. */
    void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out, dialog: " + dialog());
            step();
        }
    }

    private void step() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        follow();
    }

    /** Starts the activities that were asked for and closes the finished ones. */
    void follow() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (intent.getComponent() == null) {
                outside.add(intent);
                continue;
            }
            ActivityController<? extends Activity> below = stack.peek();
            below.pause();
            try {
                Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                stack.push(Robolectric.buildActivity(screen, intent).setup());
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            below.stop();
            shadowOf(Looper.getMainLooper()).idle();
        }
        while (stack.size() > 1 && top().isFinishing()) {
            ActivityController<? extends Activity> finished = stack.pop();
            finished.pause();
            stack.peek().restart().resume();
            finished.stop().destroy();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
