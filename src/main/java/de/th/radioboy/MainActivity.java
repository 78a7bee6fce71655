/*
 * Main radio player screen: it loads the last chosen station from preferences into the shared
 * Global application object, shows that station's logo, flag, favourite mark, volume and data
 * counter, and plays its stream through the BASS audio library. Pressing play starts an OpenURL
 * worker thread. That thread frees the old stream and opens the URL. If no newer request has
 * arrived meanwhile, it stores the handle in chan and posts the timer Runnable, which polls
 * prebuffering and then reads tags, registers syncs and starts playback. Two java.util.Timer tasks
 * hop to the UI thread every 20 ms (VU meters) and every 500 ms (buffer gauge, data volume,
 * EingehenderAnruf check). The request counter req and the handle chan are shared across the
 * worker threads, the BASS callbacks and the UI thread, with lock guarding the request check.
 */
package de.th.radioboy;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.EmbossMaskFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.sccomponents.gauges.ScArcGauge;
import com.sccomponents.gauges.ScNotches;
import com.un4seen.bass.BASS;

import hotchemi.android.rate.AppRate;

import java.io.InputStream;
import java.net.URL;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Player activity; req counts stream open requests so that OpenURL and StatusProc can drop results
 * of older ones, and chan holds the BASS handle of the current stream, 0 when none was opened or
 * opening failed.
 */
public class MainActivity extends AppCompatActivity {

