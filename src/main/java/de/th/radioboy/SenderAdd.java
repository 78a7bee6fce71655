/*
 * Lets the user enter a custom radio station, test-play its stream URL and save it to the
 * database. Saving validates the fields, then either opens PremiumActivity when a private station
 * already exists or inserts a private row numbered at least 10001. Playback runs OpenURL on a
 * worker thread. chan and req are shared with that thread under lock, and each open or stop bumps
 * req, so an earlier, slower request discards its stream. After a stream opens, the timer polls
 * its buffer and starts playback, while StatusProc and EndSync update the status text and buttons.
 */
package de.th.radioboy;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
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

import org.jetbrains.annotations.NotNull;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

public class SenderAdd extends AppCompatActivity {
	EditText txtSenderName;
	EditText txtSenderUrl;
	EditText txtSenderOrt;
	Spinner  spinLand;
	Spinner  spinSprache;
	Spinner  spinBitrate;
	Spinner  spinGenre;
	Button   btnAdd;
	TextView txtStatusStream;
	
	Button btnPlay;
	Button btnPause;

	String[] arrGenres;
	String[] arrLaender;
	String[] arrSprachen;
	String[] arrBitrates;

	/**
	 * Number given to the new row. onCreate sets it to one past the database's last number, but
	 * never below 10001.
	 */
	int LetzteSendernummer = 0;
    
    Global              VarGlobal;
    ConnectionDetector cd;

	DBAdapter database;
    Cursor   cursor;

	/**
	 * 0 means no stream. OpenURL writes it only under lock; the timer, Play and onDestroy read it.
	 */
	int chan;                 // Übertragungsstream
    /**
     * Request counter. OpenURL takes a new value, and Pause and onDestroy bump it; any result
     * whose number no longer matches is dropped.
     */
    int req;                  // Meldungsnr
    final         Object       lock = new Object(); // Lock für Überbetragungs-Thread und Statusanzeige
    /**
     * Created while the activity is constructed on the main thread, so the timer posted to it runs
     * on the UI thread and may touch views.
     */
    Handler      handler = new Handler();
    Runnable     timer;
    
    
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
 	   
        setContentView(R.layout.activity_sender_add);
		if (Tools.checkIsTablet(this)) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
	
		// Polls every 50 ms after a stream opens, until enough is buffered, then starts playback.
		// Returning without reposting ends the loop.
		timer = new Runnable() {
			@Override
			public void run() {
                                
				int buffered = (int) BASS.BASS_StreamGetFilePosition(chan, BASS.BASS_FILEPOS_BUFFER); // Anzahl der gepufferten Bytes
				if (buffered < 0) return; // keine Pufferangabe, Timer beenden
				
				// For example, 48000 of 64000 bytes gives 75, which is not above 75, so buffering
				// continues.
				int percent = buffered * 100 / (int) BASS.BASS_StreamGetFilePosition(chan, BASS.BASS_FILEPOS_END); // Buffer Füllungs Prozent
				// A connected position of 0 means the download has finished, so whatever is
				// buffered is played even below 75 percent.
				if (percent > 75 || BASS.BASS_StreamGetFilePosition(chan, BASS.BASS_FILEPOS_CONNECTED) == 0) {
					// Buffer ausreichend gefüllt, jetzt abspielen
					BASS.BASS_ChannelSetSync(chan, BASS.BASS_SYNC_META, 0L, MetaSync, 0); // Show Meta Updates
					BASS.BASS_ChannelSetSync(chan, BASS.BASS_SYNC_OGG_CHANGE, 0L, MetaSync, 0); //Show Ogg Meta Updates
					BASS.BASS_ChannelSetSync(chan, BASS.BASS_SYNC_END, 0L, EndSync, 0); //End Sync
					// false plays from the current position instead of restarting.
					BASS.BASS_ChannelPlay(chan, false);
					txtStatusStream.setText(getResources().getString(R.string.strPlaying));
					btnPause.setVisibility(View.VISIBLE);
					btnPlay.setVisibility(View.GONE);

				}
				else {
					txtStatusStream.setText(String.format("buffering... %d%%", percent));
					handler.postDelayed(this, 50);
				}
			}
		};

        //reference VarGlobal variables
		VarGlobal = ((Global) getApplicationContext());
		database = new DBAdapter(this);
	    
	    //Play Buttons:
		btnPlay = findViewById(R.id.btnPlay);
		btnPause = findViewById(R.id.btnPause);
	    
