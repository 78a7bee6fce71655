/*
 * An activity that loads one stored station into edit fields and four spinners, checks and saves
 * the edits, and lets the user test-play the stream URL with BASS. onCreate reads the row chosen
 * by the global id and wires the edit button, which validates, updates the database and then turns
 * into a close button. Play hands the URL to OpenURL on a new thread. OpenURL opens the stream and
 * posts timer, which polls the buffer fill on the main handler and starts playback once enough is
 * buffered. The counter req, guarded by lock, is shared by OpenURL, StatusProc, pause and
 * onDestroy so that superseded connections are dropped, and chan holds the handle of the current
 * stream.
 */
package de.th.radioboy;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.un4seen.bass.BASS;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class SenderEdit extends AppCompatActivity {
    /**
     * Handle of the current BASS stream, 0 before any stream opens or after an open fails; OpenURL
     * assigns it only while holding lock.
     */
    int chan;
    /**
     * Guards req and the assignment of chan, which are touched from the UI thread and from
     * OpenURL's background threads.
     */
    final Object lock = new Object();
    Button btnPlay, btnPause;
    Button btnEdit;
    DBAdapter database;
    Cursor cursor;
    EditText txtSenderName, txtSenderUrl, txtSenderOrt;
    TextView txtStatusStream;
    Handler handler = new Handler();
    Global VarGlobal;
    Spinner spinLand, spinSprache, spinGenre, spinBitrate;
    String[] arrLaender, arrSprachen, arrGenres, arrBitrates;
    ConnectionDetector cd;

    /**
     * Raised by each OpenURL, by pause and by onDestroy; a stream whose captured number no longer
     * equals req is freed, and its status callbacks are ignored.
     */
    int req; // request number/counter
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sender_edit);
        if (Tools.checkIsTablet(this))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Runs on the main handler and re-posts itself every 50 ms while buffering; OpenURL posts
        // it only after a stream opened, so chan is set when it first runs.
        timer = new Runnable() {
            @Override
            public void run() {
                int bufferPos = (int) BASS.BASS_StreamGetFilePosition(chan, BASS.BASS_FILEPOS_BUFFER);
                if (bufferPos < 0) // stream failed
                    return;
                // Integer percentage, e.g. 48000 buffered of a 64000 end gives 75, which still
                // counts as buffering below.
                int progress = bufferPos * 100 / (int) BASS.BASS_StreamGetFilePosition(chan, BASS.BASS_FILEPOS_END);	// percentage of buffer filled

                // Polling stops when the buffer passes 75 percent, or as soon as the connection is
                // closed, in which case whatever has been buffered is played.
                if (progress <= 75 && BASS.BASS_StreamGetFilePosition(chan, BASS.BASS_FILEPOS_CONNECTED) != 0) {
                    txtStatusStream.setText(String.format("buffering... %d%%", progress));
                    handler.postDelayed(this, 50);
                } else { // finished buffering, play
                    // The syncs are attached only once buffering ends, just before playback
                    // starts.
                    BASS.BASS_ChannelSetSync(chan, BASS.BASS_SYNC_META, 0, MetaSync, 0); // Shoutcast
                    BASS.BASS_ChannelSetSync(chan, BASS.BASS_SYNC_OGG_CHANGE, 0, MetaSync, 0); // Icecast/OGG tags
                    BASS.BASS_ChannelSetSync(chan, BASS.BASS_SYNC_END, 0, EndSync, 0);
                    BASS.BASS_ChannelPlay(chan, false);
                    txtStatusStream.setText(getResources().getString(R.string.strPlaying));
                    btnPause.setVisibility(View.VISIBLE);
                    btnPlay.setVisibility(View.GONE);
                }
            }
        };
        VarGlobal = ((Global)getApplicationContext());
        database = new DBAdapter(this);
        btnPlay = (Button)findViewById(R.id.btnPlay);
        btnPause = (Button)findViewById(R.id.btnPause);
        // Each list is one '#'-separated string, e.g. "A#B#C" gives three entries; the same arrays
        // feed the spinners, so an index found here is a spinner position.
        arrGenres = VarGlobal.getStrGenres().split("#");
        arrLaender = VarGlobal.getStrLaender().split("#");
        arrSprachen = VarGlobal.getStrSprachen().split("#");
        arrBitrates = VarGlobal.getStrBitrates().split("#");

        database.open();
        cursor = database.getSender(VarGlobal.getDsID());
        // Cursor columns 5, 4, 7 and 8 are matched against the lists; indexOf returns -1 when the
        // stored value is not in its list.
        int selLandPos = Arrays.asList(arrLaender).indexOf(cursor.getString(5));
        int selGenrePos = Arrays.asList(arrGenres).indexOf(cursor.getString(4));
        int selSprachePos = Arrays.asList(arrSprachen).indexOf(cursor.getString(7));
        int selBitratePos = Arrays.asList(arrBitrates).indexOf(cursor.getString(8));

        txtStatusStream = (TextView) this.findViewById(R.id.txtStatusStream);
        cd = new ConnectionDetector(getApplicationContext());

        txtSenderName = (EditText) findViewById(R.id.txtAddSenderName);
        // Columns 2, 3 and 6 fill the name, URL and place fields.
        txtSenderName.setText(cursor.getString(2));
        txtSenderUrl = (EditText) findViewById(R.id.txtAddSenderUrl);
        txtSenderUrl.setText(cursor.getString(3));
        txtSenderOrt = (EditText) findViewById(R.id.txtAddSenderOrt);
        txtSenderOrt.setText(cursor.getString(6));

        btnEdit = (Button)findViewById(R.id.btnEdit);
        btnEdit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // After a save the button text is switched to the close string, so a second click
                // leaves the screen instead of saving again.
                if(btnEdit.getText().equals(getResources().getString(R.string.strSchliessen))) {
                    onBackPressed();
                } else {
                    if(txtSenderName.getText().toString().length() < 1) {
                        txtSenderName.requestFocus();
                    } else {
                        if(txtSenderOrt.getText().toString().length() < 1)
                            txtSenderOrt.setText("?");
                        if(txtSenderUrl.getText().toString().length() < 10) {
                            showAlertDialog(SenderEdit.this, getResources().getString(R.string.strError), getResources().getString(R.string.strStreamUrlInkorrekt), false);
                            txtSenderUrl.requestFocus();
                        } else {
                            if(!txtSenderUrl.getText().toString().contains("http://")) {
                                showAlertDialog(SenderEdit.this, getResources().getString(R.string.strError), getResources().getString(R.string.strHttpFehlt), false);
                                txtSenderUrl.requestFocus();
                            } else {
                                // The database was closed at the end of onCreate, so it is
                                // reopened for this update and closed again below.
                                database.open();
                                try {
                                    database.updateOhneFavAbs(VarGlobal.getDsID(), txtSenderName.getText().toString().trim(), txtSenderUrl.getText().toString().trim(), spinGenre.getSelectedItem().toString(), spinLand.getSelectedItem().toString(), txtSenderOrt.getText().toString().trim(), spinSprache.getSelectedItem().toString(), spinBitrate.getSelectedItem().toString(), "?", "?", true);
                                    showAlertDialog(SenderEdit.this, getResources().getString(R.string.strHinweis), getResources().getString(R.string.strSenderGeaendert), true);
                                } catch (SQLException e) {
                                    showAlertDialog(SenderEdit.this, getResources().getString(R.string.strDatabaseError), e.toString(), false);
                                }
                                // These steps run whether or not the update threw, so the global
                                // edit flag is set and the button becomes a close button even
                                // after a database error dialog.
                                database.close();
                                VarGlobal.setKommeVonEdit(true);
                                btnEdit.setText(getResources().getString(R.string.strSchliessen));
                            }
                        }
                    }
                }
            }
        });

        // The row values have already been copied into the fields and positions, so the cursor is
        // no longer needed.
        cursor.close();
        database.close();

        // The spinners are assigned after the listener is created; the listener reads them only
        // when clicked, by which time they exist.
        spinLand = (Spinner) findViewById(R.id.spinLand);
        spinLand.setAdapter(new SpinnerFlaggAdapter(this, arrLaender));
        spinLand.setSelection(selLandPos);

        spinSprache = (Spinner) findViewById(R.id.spinSprache);
        spinSprache.setAdapter(new SpinnerSpracheAdapter(this, arrSprachen));
        spinSprache.setSelection(selSprachePos);

        spinGenre = (Spinner) findViewById(R.id.spinGenre);
        spinGenre.setAdapter(new SpinnerGenreAdapter(this, arrGenres));
        spinGenre.setSelection(selGenrePos);

        spinBitrate = (Spinner) findViewById(R.id.spinBitrate);
        spinBitrate.setAdapter(new SpinnerBitrateAdapter(this, arrBitrates));
        spinBitrate.setSelection(selBitratePos);
    }

    public void Play(View view) {
        if (view.getId() == R.id.btnPlay) {
            String strUrl = txtSenderUrl.getText().toString();
            if(strUrl.length() < 10) {
                showAlertDialog(SenderEdit.this, getResources().getString(R.string.strError), getResources().getString(R.string.strStreamUrlInkorrekt), false);
            } else {
                if(!strUrl.contains("http://")) {
                    showAlertDialog(SenderEdit.this, getResources().getString(R.string.strError), getResources().getString(R.string.strHttpFehlt), false);
                } else {
                    if(cd.isConnectingToInternet()) {
                        btnPlay.setVisibility(View.GONE);
                        btnPause.setVisibility(View.VISIBLE);
                        // The connection is opened off the UI thread, and the buttons are switched
                        // before it completes.
                        new Thread(new OpenURL(strUrl)).start();
                    } else {
                        txtStatusStream.setText(getString(R.string.strTnoInternetConnection));
                    }
                }
            }
        } else if (view.getId() == R.id.btnPause) {
            btnPause.setVisibility(View.GONE);
            btnPlay.setVisibility(View.VISIBLE);
            txtStatusStream.setText(getResources().getString(R.string.strStopped));
            // A connection still opening is dropped when it opens, as a superseded request.
            synchronized (lock) {
                req++;
            }
            // Stops whatever chan currently holds, which may be 0 if nothing has opened yet.
            BASS.BASS_ChannelStop(chan);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Carries one value into an anonymous subclass's run; StatusProc uses it to hand decoded text
     * to the UI thread, and the base run does nothing.
     */
    static class RunnableParam implements Runnable {
        Object param;
        RunnableParam(Object p) {
            param = p;
        }
        public void run() {
        }
    }

    // metadata changes are not shown
    BASS.SYNCPROC MetaSync = new BASS.SYNCPROC() {
        public void SYNCPROC(final int handle, int channel, int data, Object user) {
            runOnUiThread(new Runnable() {
                public void run() {
                }
            });

        }
    };

    // stream ended: reset buttons and status
    BASS.SYNCPROC EndSync = new BASS.SYNCPROC() {
        public void SYNCPROC(int handle, int channel, int data, Object user) {
            // BASS calls sync procedures on its own thread, so the view changes are posted to the
            // UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    btnPause.setVisibility(View.GONE);
                    btnPlay.setVisibility(View.VISIBLE);
                    txtStatusStream.setText(getResources().getString(R.string.strNotPlaying));
                }
            });
        }
    };

    /**
     * status picks the success or failure icon; the OK button has an empty handler and only
     * dismisses the dialog.
     */
    public void showAlertDialog(Context context, String title, String message, Boolean status) {
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        if (status)
            alertDialog.setIcon(R.drawable.success_32);
        else
            alertDialog.setIcon(R.drawable.fail_36);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {}
        });
        alertDialog.show();
    }

    // frees the old stream and opens the stream URL in a background thread
    public class OpenURL implements Runnable {
        String url;
        public OpenURL(String url) {
            this.url = url;
        }
        public void run() {
            int r;
            synchronized(lock) { // make sure only 1 thread at a time can do the following
                r = ++req; // increment the request counter for this request
            }
            // chan still holds the previous stream here, so it is freed before the new one is
            // opened.
            BASS.BASS_StreamFree(chan); // close old stream
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    txtStatusStream.setText(getResources().getString(R.string.strConnecting));
                }
            });
            // r is passed as the user value so StatusProc can tell which request its callbacks
            // belong to; the call blocks this thread until the connection opens or fails.
            int c = BASS.BASS_StreamCreateURL(url, 0, BASS.BASS_STREAM_BLOCK|BASS.BASS_STREAM_STATUS|BASS.BASS_STREAM_AUTOFREE, StatusProc, r); // open URL
            // BASS keeps its error code per thread and each call sets it, so it is read here, right
            // after the call that failed, not on the UI thread.
            int error = BASS.BASS_ErrorGetCode();
            // Comparing and assigning under lock means a pause or onDestroy cannot raise req
            // between the check and the assignment of chan.
            synchronized(lock) {
                if (r != req) { // there is a newer request, discard this stream
                    if (c != 0)
                        BASS.BASS_StreamFree(c);
                    return;
                }
                chan = c; // this is now the current stream
            }
            if (chan == 0) { // failed to open
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Resources res = getResources();
                        final String[] sBassErrors = res.getStringArray(R.array.arrBassErrors);
                        String strError = "";
                        btnPause.setVisibility(View.GONE);
                        btnPlay.setVisibility(View.VISIBLE);
                        // The BASS error code indexes the string array, e.g. code 2 shows
                        // arrBassErrors[2]; a negative code shows a fixed unknown-error text.
                        if(error >= 0) { // Fehler gefunden
                            strError = sBassErrors[error];
                            Log.e("ERROR BASS", sBassErrors[error]);
                        } else strError = "ERROR_UNKNOWN";
                        txtStatusStream.setText(res.getString(R.string.strNotPlaying) + "\n" + strError);
                    }
                });
                BASS.BASS_ChannelStop(chan);
            } else {
                Log.e("ERROR BASS", "AllesGut");
                // timer runs on the handler created with the activity, so the buffer polling
                // happens on the main thread, not on this worker.
                handler.postDelayed(timer, 50);
            }
        }
    }

    // update the stream status
    BASS.DOWNLOADPROC StatusProc = new BASS.DOWNLOADPROC() {
        public void DOWNLOADPROC(ByteBuffer buffer, int length, Object user) {
            // user is the boxed request number r given to BASS_StreamCreateURL.
            if ((Integer)user != req) // ignore old requests (no need to sync here, doesn't matter if an old is called just before new is assigned)
                return;
            // A non-null buffer with length 0 carries the HTTP/ICY headers; they are decoded as
            // ISO-8859-1 and split at NUL, and only the first header is shown, e.g. "ICY 200
            // OK\0icy-name:X" shows "ICY 200 OK".
            if (buffer != null && length == 0) { // got HTTP/ICY tags, and this is still the current request
                String s;
                try {
                    CharsetDecoder decoder = StandardCharsets.ISO_8859_1.newDecoder();
                    ByteBuffer buffer2 = ByteBuffer.allocate(buffer.limit());
                    buffer2.put(buffer);
                    ((Buffer) buffer2).position(0);
                    String rawMetaData = decoder.decode(buffer2).toString();
                    String[] separated = rawMetaData.split("\0");
                    s = separated[0];
                } catch (Exception e) {
                    return;
                }

                runOnUiThread(new RunnableParam(s) {
                    public void run() {
                        txtStatusStream.setText((String)param);
                    }
                });
            }
        }
    };

    /**
     * Assigned in onCreate before any OpenURL can post it.
     */
    Runnable timer;

    @Override
    public void onDestroy() {
        // Stops playback so audio does not outlive the screen, and drops a connection still
        // opening.
        synchronized (lock) {
            req++;
        }
        // Runs before super.onDestroy, while the activity's state is still intact.
        BASS.BASS_ChannelStop(chan);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any items to the menu.
        return true;
    }
}