    // <editor-fold defaultstate="collapsed" desc="Deklarationen">
    int req, chan;
    /**
     * Kept so onCreate can check the battery optimisation state and create the partial wake lock
     * below.
     */
    PowerManager powerManager;
    PowerManager.WakeLock wakeLock;
    TextView txtChanVol, txtSeName, txtSeURL, txtSeStatus, txtSeBitRate, txtSeGenre, txtSenderName, txtDatenVolumen, counter;
    SeekBar ChannelVol;
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    Button btnPlay, btnPause;
    ImageView imgFlagge, imgFavorit, imgSenderLogo;
    ProgressBar VUleft, VUright;
    /**
     * Application object cast in onCreate; it carries the current station's fields between this
     * screen and the others that start from it.
     */
    Global VarGlobal;
    /**
     * Formats megabytes with at least one integer digit and exactly two decimals, e.g. 1.5 becomes
     * "1.50".
     */
    DecimalFormat f;
    Bitmap bitmap;
    /**
     * Reused for the favourite query in Play; closed there after use.
     */
    Cursor cursor;
    DBAdapter database;
    Animation bounceAnimation;
    /**
     * Created only after BASS_Init succeeds, which is why onDestroy tests timerVUmeter for null.
     */
    Timer timerVUmeter, timerBuffer;
    Boolean isInternetPresent = false;
    IntentFilter myFilter;
    BroadcastReceiver myReceiver;
    ConnectionDetector cd;
    /**
     * Created with the activity on the main thread, so the buffer polling Runnable posted to it
     * runs on the UI thread and may touch views.
     */
    Handler handler = new Handler();
    /**
     * Guards reading and incrementing req together with storing chan, so two OpenURL threads
     * cannot both treat themselves as the newest request.
     */
    final Object lock = new Object();
    ScArcGauge gauge;
    /**
     * Prebuffer polling step, built in onCreate and first posted by OpenURL after a stream opens;
     * it reposts itself until it starts playback.
     */
    Runnable timer;
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Alert Dialog">
    @SuppressLint("PrivateResource")
    public void showAlertDialog(Context context, String title, String message, Boolean status) {
        // Plain one-button dialog; the OK handler is empty because pressing the button already
        // dismisses the dialog.
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        // status picks the success icon when true and the failure icon when false.
        alertDialog.setIcon((status) ? R.drawable.success_32 : R.drawable.fail_36);
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", (dialog, which) -> {
        });
        alertDialog.show();
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="DoMeta">
    void DoMeta() {
        // Runs on the UI thread, both from the prebuffer step and through MetaSync on each title
        // change. Shoutcast META tags are tried first; OGG comments are used only when META is
        // null. "no Title" is shown only when neither kind exists, while META without a
        // StreamTitle leaves the old text in place.
        String meta = (String) BASS.BASS_ChannelGetTags(chan, BASS.BASS_TAG_META);
        if (meta != null) {
            int start = meta.indexOf("StreamTitle='");
            if (start >= 0) {
                // The prefix "StreamTitle='" is 13 characters, so start moves past it and the
                // title runs up to the next "';", or to the end without one. For
                // "StreamTitle='Song';" start goes from 0 to 13 and the title is "Song".
                int end = meta.indexOf("';", start += 13);
                if (end < 0) end = meta.length();
                String title = meta.substring(start, end);
                txtSeStatus.setText(title);
            }
        } else {
            String[] ogg = (String[]) BASS.BASS_ChannelGetTags(chan, BASS.BASS_TAG_OGG);
            if (ogg != null) {
                String artist = null, title = null;
                int i;
                for (i = 0; i < ogg.length; i++) {
                    // The prefix check ignores case and the value is cut after the 7 or 6 prefix
                    // characters, so "ARTIST=Band" gives "Band"; a later matching comment
                    // overwrites an earlier one.
                    if (ogg[i].regionMatches(true, 0, "artist=", 0, 7))
                        artist = ogg[i].substring(7);
                    else if (ogg[i].regionMatches(true, 0, "title=", 0, 6))
                        title = ogg[i].substring(6);
                }
                // An artist without a title is not shown; with both, the text reads "artist -
                // title".
                if (title != null) {
                    if (artist != null)
                        txtSeStatus.setText(artist + " - " + title);
                    else
                        txtSeStatus.setText(title);
                }
            } else
                txtSeStatus.setText("no Title");
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="setFlagge">
    public void setFlagge(String Flagge) {
        // Maps a three-letter code to its flag image; an unlisted code leaves the previous flag
        // showing, and Flagge must not be null because a switch on a null String throws
        // NullPointerException.
        switch (Flagge) {
            case "AUS":
                imgFlagge.setImageResource(R.drawable.aus_48);
                break;
            case "AUT":
                imgFlagge.setImageResource(R.drawable.aut_48);
                break;
            case "BEL":
                imgFlagge.setImageResource(R.drawable.bel_48);
                break;
            case "BIH":
                imgFlagge.setImageResource(R.drawable.bih_48);
                break;
            case "BLR":
                imgFlagge.setImageResource(R.drawable.blr_48);
                break;
            case "BRA":
                imgFlagge.setImageResource(R.drawable.bra_48);
                break;
            case "BUL":
                imgFlagge.setImageResource(R.drawable.bul_48);
                break;
            case "CAN":
                imgFlagge.setImageResource(R.drawable.can_48);
                break;
            case "CRO":
                imgFlagge.setImageResource(R.drawable.cro_48);
                break;
            case "CZE":
                imgFlagge.setImageResource(R.drawable.cze_48);
                break;
            case "DEN":
                imgFlagge.setImageResource(R.drawable.den_48);
                break;
            case "ESP":
                imgFlagge.setImageResource(R.drawable.esp_48);
                break;
            case "EST":
                imgFlagge.setImageResource(R.drawable.est_48);
                break;
            case "FIN":
                imgFlagge.setImageResource(R.drawable.fin_48);
                break;
            case "FRA":
                imgFlagge.setImageResource(R.drawable.fra_48);
                break;
            case "GBR":
                imgFlagge.setImageResource(R.drawable.gbr_48);
                break;
            case "GER":
                imgFlagge.setImageResource(R.drawable.ger_48);
                break;
            case "GRE":
                imgFlagge.setImageResource(R.drawable.gre_48);
                break;
            case "HUN":
                imgFlagge.setImageResource(R.drawable.hun_48);
                break;
            case "IRL":
                imgFlagge.setImageResource(R.drawable.irl_48);
                break;
            case "ISL":
                imgFlagge.setImageResource(R.drawable.isl_48);
                break;
            case "ITA":
                imgFlagge.setImageResource(R.drawable.ita_48);
                break;
            case "LAT":
                imgFlagge.setImageResource(R.drawable.lat_48);
                break;
            case "LTU":
                imgFlagge.setImageResource(R.drawable.ltu_48);
                break;
            case "LUX":
                imgFlagge.setImageResource(R.drawable.lux_48);
                break;
            case "MKD":
                imgFlagge.setImageResource(R.drawable.mkd_48);
                break;
            case "NED":
                imgFlagge.setImageResource(R.drawable.ned_48);
                break;
            case "NOR":
                imgFlagge.setImageResource(R.drawable.nor_48);
                break;
            case "NZL":
                imgFlagge.setImageResource(R.drawable.nzl_48);
                break;
            case "POL":
                imgFlagge.setImageResource(R.drawable.pol_48);
                break;
            case "POR":
                imgFlagge.setImageResource(R.drawable.por_48);
                break;
            case "ROU":
                imgFlagge.setImageResource(R.drawable.rou_48);
                break;
            case "RUS":
                imgFlagge.setImageResource(R.drawable.rus_48);
                break;
            case "SLO":
                imgFlagge.setImageResource(R.drawable.slo_48);
                break;
            case "SRB":
                imgFlagge.setImageResource(R.drawable.srb_48);
                break;
            case "SUI":
                imgFlagge.setImageResource(R.drawable.sui_48);
                break;
            case "SVK":
                imgFlagge.setImageResource(R.drawable.svk_48);
                break;
            case "SWE":
                imgFlagge.setImageResource(R.drawable.swe_48);
                break;
            case "TUR":
                imgFlagge.setImageResource(R.drawable.tur_48);
                break;
            case "UKR":
                imgFlagge.setImageResource(R.drawable.ukr_48);
                break;
            case "USA":
                imgFlagge.setImageResource(R.drawable.usa_48);
                break;
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="UpdateDisplay">
    public void UpdateDisplay() {
        // Refreshes the station widgets from Global; a logo value of "?" selects the built-in logo
        // instead of a download.
        if (VarGlobal.getSenderBild().equals("?")) {
            imgSenderLogo.setImageResource(R.drawable.radioboy100);
        } else {
            String URL = VarGlobal.getSenderBild().replace("http:", "https:");
            // The download runs in the background and the image is set later in
            // LoadImage.onPostExecute, so the old logo stays until then.
            new LoadImage().execute(URL); // Laden Image als #BITMAP
        }

        if (VarGlobal.getSenderIsFavorit()) {
            imgFavorit.setImageResource(R.drawable.favorit_yes_36);
            // The tag is what Play reads to decide whether a tap on the star turns the favourite
            // off or on.
            imgFavorit.setTag("yes");
        } else {
            imgFavorit.setImageResource(R.drawable.favorit_no_36);
            imgFavorit.setTag("no");
        }

        setFlagge(VarGlobal.getSenderLand());

        // Setting the progress can fire the seek bar listener registered in onCreate, which then
        // applies this level as the channel volume.
        ChannelVol.setProgress(VarGlobal.getSenderAbsenkung());

        txtDatenVolumen.setText(f.format(VarGlobal.getDatenVolumen()) + " MB");

        txtSenderName.setText(VarGlobal.getSenderName());
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Play Pause Fav Info Add">
    public void Play(@NonNull View view) {
        if (view.getId() == R.id.btnPlay) {
            isInternetPresent = cd.isConnectingToInternet();
            if (isInternetPresent) {
                // The button swap waits 400 ms, while display update and stream opening start at
                // once.
                new Handler().postDelayed(() -> {
                    btnPlay.setVisibility(View.GONE);
                    btnPause.setVisibility(View.VISIBLE);
                }, 400);
                UpdateDisplay();
                // Opening the URL runs on its own thread so the UI thread is not held while BASS
                // connects; repeated taps each start a thread, and req decides which one wins.
                new Thread(new OpenURL(VarGlobal.getSenderUrl())).start();
            } else {
                showAlertDialog(MainActivity.this, getString(R.string.strTnoInternetConnection), getString(R.string.strMnoInternetConnection), false);
            }
        } else if (view.getId() == R.id.btnPause) {
            new Handler().postDelayed(() -> {
                btnPause.setVisibility(View.GONE);
                btnPlay.setVisibility(View.VISIBLE);
            }, 400);
            // Only stops the channel; the handle stays in chan until the next OpenURL frees it.
            BASS.BASS_ChannelStop(chan);
        } else if (view.getId() == R.id.btnInfo) {
            startActivity(new Intent(getApplicationContext(), SenderInfoActivity.class));
        } else if (view.getId() == R.id.btnAddSender) {
            startActivity(new Intent(getApplicationContext(), SenderActivity.class));
        } else if (view.getId() == R.id.imgFavorit) {
            if (imgFavorit.getTag().equals("yes")) {
                imgFavorit.setImageResource(R.drawable.favorit_no_36);
                imgFavorit.setTag("no");
                VarGlobal.setSenderIsFavorit(false);
                // Only a station number above 0 is written to the database; otherwise the
                // favourite change lives only in Global and the preferences.
                if (VarGlobal.getSenderNummer() > 0) {
                    database.open();
                    database.updateFavAbs(VarGlobal.getSenderNummer(), VarGlobal.getSenderIsFavorit(), VarGlobal.getSenderAbsenkung());
                    database.close();
                }
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.strSenderFavoritDeaktiviert), Toast.LENGTH_SHORT).show();
            } else {
                try {
                    database.open();
                    // When this query returns at least one row, the star is not set and
                    // PremiumActivity opens instead; only with an empty result is the station
                    // marked as favourite.
                    cursor = database.getSucheFavoriten();
                    if (cursor.getCount() > 0) {
                        Intent insertIntent = new Intent(getApplicationContext(), PremiumActivity.class);
                        insertIntent.putExtra("Funktion", getResources().getString(R.string.strAddFavorit));
                        startActivity(insertIntent);
                    } else {
                        imgFavorit.setImageResource(R.drawable.favorit_yes_36);
                        imgFavorit.setTag("yes");
                        VarGlobal.setSenderIsFavorit(true);
                        if (VarGlobal.getSenderNummer() > 0) {
                            database.updateFavAbs(VarGlobal.getSenderNummer(), VarGlobal.getSenderIsFavorit(), VarGlobal.getSenderAbsenkung());
                        }
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.strSenderFavoritAktiviert), Toast.LENGTH_SHORT).show();
                    }
                } catch (SQLException e) {
                    showAlertDialog(MainActivity.this, getResources().getString(R.string.strDatabaseError), e.toString(), false);
                }
                // Closed here as well as on the error path, before the database itself is closed.
                if (cursor != null) cursor.close();
                database.close();
            }
        }

    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="onCreate()">
    @SuppressLint("InvalidWakeLockTag")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Setup order matters: Global and the views must exist before getVariable and
        // UpdateDisplay, and BASS must initialise before the timers and the gauge are set up.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Only tablets follow the sensor orientation; other devices keep the orientation from the
        // manifest.
        if (Tools.checkIsTablet(this))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        String packageName = getApplicationContext().getPackageName();
        // When the app is still subject to battery optimisation, the system screen asking to
        // exempt it opens on top of this one.
        if (!powerManager.isIgnoringBatteryOptimizations(packageName)) {
            Intent intent = new Intent();

            intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + packageName));
            startActivity(intent);
        }
        // Partial wake lock with a timeout of 2 × 60 × 60 × 1000 = 7,200,000 ms, so the lock ends
        // by itself after two hours even if onDestroy never runs.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, packageName + "::myWakelockTag");
        if (!wakeLock.isHeld())
            wakeLock.acquire(2 * 60 * 60 * 1000L /*120 Minutes*/);

        // Requires the manifest to declare Global as the application class; otherwise this cast
        // throws ClassCastException.
        VarGlobal = (Global) getApplicationContext();

        database = new DBAdapter(this);

        bounceAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bounce_animation);

        // Preferences private to this activity, read by getVariable and written by saveVariable.
        prefs = getPreferences(Context.MODE_PRIVATE);
        f = new DecimalFormat("#0.00");

        // Resets list position, tab and the EingehenderAnruf flag for a fresh start of the screen.
        VarGlobal.setTabPosition(0);
        VarGlobal.setFirstVisibleItem(0);
        VarGlobal.setEingehenderAnruf(false);

        cd = new ConnectionDetector(getApplicationContext());
        // Filter and receiver are only built here; onResume registers them and onPause unregisters
        // them.
        myFilter = new IntentFilter("android.intent.action.PHONE_STATE");
        myReceiver = new MyCallReceiver();

        imgSenderLogo = findViewById(R.id.imgSenderLogo);
        imgFlagge = findViewById(R.id.imgFlagge);
        imgFavorit = findViewById(R.id.imgFavorit);
        txtChanVol = findViewById(R.id.txtChanVol);
        txtDatenVolumen = findViewById(R.id.txtDatenVolumen);
        txtSeName = findViewById(R.id.txtSeName);
        txtSeURL = findViewById(R.id.txtSeURL);
        txtSeStatus = findViewById(R.id.txtSeStatus);
        txtSeBitRate = findViewById(R.id.txtSeBitRate);
        txtSeGenre = findViewById(R.id.txtSeGenre);
        txtSenderName = findViewById(R.id.txtSenderName);
        VUleft = findViewById(R.id.VUleft);
        // Turned 180 degrees so the left meter fills outward from the centre, mirroring the right
        // one.
        VUleft.setRotation(180);
        VUright = findViewById(R.id.VUright);
        ChannelVol = findViewById(R.id.seekBarChannel);
        // Starting value only; UpdateDisplay later sets the station's stored level.
        ChannelVol.setProgress(50);
        btnPlay = findViewById(R.id.btnPlay);
        btnPause = findViewById(R.id.btnPause);

        txtSeName.setText(getString(R.string.strBereit));
        txtSeStatus.setText("");
        txtSeURL.setText("");
        txtSeGenre.setText("");
        txtSeBitRate.setText("");

        // Must run before UpdateDisplay, which reads the station fields this fills in.
        getVariable();

        ChannelVol.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            float progress = 0;

            public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser) {
                // Maps the 0 to 100 seek bar range to BASS volume 0.0 to 1.0, e.g. 50 becomes 0.5.
                progress = (float) progresValue / 100;
                BASS.BASS_ChannelSetAttribute(chan, BASS.BASS_ATTRIB_VOL, progress);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                // The chosen level is stored per station when the drag ends, not on each step, and
                // written to the database only for station numbers above 0.
                VarGlobal.setSenderAbsenkung(seekBar.getProgress());
                if (VarGlobal.getSenderNummer() > 0) {
                    database.open();
                    database.updateFavAbs(VarGlobal.getSenderNummer(), VarGlobal.getSenderIsFavorit(), VarGlobal.getSenderAbsenkung());
                    database.close();
                }
            }
        });

        // Opens the default output device (-1) at 44100 Hz; on failure onCreate returns early, so
        // timers, rating prompt and gauge are never set up.
        if (!BASS.BASS_Init(-1, 44100, 0)) {
            txtSeName.setText(getResources().getString(R.string.strDeviceNot));
            return;
        }

        BASS.BASS_SetConfig(BASS.BASS_CONFIG_NET_PLAYLIST, 1); // enable playlist processing
        BASS.BASS_SetConfig(BASS.BASS_CONFIG_NET_PREBUF, 0);   // minimize automatic pre-buffering, so we can do it (and display it) instead

        // Each pass reads buffered bytes against total length; while at most 75 percent is
        // buffered and the connection is alive it shows the percentage and checks again 50 ms
        // later.
        timer = new Runnable() {
            public void run() {
                // monitor prebuffering progress
                int progress = (int) BASS.BASS_StreamGetFilePosition(chan, BASS.BASS_FILEPOS_BUFFER);
                if (progress < 0) return; // there's no connection... download probably failed

                // Example: 48,000 bytes buffered of a 64,000-byte end position gives 75, which
                // still counts as not enough, so polling goes on.
                progress = progress * 100 / (int) BASS.BASS_StreamGetFilePosition(chan, BASS.BASS_FILEPOS_END); // percentage of buffer filled
                if (progress <= 75 && BASS.BASS_StreamGetFilePosition(chan, BASS.BASS_FILEPOS_CONNECTED) != 0) {
                    gauge.setHighValue(progress);
                    handler.postDelayed(this, 50);
                } else { // enough buffered or connection died, play the stream
                    // get the stream title and set sync for subsequent titles
                    String[] icy = (String[]) BASS.BASS_ChannelGetTags(chan, BASS.BASS_TAG_ICY);
                    if (icy == null) // no ICY tags, try http
                        icy = (String[]) BASS.BASS_ChannelGetTags(chan, BASS.BASS_TAG_HTTP);
                    if (icy != null) {
                        for (String s : icy) {
                            // Prefixes are compared without case and cut by their length (9, 8, 7
                            // and 10 characters), so "icy-br:128" shows as "128 kBit/s".
                            if (s.regionMatches(true, 0, "icy-name:", 0, 9))
                                txtSeName.setText(s.substring(9)); // Sendername
                            else if (s.regionMatches(true, 0, "icy-url:", 0, 8))
                                txtSeURL.setText(s.substring(8)); // Sender_Url
                            else if (s.regionMatches(true, 0, "icy-br:", 0, 7)) {
                                String DataRate = s.substring(7) + " kBit/s";
                                txtSeBitRate.setText(DataRate); // Sender_Datenrate aus den Stream-Tags
                            } else if (s.regionMatches(true, 0, "icy-genre:", 0, 10))
                                txtSeGenre.setText(s.substring(10)); // Sender_Genre aus den Stream-Tags
                        }
                    } else {
                        txtSeName.setText("");
                    }
                    DoMeta();
                    // BASS calls these syncs on its own threads; MetaSync and EndSync therefore
                    // post their view work to the UI thread.
                    BASS.BASS_ChannelSetSync(chan, BASS.BASS_SYNC_META, 0, MetaSync, 0); // Shoutcast
                    BASS.BASS_ChannelSetSync(chan, BASS.BASS_SYNC_OGG_CHANGE, 0, MetaSync, 0); // Icecast/OGG
                    BASS.BASS_ChannelSetSync(chan, BASS.BASS_SYNC_END, 0, EndSync, 0); // set sync for end of stream
                    BASS.BASS_ChannelPlay(chan, false); // start playing
                }
            }
        };

        // Starts at once and repeats every 20 ms; TimerTask runs on the Timer's thread, so the
        // method only forwards work to the UI thread.
        timerVUmeter = new Timer();
        timerVUmeter.schedule(new TimerTask() {
            @Override
            public void run() {
                TimerVUMethod();
            }

        }, 0, 20);

        // The 500 ms period is also the interval assumed by the data volume increment in
        // Timer_Buffer.
        timerBuffer = new Timer();
        timerBuffer.schedule(new TimerTask() {
            @Override
            public void run() {
                TimerBufferMethod();
            }

        }, 0, 500);

        UpdateDisplay();

        // Rating prompt thresholds passed to the library: days since install, number of launches
        // and reminder interval; the click listener only logs the chosen button.
        AppRate.with(this)
                .setInstallDays(5)
                .setLaunchTimes(10)
                .setRemindInterval(1)
                .setShowLaterButton(true)
                .setDebug(false)
                .setOnClickButtonListener(which -> Log.d(MainActivity.class.getName(), Integer.toString(which)))
                .monitor();

        // Show a dialog if meets conditions
        AppRate.showRateDialogIfMeetsConditions(this);

        // ### Progress Meter ###
        gauge = findViewById(R.id.gauge);
        counter = findViewById(R.id.counter);

        // clear all existing features
        gauge.removeAllFeatures();

        // add notches feature for circle base
        ScNotches baseNotches = (ScNotches) gauge.addFeature(ScNotches.class);
        // Three notch rings with 40 notches of 18 dp each are stacked; the base ring has its own
        // tag, the other two share the progress tag.
        baseNotches.setTag("ScGauge_Base");
        baseNotches.setCount(40);
        baseNotches.setLength(gauge.dipToPixel(18));

        // add notches feature for circle progress
        ScNotches progress1 = (ScNotches) gauge.addFeature(ScNotches.class);
        progress1.setTag("ScGauge_Progress");
        progress1.setCount(40);
        progress1.setLength(gauge.dipToPixel(18));

        // add notches feature for circle edge
        ScNotches progress2 = (ScNotches) gauge.addFeature(ScNotches.class);
        progress2.setTag("ScGauge_Progress");
        progress2.setCount(40);
        progress2.setLength(gauge.dipToPixel(18));

        // apply two different mask filters
        BlurMaskFilter outerBlurMaskFilter = new BlurMaskFilter(5, BlurMaskFilter.Blur.SOLID);
        // Solid blur of radius 5 on the first progress ring.
        progress1.getPainter().setMaskFilter(outerBlurMaskFilter);

        // Emboss with light direction (0, 1, 0.5), ambient 0.8, specular 3 and blur radius 0.5 on
        // the second progress ring.
        EmbossMaskFilter outerEmbossmaskFilter = new EmbossMaskFilter(new float[]{0f, 1f, 0.5f}, 0.8f, 3, 0.5f);
        progress2.getPainter().setMaskFilter(outerEmbossmaskFilter);

        // Shows full until the first buffer poll sets a real value.
        gauge.setHighValue(100);

        // Mirrors the gauge's high value as a whole percent, e.g. 62.7 shows as "62%".
        gauge.setOnEventListener((lowValue, highValue) -> {
            int s = (int) highValue;
            String txt = s + "%";
            counter.setText(txt);
        });

    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="onCreateOptionsMenu()">
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="onOptionsItemSelected()">
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        // Only the info item is handled here; every other item goes to the base class.
        if (item.getItemId() == R.id.action_info) {
            startActivity(new Intent(getApplicationContext(), InfoActivity.class));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Timer">
    private void TimerVUMethod() {// Methode, die vom Timer aufgerufen wird und Timer_VU auf dem UI-Thread ausführt
        // Views may only change on the UI thread, so the Timer thread posts Timer_VU there.
        this.runOnUiThread(Timer_VU);
    }

    private void TimerBufferMethod() {
        this.runOnUiThread(Timer_Buffer);
    }

    /**
     * Turns channel levels into the two meter bars; while the channel is not active (BASS reports
     * 0 when stopped) both bars drop to 0.
     */
    private final Runnable Timer_VU = new Runnable() {
        public void run() {
            double ll, rr;
            if (BASS.BASS_ChannelIsActive(chan) > 0) {
                int level = BASS.BASS_ChannelGetLevel(chan); // gets the volume levels
                // The low word holds the left level, 0 to 32768; dividing by 327.68 gives 0 to
                // 100, then the seek bar level scales it by progress/44. Example: 16384 at level
                // 50 is 50.0 × 50 / 44 ≈ 56.8, shown as 56.
                ll = BASS.Utils.LOWORD(level) / 327.68 * ChannelVol.getProgress() / 44.0;
                if (ll > 100)
                    ll = 100;
                // The high word is the right channel, scaled and capped at 100 the same way.
                rr = BASS.Utils.HIWORD(level) / 327.68 * ChannelVol.getProgress() / 44.0;
                if (rr > 100)
                    rr = 100;
                VUleft.setProgress((int) ll);
                VUright.setProgress((int) rr);
            } else {
                VUleft.setProgress(0);
                VUright.setProgress(0);
            }
        }
    };

    // Methode, die vom Timer automatisch ausgerufen wird.
    private final Runnable Timer_Buffer = new Runnable() {
        public void run() {
            // check buffering and inform user
            int progress = (int) BASS.BASS_StreamGetFilePosition(chan, BASS.BASS_FILEPOS_BUFFER);
            // A negative position means there is no usable stream, so the gauge shows 0 and
            // nothing else in this pass runs.
            if (progress < 0) {
                gauge.setHighValue(0);
                return;
            }
            progress = progress * 100 / (int) BASS.BASS_StreamGetFilePosition(chan, BASS.BASS_FILEPOS_END);

            gauge.setHighValue(progress);

            // One kbit is 125 bytes, or 0.000125 MB, and each tick is half a second; at 128 kbit/s
            // that adds 128 × 0.000125 / 2 = 0.008 MB per tick. The bitrate string must parse as a
            // number or this throws.
            VarGlobal.setDatenVolumen(VarGlobal.getDatenVolumen() + Double.parseDouble(VarGlobal.getSenderBitrate()) * 0.000125 / 2); // kBit/s in MB je 0,5 s
            txtDatenVolumen.setText(f.format(VarGlobal.getDatenVolumen()) + " MB");

            // Interruption?
            if (VarGlobal.getEingehenderAnruf()) {
                // The flag is cleared first so the stop and the dialog happen once per raised
                // flag.
                VarGlobal.setEingehenderAnruf(false);
                btnPause.setVisibility(View.GONE);
                btnPlay.setVisibility(View.VISIBLE);
                BASS.BASS_ChannelStop(chan);
                showAlertDialog(MainActivity.this, getString(R.string.strTEingehenderAnruf), getString(R.string.strMEingehenderAnruf), false);
            }

        }
    };
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="getVariable / saveVariable">
    public void getVariable() {
        // Fills Global from preferences; the second arguments are the values used on first start,
        // before saveVariable has stored anything.
        VarGlobal.setSenderNummer(prefs.getInt("SENDERNUMMER", 4));
        VarGlobal.setSenderName(prefs.getString("SENDERNAME", "ANTENNE BAYERN"));
        VarGlobal.setSenderUrl(prefs.getString("SENDERURL", "http://stream.antenne.de/antenne/stream"));
        VarGlobal.setSenderGenre(prefs.getString("SENDERGENRE", "Pop"));
        VarGlobal.setSenderLand(prefs.getString("SENDERLAND", "GER"));
        VarGlobal.setSenderOrt(prefs.getString("SENDERORT", "München"));
        VarGlobal.setSenderSprache(prefs.getString("SENDERSPRACHE", "ger"));
        VarGlobal.setSenderBitrate(prefs.getString("SENDERBITRATE", "128"));
        VarGlobal.setSenderLink(prefs.getString("SENDERLINK", "http://www.antenne.de/"));
        VarGlobal.setSenderBild(prefs.getString("SENDERBILD", "https://logos.example/senderlogo/9111_de_1.jpeg"));
        VarGlobal.setSenderIsPrivat(prefs.getBoolean("SENDERISPRIVAT", false));
        VarGlobal.setSenderIsFavorit(prefs.getBoolean("SENDERISFAVORIT", false));
        VarGlobal.setSenderAbsenkung(prefs.getInt("SENDERABSENKUNG", 50));
        VarGlobal.setSenderListeVersion(prefs.getString("SENDERLISTEVERSION", "0"));
        VarGlobal.setSenderListeDatum(prefs.getString("SENDERLISTEDATUM", "0"));
        // Stored as a string and parsed back to double; an unreadable number would throw
        // NumberFormatException.
        VarGlobal.setDatenVolumen(Double.parseDouble(Objects.requireNonNull(prefs.getString("DATENVOLUMEN", "0.00"))));
        // Without a stored value the current time becomes the user time stamp.
        VarGlobal.setTimeStampUser(prefs.getLong("TIMESTAMPUSER", System.currentTimeMillis()));
    }

    public void saveVariable() {
        // Writes every Global field that getVariable reads, under the same keys; apply() saves in
        // the background.
        editor = prefs.edit();
        editor.putInt("SENDERNUMMER", VarGlobal.getSenderNummer());
        editor.putString("SENDERNAME", VarGlobal.getSenderName());
        editor.putString("SENDERURL", VarGlobal.getSenderUrl());
        editor.putString("SENDERGENRE", VarGlobal.getSenderGenre());
        editor.putString("SENDERLAND", VarGlobal.getSenderLand());
        editor.putString("SENDERORT", VarGlobal.getSenderOrt());
        editor.putString("SENDERSPRACHE", VarGlobal.getSenderSprache());
        editor.putString("SENDERBITRATE", VarGlobal.getSenderBitrate());
        editor.putString("SENDERLINK", VarGlobal.getSenderLink());
        editor.putString("SENDERBILD", VarGlobal.getSenderBild());
        editor.putBoolean("SENDERISPRIVAT", VarGlobal.getSenderIsPrivat());
        editor.putBoolean("SENDERISFAVORIT", VarGlobal.getSenderIsFavorit());
        editor.putInt("SENDERABSENKUNG", VarGlobal.getSenderAbsenkung());
        editor.putString("SENDERLISTEVERSION", VarGlobal.getSenderListeVersion());
        editor.putString("SENDERLISTEDATUM", VarGlobal.getSenderListeDatum());
        // Saved with Double.toString, e.g. 1.5 as "1.5", which getVariable parses back.
        editor.putString("DATENVOLUMEN", Double.toString(VarGlobal.getDatenVolumen()));
        editor.putLong("TIMESTAMPUSER", VarGlobal.getTimeStampUser());
        editor.apply();
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="onDestroy / onResume / pause / onStop">
    @Override
    public void onDestroy() {
        // BASS_Free releases the output device and all streams, including any still playing. The
        // timers and the buffer poll end first, so none of them calls BASS after that.
        super.onDestroy();
        // Both timers are created together after BASS_Init, so a null VU timer also means the
        // buffer timer was never made.
        if (timerVUmeter != null) {
            timerVUmeter.cancel();
            timerBuffer.cancel();
        }
        // Drops any pending prebuffer poll so it cannot call BASS after the free below.
        handler.removeCallbacks(timer);
        BASS.BASS_Free();
        // The lock may already have ended through its two-hour timeout, hence the held check.
        if (wakeLock.isHeld()) wakeLock.release();
    }

    @Override
    public void onResume() {
        super.onResume();
        // When the KommeVonSuche flag is set, the current stream stops and the screen returns to
        // its ready state with the new station shown.
        if (VarGlobal.getKommeVonSuche()) {
            VarGlobal.setKommeVonSuche(false);
            btnPause.setVisibility(View.GONE);
            btnPlay.setVisibility(View.VISIBLE);
            BASS.BASS_ChannelStop(chan);
            UpdateDisplay();
            txtSeName.setText(getString(R.string.strBereit));
            txtSeStatus.setText("");
            txtSeURL.setText("");
            txtSeGenre.setText("");
            txtSeBitRate.setText("");
        }
        // Registered on each resume and unregistered in onPause; these calls must stay paired,
        // since unregistering a receiver that is not registered throws IllegalArgumentException.
        registerReceiver(myReceiver, myFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(myReceiver);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saving in onStop stores station and counters each time the screen leaves view, not only
        // on exit.
        saveVariable();
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="OpenURL">
    public class OpenURL implements Runnable {
        /**
         * Stream address this request opens; each OpenURL object serves one request.
         */
        String url;

        public OpenURL(String url) {
            this.url = url;
        }

        public void run() {
            int r;
            synchronized (lock) { // make sure only 1 thread at a time can do the following
                // Each request gets a number one higher than all earlier ones; r is later compared
                // with req to see if a newer request has started.
                r = ++MainActivity.this.req; // increment the request counter for this request
            }
            // The old stream is freed before the new one opens, so two stations never play at
            // once.
            BASS.BASS_StreamFree(MainActivity.this.chan); // close old stream
            runOnUiThread(() -> {
                txtSeName.setText(MainActivity.this.getResources().getString(R.string.strConnecting));
                txtSeStatus.setText("");
                txtSeURL.setText("");
                txtSeGenre.setText("");
                txtSeBitRate.setText("");
                gauge.setHighValue(0);
            });
            // BLOCK streams the download in pieces, STATUS hands HTTP/ICY headers to StatusProc,
            // and AUTOFREE frees the stream when it stops or ends; r goes along as user data so
            // StatusProc can skip older requests.
            int c = BASS.BASS_StreamCreateURL(url, 0, BASS.BASS_STREAM_BLOCK | BASS.BASS_STREAM_STATUS | BASS.BASS_STREAM_AUTOFREE, StatusProc, r); // open URL
            // BASS keeps its error code per thread and each call sets it, so it is read here, right
            // after the call that failed, not on the UI thread.
            int error = BASS.BASS_ErrorGetCode();
            synchronized (lock) {
                // Example: taps yield r = 1 and then r = 2; when request 1 finishes connecting req
                // is already 2, so its stream is freed and only request 2 becomes chan.
                if (r != req) { // there is a newer request, discard this stream
                    if (c != 0)
                        BASS.BASS_StreamFree(c);
                    return;
                }
                chan = c; // this is now the current stream
                // The new stream starts at the seek bar's current level rather than at full
                // volume.
                float progress = (float) ChannelVol.getProgress() / 100;
                BASS.BASS_ChannelSetAttribute(chan, BASS.BASS_ATTRIB_VOL, progress);
            }

            // chan is 0 here only when this request was the newest and opening failed; the BASS
            // error code then picks a message from the string array.
            if (chan == 0) { // failed to open
                runOnUiThread(() -> {
                    Resources res = MainActivity.this.getResources();
                    String[] sBassErrors = res.getStringArray(R.array.arrBassErrors);
                    if (error >= 0) {
                        String sBufferMsg = sBassErrors[error];
                        txtSeName.setText(res.getString(R.string.strNotPlaying) + "\n" + sBufferMsg);
                    }

                    gauge.setHighValue(0);
                    btnPause.setVisibility(View.GONE);
                    btnPlay.setVisibility(View.VISIBLE);
                });
                BASS.BASS_ChannelStop(chan);
            } else
                handler.postDelayed(timer, 50);
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="LoadImage">
    private class LoadImage extends AsyncTask<String, String, Bitmap> {
        /**
         * Only calls the base class; there is nothing to prepare before the download.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(String... args) {
            // Any failure to fetch or decode ends in a null bitmap. onPostExecute shows the
            // built-in logo on null.
            try (InputStream logo = (InputStream) new URL(args[0]).getContent()) {
                // The decoded image goes into the bitmap field as well as being returned.
                bitmap = BitmapFactory.decodeStream(logo);

            } catch (Exception e) {
                e.printStackTrace();
                bitmap = null;
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap image) {
            // Null falls back to the built-in logo, so a failed download still clears the old
            // station's logo.
            if (image != null) {
                imgSenderLogo.setImageBitmap(image);
            } else {
                imgSenderLogo.setImageResource(R.drawable.radioboy100);
            }
            // The logo bounces after each load, whether downloaded or built in.
            imgSenderLogo.startAnimation(bounceAnimation);
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Metasync / Endsync">
    BASS.SYNCPROC MetaSync = (handle, channel, data, user) -> runOnUiThread(this::DoMeta);

    /**
     * Runs when a stream reaches its end; the view reset is posted to the UI thread because BASS
     * calls syncs from its own thread.
     */
    BASS.SYNCPROC EndSync = new BASS.SYNCPROC() {
        public void SYNCPROC(int handle, int channel, int data, Object user) {
            runOnUiThread(() -> {

                txtSeName.setText(R.string.strNotPlaying);
                txtSeStatus.setText("");
                txtSeURL.setText("");
                txtSeGenre.setText("");
                txtSeBitRate.setText("");
                gauge.setHighValue(0);
            });
        }
    };
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="StatusProc">
    BASS.DOWNLOADPROC StatusProc = new BASS.DOWNLOADPROC() {
        // Called by BASS from its download thread; only the header call of the current request is
        // used here.
        public void DOWNLOADPROC(ByteBuffer buffer, int length, Object user) {
            // The user object is the boxed request number r from OpenURL; a different value means
            // a newer request exists.
            if ((Integer) user != req)
                return; // ignore old request
            // Audio data and end of file are skipped; only a call with a buffer and length 0
            // carries the headers.
            if (buffer == null || length != 0)
                return; // got HTTP/ICY tags, or EOF

            String[] s;
            try {
                // The data is copied into a heap buffer and rewound before decoding as ISO-8859-1.
                ByteBuffer bbuf = ByteBuffer.allocate(buffer.limit());
                bbuf.put(buffer);
                ((Buffer) bbuf).position(0);
                // The headers are split on NUL characters, e.g. "A\0B\0" gives ["A", "B"]; only
                // the first string is shown.
                s = StandardCharsets.ISO_8859_1.newDecoder().decode(bbuf).toString().split("\0", 0);
            } catch (Exception e) {
                return;
            }

            // The anonymous subclass gets the string through param, since the lambda-free Runnable
            // has no other way to carry it.
            runOnUiThread(new RunnableParam(s[0]) {
                @Override
                public void run() {
                    txtSeURL.setText((String) param);
                }
            });
        }
    };

    /**
     * Runnable holding one value for subclasses to use; its own run does nothing, so each use must
     * override run.
     */
    static class RunnableParam implements Runnable {
        Object param;

        RunnableParam(Object p) {
            param = p;
        }

        public void run() {
        }
    }
    // </editor-fold>

}