	    // Each Global string is a "#"-separated list, so "Pop#Rock" gives two spinner entries.
	    arrGenres = VarGlobal.getStrGenres().split("#");
	    arrLaender = VarGlobal.getStrLaender().split("#");
		arrSprachen = VarGlobal.getStrSprachen().split("#");
        arrBitrates = VarGlobal.getStrBitrates().split("#");

	    btnAdd = findViewById(R.id.btnAdd);
	    // The same button saves and then closes. Any attempt that reaches the save step relabels
	    // it with strSchliessen, and a click on that label leaves via onBackPressed. The listener
	    // reads views assigned further down in onCreate; they are set by the time a click can
	    // arrive.
	    btnAdd.setOnClickListener(v -> {
	    	
	    	if(btnAdd.getText().equals(getResources().getString(R.string.strSchliessen))) onBackPressed();
	    	
	    	else {
	    		//Sendernamen prüfen
		    	if (txtSenderName.getText().toString().length()<1) {
		    		txtSenderName.requestFocus();
		    		// An empty name only moves focus to the field; no message is shown.
		    		return;
		    	}
		    	
		    	//Ort prüfen
		    	if (txtSenderOrt.getText().toString().length()<1) {
		    		// An empty location is stored as "?".
		    		txtSenderOrt.setText("?");
		    	}
		    	
		    	//Url prüfen
		    	if (txtSenderUrl.getText().toString().length() < 10) {
                    showAlertDialog(SenderAdd.this, getResources().getString(R.string.strError), getResources().getString(R.string.strStreamUrlInkorrekt), false);
                    txtSenderUrl.requestFocus();
                    return;
                }
		    	
		    	//prüfen ob "http://" enthalten ist
		    	if (!txtSenderUrl.getText().toString().contains("http://")) {
                    showAlertDialog(SenderAdd.this, getResources().getString(R.string.strError), getResources().getString(R.string.strHttpFehlt), false);
                    txtSenderUrl.requestFocus();
                    return;
                }
		    	
		    	//Sender jetzt speichern:
		    	try {
		    		// öffnen der Datenbank
					database.open();
				    cursor = database.getSuchePrivate();
				    // Once getSuchePrivate returns any row, saving is refused and the premium
				    // screen opens instead.
				    if (cursor.getCount()>0) {
				    	//Nur als Premium möglich, privaten Sender hinzuzufügen...
				    	Intent i = new Intent(getApplicationContext(), PremiumActivity.class);
				    	i.putExtra("Funktion", getResources().getString(R.string.strAddEigenenSender)); // Funktionsbezeichnung
						startActivity(i);
				    }
				    
				    else {
				    	// The two "?" values fill fields this form does not ask for. The row is
				    	// private, not a favorite, and has volume 50.
				    	database.insertSender(  LetzteSendernummer,
			        				txtSenderName.getText().toString().trim(),
			        				txtSenderUrl.getText().toString().trim(),
			        				spinGenre.getSelectedItem().toString(),
			        				spinLand.getSelectedItem().toString(),
			        				txtSenderOrt.getText().toString().trim(),
			        				spinSprache.getSelectedItem().toString(),
			        				spinBitrate.getSelectedItem().toString(),
			        				"?",
			        				"?",
			        				true,  // Privat
			        				false, // Favorit
			        				50);   // Lautstärke
			        	showAlertDialog(SenderAdd.this, getResources().getString(R.string.strHinweis), getResources().getString(R.string.strSenderGespeichert), true);
				    }
				    
				}
			    catch(SQLException e)  
				{ 
			        showAlertDialog(SenderAdd.this, getResources().getString(R.string.strDatabaseError), e.toString(), false);  
				}
		    	// These run after both branches and after a caught SQLException. So the refresh
		    	// flag and the Close label are set even when nothing was saved.
		    	cursor.close();
			    database.close();
			    
				//SenderListe aktualisieren
				VarGlobal.setKommeVonAdd(true);
				
				//Set Button to Close
				btnAdd.setText(getResources().getString(R.string.strSchliessen));
	    	}
	        
	    });
	    
	    txtSenderName = findViewById(R.id.txtAddSenderName);
	    txtSenderUrl = findViewById(R.id.txtAddSenderUrl);
	    txtSenderOrt = findViewById(R.id.txtAddSenderOrt);
		txtStatusStream = findViewById(R.id.txtStatusStream);
	    
	    //Verbindung prüfen
        cd = new ConnectionDetector(getApplicationContext());

		spinLand = findViewById(R.id.spinLand);
		spinLand.setAdapter(new SpinnerFlaggAdapter(SenderAdd.this, arrLaender));

		spinSprache = findViewById(R.id.spinSprache);
		spinSprache.setAdapter(new SpinnerSpracheAdapter(SenderAdd.this, arrSprachen));
	    
	    spinGenre = findViewById(R.id.spinGenre);
		spinGenre.setAdapter(new SpinnerGenreAdapter(SenderAdd.this, arrGenres));
	    
	    spinBitrate = findViewById(R.id.spinBitrate);
		spinBitrate.setAdapter(new SpinnerBitrateAdapter(SenderAdd.this, arrBitrates));
	    
		// Letzte Sendernummer aus Db holen und um 1 erhöhen:
		try {
			database.open();
			cursor = database.getLetzteSendernummer();
			cursor.moveToFirst(); 
			// A last number of 10003 gives 10004, while 57 gives 10001. An empty result or a
			// non-number lands in the catch, which also uses 10001.
			LetzteSendernummer = Integer.parseInt(cursor.getString(0));
			
			// User Senderliste wird bei 10.001 beginnen...
			if (LetzteSendernummer<=10000) LetzteSendernummer = 10001;
			else LetzteSendernummer = LetzteSendernummer + 1;
			cursor.close();
			database.close();
		}
		catch (Exception ex) {
			LetzteSendernummer = 10001;
			if (cursor != null) cursor.close();
			database.close();
		}
		
		
	}

	public void Play(View v) {
	    // Play serves both btnPlay and btnPause and tells them apart by view id.
	    if (v.getId() == R.id.btnPlay) {
	        String strURL = txtSenderUrl.getText().toString();
	        
		    // Same URL checks as the save path, without moving focus.
		    if (strURL.length() < 10) {
		    	showAlertDialog(SenderAdd.this, getResources().getString(R.string.strError), getResources().getString(R.string.strStreamUrlInkorrekt), false);
		        return;
		    }
		                
		    if (!strURL.contains("http://")) {
		    	showAlertDialog(SenderAdd.this, getResources().getString(R.string.strError), getResources().getString(R.string.strHttpFehlt), false);
		        return;
		    }
		    
		    //Internet Verbindung prüfen
	        boolean isInternetPresent = cd.isConnectingToInternet();
	        if (isInternetPresent) {
				btnPlay.setVisibility(View.GONE);
				btnPause.setVisibility(View.VISIBLE);

	        	// BASS_StreamCreateURL blocks while connecting, so it runs on its own thread. The
	        	// buttons are switched first, so the user can cancel with Pause while it connects.
	        	new Thread(new OpenURL(strURL)).start();
	        }
	        else {
	        	txtStatusStream.setText(getString(R.string.strTnoInternetConnection));
	        }
	    }

		if (v.getId() == R.id.btnPause) {
			btnPause.setVisibility(View.GONE);
			btnPlay.setVisibility(View.VISIBLE);
			txtStatusStream.setText(getResources().getString(R.string.strStopped));
			// A connection still opening is dropped when it opens, as a superseded request.
			synchronized (lock) {
				req++;
			}
			// Stops whatever stream is current; chan is 0 if none opened.
			BASS.BASS_ChannelStop(chan);
		}

	}
	
	public boolean onOptionsItemSelected(@NotNull MenuItem item) {  
    // Handle action bar item clicks here. The action bar will  
    // automatically handle clicks on the Home/Up button, so long  
    // as you specify a parent activity in AndroidManifest.xml.  
    
		if (item.getItemId()==android.R.id.home) {  
			onBackPressed();	                
			return true;  
		}
		return super.onOptionsItemSelected(item);  
	}

	 /**
	  * A true status shows the success icon and false shows the fail icon; the OK button only
	  * dismisses the dialog.
	  */
	 public void showAlertDialog(Context context, String title, String message, Boolean status) {
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
 
        // Setting Dialog Title
        alertDialog.setTitle(title);
 
        // Setting Dialog Message
        alertDialog.setMessage(message);
  
        // Setting alert dialog icon
        alertDialog.setIcon((status) ? R.drawable.success_32 : R.drawable.fail_36);
    
        // Setting OK Button
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", (dialog, id) -> {
            //.. do nothing
        });
   
        // Showing Alert Message
        alertDialog.show();
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// No menu is inflated, so the action bar shows only the Up arrow.
		return true;
	}
	
	// STREAMING
	
	@Override
	public void onDestroy() {
		// A connection still opening is dropped when it opens.
		synchronized (lock) {
			req++;
		}
		BASS.BASS_ChannelStop(chan);
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
	    super.onResume();

	}

	
	// ############# Stream öffnen ##############
    public class OpenURL implements Runnable {
        String url;
        public OpenURL(String url) {
            this.url = url;
        }
        /**
         * Takes a fresh request number under lock, frees the previous stream and opens the URL.
         * The result is kept only if no newer open or stop happened in the meantime.
         */
        @Override public void run() {

            int r;
            synchronized (lock) { // make sure only 1 thread at a time can do the following
				r = ++req; // increment the request counter for this request
            }       
			// Frees the stream chan held, so it stops while the new one connects.
			BASS.BASS_StreamFree(chan); // close old stream
			runOnUiThread(() -> txtStatusStream.setText(getResources().getString(R.string.strConnecting)));
			// BLOCK streams the data in small pieces without keeping the whole file, STATUS sends
			// the HTTP/ICY headers to StatusProc, and AUTOFREE frees the stream when it ends. r
			// goes in as the user value, so StatusProc can match it against req.
			int c = BASS.BASS_StreamCreateURL(url, 0, BASS.BASS_STREAM_BLOCK | BASS.BASS_STREAM_STATUS | BASS.BASS_STREAM_AUTOFREE, StatusProc, r);
			// BASS keeps its error code per thread and each call sets it, so it is read here, right
			// after the call that failed, not on the UI thread.
			int error = BASS.BASS_ErrorGetCode();
			synchronized (lock) {
                // For example, Play takes r = 1 and Pause raises req to 2 before the connect
                // returns, so the new stream is freed and never becomes chan.
                if (r != req) { // there is a newer request, discard this stream
                    if (c != 0) BASS.BASS_StreamFree(c);
                    return;
                }
                chan = c; // this is now the current stream
            }

			// Only a failed open reaches here with chan 0. The UI goes back to Play and shows the
			// error.
			if (chan == 0) {
				// we failed to open the stream
				runOnUiThread(() -> {
                    String[] ERRORCODE = getResources().getStringArray(R.array.arrBassErrors);

					btnPause.setVisibility(View.GONE);
					btnPlay.setVisibility(View.VISIBLE);
					String errCode;
					// The BASS code picks an entry of arrBassErrors by index. A negative code,
					// such as -1 for an unknown error, gets "ERROR_UNKNOWN" instead.
					if (error >= 0) {
						errCode=ERRORCODE[error];
						Log.e("ERROR BASS", ERRORCODE[error]);
					}
					else errCode = "ERROR_UNKNOWN";


                    txtStatusStream.setText(getResources().getString(R.string.strNotPlaying) + "\n" + errCode);
				});
				BASS.BASS_ChannelStop(chan);
            }
            else {
				Log.e("ERROR BASS", "AllesGut");
				// Starts the buffer-polling timer on the UI handler.
				handler.postDelayed(timer, 50);
			}

        }
    }

	/**
	 * Called on the BASS download thread. The user value is the request number from OpenURL, and
	 * it is compared with req.
	 */
	BASS.DOWNLOADPROC StatusProc = new BASS.DOWNLOADPROC() {
        public void DOWNLOADPROC(ByteBuffer buffer, int length, Object user) {
            if ((int) user != req) return; // make sure only the current request is being handled

            // A non-null buffer with length 0 carries the response headers. They are copied to a
            // heap buffer, decoded as ISO-8859-1 and cut at the first NUL, so only the first
            // header line is shown. Any decoding failure skips the update.
            if (buffer != null && length == 0) { // got HTTP/ICY tags, and this is still the current request
                String s;
                try {
                	ByteBuffer newbuf = ByteBuffer.allocate(buffer.limit());
                	newbuf.put(buffer);
                	newbuf.position(0);
                	s = StandardCharsets.ISO_8859_1.newDecoder().decode(newbuf).toString().split("\0")[0];
                }
                catch (Exception e) {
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
     * Carries one value into a Runnable; subclasses override run and read param.
     */
    static class RunnableParam implements Runnable
    {
        Object param;
        RunnableParam(Object p) { param=p; }

        @Override
        public void run() {}
    }

    /**
     * The posted runnable is empty, so meta and Ogg changes leave the screen unchanged.
     */
    BASS.SYNCPROC MetaSync = new BASS.SYNCPROC() { // Metadaten-Sync
        public void SYNCPROC(int handle, int channel, int data, Object user) {
            runOnUiThread(() -> {

            });
        }
    };

    /**
     * Fires when the stream ends and resets the buttons and the status text to the stopped state.
     */
    BASS.SYNCPROC EndSync = new BASS.SYNCPROC() { // Stream-Ende
        public void SYNCPROC(int handle, int channel, int data, Object user) {
            runOnUiThread(() -> {
				btnPause.setVisibility(View.GONE);
				btnPlay.setVisibility(View.VISIBLE);
                txtStatusStream.setText(getResources().getString(R.string.strNotPlaying));
            });
        }
    };

}
