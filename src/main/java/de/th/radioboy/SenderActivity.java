/*
 * Shows the stations stored in the local database under three tabs: all stations, favourites and
 * private ones. The user can pick, search, add, edit, delete or download-update stations. Every
 * list load reads a cursor into the shared 13-column array myArray; the adapter displays it, and
 * the click handlers read it back by list position. A picked row is copied into the
 * application-wide Global object before the screen closes. A download fetches a text list with
 * Volley and compares its version header with the one kept in Global; on a change,
 * ProgressTextToDBAsyncTask imports the rows and then starts ProgressDBtoListAsyncTask to reload
 * the list. The menu item fields are assigned only in onCreateOptionsMenu, and most handlers show
 * or hide them to match the current tab and selection state.
 */
package de.th.radioboy;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.toolbox.StringRequest;

public class SenderActivity extends AppCompatActivity {

    /**
     * Application object shared with other screens; it carries the tab position, the chosen
     * station, the list version and the flags read in onResume.
     */
    Global VarGlobal;

    DBAdapter database;
    Cursor cursor;
    String[] arrSprachen;
    String[] arrLaender;
    String[] arrGenres;
    /**
     * One row per station in list order, with 13 string columns from SenderNummer to
     * SenderAbsenkung; list positions index straight into it, so it is rebuilt together with the
     * adapter each time.
     */
    String[][] myArray;

    MenuItem itemSuche;
    MenuItem itemEdit;
    MenuItem itemAdd;
    MenuItem itemDelete;

    MenuItem itemUpgrade;

    ToggleButton tgAlle;
    ToggleButton tgFavoriten;
    ToggleButton tgMeine;

    ListView lv1;
    /**
     * True between a long press and the next tap, back press or delete; while set, a tap only
     * clears the selection and does not choose the station.
     */
    Boolean lstSelected;
    /**
     * False while a list is being rebuilt, so scroll callbacks caused by the new adapter do not
     * overwrite the saved scroll position; it is set back to true once the list is in place.
     */
    boolean isAktuallisierung;

    Context alertcontext;

    /**
     * True while the list shows search results, so back reloads the tab's full list instead of
     * closing the screen.
     */
    boolean isSuche;
    /**
     * Set while the search dialog fills its fields from saved values, so those initial changes do
     * not switch the checked radio button.
     */
    boolean isErstemal;

    SharedPreferences prefs;
    SharedPreferences.Editor editor;

    ProgressDialog pdDownload;
    Vibrator vibrator;

    Boolean isInternetPresent = false;
    ConnectionDetector cd;
    final Context context = this;

    /**
     * Field separator inside each line of the downloaded list, used for the header line and for
     * every station row.
     */
    final String Delemiter = "²";
    final String strDownloadUrl = "https://www.senderliste.example/listupdate.txt";
    public RequestQueue queue;
    /**
     * Lines of the last downloaded list: TextToDB fills it and the import task reads it, with
     * index 0 as the header and the rest as station rows.
     */
    String[] arrZeilen;

    /**
     * Restores the checked toggle for the saved tab before any listener is attached, so that step
     * triggers no refresh. It then wires the tab, list and scroll listeners. Finally it either
     * shows the stored list or, when the database holds 10 rows or fewer, tries a download after a
     * short delay.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sender);

        // Only tablets follow the sensor orientation; other devices keep the orientation set
        // elsewhere.
        boolean xlarge = Tools.checkIsTablet(SenderActivity.this);

        if(xlarge) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }

        alertcontext = this;
        prefs = getPreferences(MODE_PRIVATE);
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        pdDownload = new ProgressDialog(this);

        cd = new ConnectionDetector(getApplicationContext());

        VarGlobal = (Global) getApplicationContext();
        database = new DBAdapter(this);
        lstSelected = false;
        isSuche = false;

        // The genre, country and language choices for the search dialog come from '#'-separated
        // strings held in Global.
        arrGenres = VarGlobal.getStrGenres().split("#");
        arrLaender = VarGlobal.getStrLaender().split("#");
        arrSprachen = VarGlobal.getStrSprachen().split("#");

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        tgAlle = (ToggleButton) findViewById(R.id.tgAlle);
        tgFavoriten = (ToggleButton) findViewById(R.id.tgFavoriten);
        tgMeine = (ToggleButton) findViewById(R.id.tgMeine);

        if (VarGlobal.getTabPosition() == 0) {
            tgAlle.setChecked(true);
            tgFavoriten.setChecked(false);
            tgMeine.setChecked(false);
        }

        if (VarGlobal.getTabPosition() == 1) {
            tgAlle.setChecked(false);
            tgFavoriten.setChecked(true);
            tgMeine.setChecked(false);
        }

        if (VarGlobal.getTabPosition() == 2) {
            tgAlle.setChecked(false);
            tgFavoriten.setChecked(false);
            tgMeine.setChecked(true);
        }

        // Each tab toggle follows the same pattern. When checked, it turns bold and disabled so a
        // second tap cannot uncheck it, and it unchecks the other two. Their listeners then see
        // isChecked false and do nothing. Only the all-stations tab shows update, search and add.
        tgAlle.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                itemUpgrade.setVisible(true);
                itemSuche.setVisible(true);
                itemAdd.setVisible(true);
                itemDelete.setVisible(false);
                itemEdit.setVisible(false);

                tgAlle.setTypeface(null, Typeface.BOLD);
                tgAlle.setEnabled(false);
                tgFavoriten.setEnabled(true);
                tgFavoriten.setChecked(false);
                tgFavoriten.setTypeface(null, Typeface.NORMAL);
                tgMeine.setEnabled(true);
                tgMeine.setChecked(false);
                tgMeine.setTypeface(null, Typeface.NORMAL);

                // The tab position is saved before refreshing because listeAktualisieren chooses
                // its query from it.
                VarGlobal.setTabPosition(0);
                isAktuallisierung = false;
                listeAktualisieren();
            }
        });

        // Favourites tab: loads the list through DBtoListSucheInAllen with value "1" on the
        // Favoriten field and hides every menu action.
        tgFavoriten.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {

                itemUpgrade.setVisible(false);
                itemSuche.setVisible(false);
                itemAdd.setVisible(false);
                itemDelete.setVisible(false);
                itemEdit.setVisible(false);

                tgFavoriten.setTypeface(null, Typeface.BOLD);
                tgFavoriten.setEnabled(false);
                tgAlle.setEnabled(true);
                tgAlle.setChecked(false);
                tgAlle.setTypeface(null, Typeface.NORMAL);
                tgMeine.setEnabled(true);
                tgMeine.setChecked(false);
                tgMeine.setTypeface(null, Typeface.NORMAL);

                VarGlobal.setTabPosition(1);
                isAktuallisierung = false;
                listeAktualisieren();
            }
        });

        // Private tab: loads the list through DBtoListSucheInAllen with value "1" on the Private
        // field and hides every menu action.
        tgMeine.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {

                itemUpgrade.setVisible(false);
                itemSuche.setVisible(false);
                itemAdd.setVisible(false);
                itemDelete.setVisible(false);
                itemEdit.setVisible(false);

                tgMeine.setTypeface(null, Typeface.BOLD);
                tgMeine.setEnabled(false);
                tgFavoriten.setEnabled(true);
                tgFavoriten.setChecked(false);
                tgFavoriten.setTypeface(null, Typeface.NORMAL);
                tgAlle.setEnabled(true);
                tgAlle.setChecked(false);
                tgAlle.setTypeface(null, Typeface.NORMAL);

                VarGlobal.setTabPosition(2);
                isAktuallisierung = false;
                listeAktualisieren();
            }
        });

        lv1 = (ListView) findViewById(R.id.ListView1);

        lv1.setOnItemClickListener((parent, view, position, id) -> {

            // Ending a selection only restores the menu for the current tab; the tapped station is
            // not chosen.
            if(lstSelected) {
                lstSelected = false;

                if (VarGlobal.getTabPosition() == 0) {
                    itemDelete.setVisible(false);
                    itemEdit.setVisible(false);
                    itemAdd.setVisible(true);
                    itemSuche.setVisible(true);
                    itemUpgrade.setVisible(true);
                }
                else
                {
                    itemDelete.setVisible(false);
                    itemEdit.setVisible(false);
                    itemAdd.setVisible(false);
                    itemSuche.setVisible(false);
                    itemUpgrade.setVisible(false);
                }
            }
            else
            {
                // Copies all 13 columns of the tapped row into Global. The number and Absenkung
                // are converted to int, so a non-numeric value throws here. For the private and
                // favourite flags only the string "1" counts as true.
                VarGlobal.setSenderNummer(Integer.parseInt(myArray[position][0]));
                VarGlobal.setSenderName(myArray[position][1]);
                VarGlobal.setSenderUrl(myArray[position][2]);
                VarGlobal.setSenderGenre(myArray[position][3]);
                VarGlobal.setSenderLand(myArray[position][4]);
                VarGlobal.setSenderOrt(myArray[position][5]);
                VarGlobal.setSenderSprache(myArray[position][6]);
                VarGlobal.setSenderBitrate(myArray[position][7]);
                VarGlobal.setSenderLink(myArray[position][8]);
                VarGlobal.setSenderBild(myArray[position][9]);

                VarGlobal.setSenderIsPrivat(myArray[position][10].equals("1"));
                VarGlobal.setSenderIsFavorit(myArray[position][11].equals("1"));
                VarGlobal.setSenderAbsenkung(Integer.parseInt(myArray[position][12]));

                // With isSuche cleared and no selection active, onBackPressed falls through to the
                // default back handling, so picking a station closes this screen.
                isSuche = false;
                VarGlobal.setKommeVonSuche(true);

                onBackPressed();
            }
        });

        // A long press selects a station for delete or edit: its number is stored in Global as
        // DsID, which the delete action passes to the database.
        lv1.setOnItemLongClickListener((parent, view, position, id) -> {

            VarGlobal.setDsID(Integer.parseInt(myArray[position][0]));

            itemUpgrade.setVisible(false);
            itemSuche.setVisible(false);
            itemAdd.setVisible(false);
            itemDelete.setVisible(true);
            itemEdit.setVisible(true);

            view.setSelected(true);
            lstSelected = true;

            // Returning true consumes the press, so no ordinary click follows and the station is
            // not picked.
            vibrator.vibrate(100);

            return true;
        });

        lv1.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount){

                // Remembers the first visible row, on the all-stations tab only and only while no
                // rebuild is running, so listeAktualisieren can scroll back to it.
                if(isAktuallisierung) {
                    if(VarGlobal.getTabPosition() == 0) {
                        VarGlobal.setFirstVisibleItem(firstVisibleItem);
                    }
                }

                // Scrolling on the all-stations tab with a selection active restores the normal
                // menu but leaves lstSelected set, so the next tap still only clears the
                // selection.
                if(VarGlobal.getTabPosition() == 0) {
                    if (lstSelected) {
                        if (VarGlobal.getTabPosition() == 0) {
                            itemDelete.setVisible(false);
                            itemEdit.setVisible(false);
                            itemAdd.setVisible(true);
                            itemSuche.setVisible(true);
                            itemUpgrade.setVisible(true);
                        } else {
                            itemDelete.setVisible(false);
                            itemEdit.setVisible(false);
                            itemAdd.setVisible(false);
                            itemSuche.setVisible(false);
                            itemUpgrade.setVisible(false);
                        }
                    }
                }
            }
        });

        // The Volley helper is initialised here, before DownloadListe asks it for the request
        // queue.
        MyVolley.init(this.getApplicationContext());

        database.open();
        // More than 10 stored rows counts as an existing list. For example, 11 rows show the list
        // at once, while 10 rows take the download path.
        if(database.DBcount() > 10)
        {
            database.close();
            listeAktualisieren();
        }
        else
        {
            database.close();

            // The connectivity check and the menu changes run 600 ms later on the main thread,
            // because the menu item fields are only set once onCreateOptionsMenu has run. Without
            // a connection, only the update action stays visible and an alert explains why.
            new Handler().postDelayed(() -> {

                isInternetPresent = cd.isConnectingToInternet();

                if(isInternetPresent) {
                    DownloadListe();
                }
                else
                {
                    itemUpgrade.setVisible(true);
                    itemSuche.setVisible(false);
                    itemAdd.setVisible(false);
                    itemDelete.setVisible(false);
                    itemEdit.setVisible(false);

                    showAlertDialog(SenderActivity.this,
                            getString(R.string.strTnoInternetConnection),
                            getString(R.string.strMnoInternetConnection), false);
                }

            }, 600);
        }
    }

    /**
     * Keeps references to the five actions so the other handlers can show and hide them. The
     * starting set matches the all-stations tab; the favourites and private tabs hide update,
     * search and add.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_sender, menu);

        itemUpgrade = menu.findItem(R.id.action_update);
        itemSuche = menu.findItem(R.id.action_suche);
        itemEdit = menu.findItem(R.id.action_edit);
        itemAdd = menu.findItem(R.id.action_add);
        itemDelete = menu.findItem(R.id.action_delete);

        itemUpgrade.setVisible(true);
        itemSuche.setVisible(true);
        itemAdd.setVisible(true);
        itemDelete.setVisible(false);
        itemEdit.setVisible(false);

        if(VarGlobal.getTabPosition() == 1 || VarGlobal.getTabPosition() == 2) {
            itemUpgrade.setVisible(false);
            itemSuche.setVisible(false);
            itemAdd.setVisible(false);
        }

        return true;
    }

    /**
     * Home acts like back. The other actions open screens, dialogs or the download and then reset
     * the menu to the all-stations set, unless they are refused.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:
                onBackPressed();
                return true;

            case R.id.action_add:
                // Adding opens SenderAdd only while the list has at least one row; otherwise the
                // action does nothing.
                if(lv1.getCount() >= 1) {
                    Intent intent = new Intent(getApplicationContext(), SenderAdd.class);
                    startActivity(intent);
                    itemUpgrade.setVisible(true);
                    itemSuche.setVisible(true);
                    itemAdd.setVisible(true);
                    itemDelete.setVisible(false);
                    itemEdit.setVisible(false);
                }
                return true;

            case R.id.action_delete:

                Boolean success = false;

                // Stations numbered below 10001 cannot be deleted. For example, DsID 10000 only
                // shows a notice, while 10001 opens the confirmation dialog.
                if(VarGlobal.getDsID() < 10001) {
                    showAlertDialog(SenderActivity.this,
                            getResources().getString(R.string.strAchtung),
                            getResources().getString(R.string.strSenderKannNichtGeloescht), success);
                } else {
                    showAlertDelete(getString(R.string.strAchtung), getResources().getString(R.string.strWirklichLoeschen));
                }
                return true;

            case R.id.action_edit:
                // The same 10001 limit applies to editing; allowed stations open SenderEdit.
                if(VarGlobal.getDsID() < 10001) {
                    showAlertDialog(SenderActivity.this,
                            getResources().getString(R.string.strAchtung),
                            getResources().getString(R.string.strSenderKannNichtBearbeitet), false);
                } else {
                    Intent intent = new Intent(getApplicationContext(), SenderEdit.class);
                    startActivity(intent);
                    itemUpgrade.setVisible(true);
                    itemSuche.setVisible(true);
                    itemAdd.setVisible(true);
                    itemDelete.setVisible(false);
                    itemEdit.setVisible(false);
                }
                return true;

            case R.id.action_suche:
                ShowDialogSuche();

                itemUpgrade.setVisible(true);
                itemSuche.setVisible(true);
                itemAdd.setVisible(true);
                itemDelete.setVisible(false);
                itemEdit.setVisible(false);

                return true;

            case R.id.action_update:
                itemUpgrade.setVisible(true);
                itemSuche.setVisible(true);
                itemAdd.setVisible(true);
                itemDelete.setVisible(false);
                itemEdit.setVisible(false);

                // The update action checks connectivity first; without a connection it shows an
                // alert instead of downloading, and only update stays visible.
                isInternetPresent = cd.isConnectingToInternet();

                if(isInternetPresent) {
                    DownloadListe();
                }
                else
                {
                    itemUpgrade.setVisible(true);
                    itemSuche.setVisible(false);
                    itemAdd.setVisible(false);
                    itemDelete.setVisible(false);
                    itemEdit.setVisible(false);

                    showAlertDialog(SenderActivity.this,
                            getString(R.string.strTnoInternetConnection),
                            getString(R.string.strMnoInternetConnection), false);
                }

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Reloads the list for the current tab. Tab 0 reads every station; tabs 1 and 2 search for
     * value "1" in the Favoriten or Private field. On tab 0 it then scrolls back to the row saved
     * by the scroll listener.
     */
    public void listeAktualisieren() {

        // Stops the scroll listener from saving positions while the adapter is replaced.
        isAktuallisierung = false;
        if(VarGlobal.getTabPosition()==0) {
            DBtoList();
        } else if (VarGlobal.getTabPosition()==1) {
            DBtoListSucheInAllen("1", "Favoriten");
        } else {
            DBtoListSucheInAllen("1", "Private");
        }

        isAktuallisierung = true;
        // Any exception from restoring the scroll position is only logged.
        try {
            if(VarGlobal.getTabPosition()==0) {
                lv1.setSelection(VarGlobal.getFirstVisibleItem());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a non-cancelable wait dialog and queues a GET request for the list file. The result
     * arrives in DownloadSuccessListener or DownloadErrorListener, and both close the dialog.
     */
    public void DownloadListe() {

        pdDownload.setTitle(getResources().getString(R.string.strBitteWarten));
        pdDownload.setMessage(getResources().getString(R.string.strDatenEinlesen));
        pdDownload.setCancelable(false);
        pdDownload.setCanceledOnTouchOutside(false);
        pdDownload.show();

        queue = MyVolley.getRequestQueue();
        StringRequest myReq = new StringRequest(
                Request.Method.GET, strDownloadUrl, DownloadSuccessListener(), DownloadErrorListener());

        queue.add(myReq);
    }

    /**
     * A body of 20 characters or fewer counts as no list: nothing is imported and the update
     * action is shown while search and add are hidden. Longer bodies go to TextToDB.
     */
    private Response.Listener<String> DownloadSuccessListener() {
        return response -> {

            if(pdDownload != null) {
                pdDownload.dismiss();
            }

            if(response.length() > 20) {
                TextToDB(response);
            } else {

                itemUpgrade.setVisible(true);
                itemSuche.setVisible(false);
                itemAdd.setVisible(false);
            }
        };
    }

    /**
     * Maps the Volley error type to a message. Server and authentication failures share one
     * message, and any other type gets the unknown-error text. In every case the update action is
     * shown and search and add are hidden.
     */
    private Response.ErrorListener DownloadErrorListener() {
        return error -> {

            itemUpgrade.setVisible(true);
            itemSuche.setVisible(false);
            itemAdd.setVisible(false);

            Boolean success = false;

            if(pdDownload != null) {
                pdDownload.dismiss();
            }

            if (error instanceof TimeoutError) {
                showAlertDialog(SenderActivity.this,
                        getResources().getString(R.string.strNetzwerkError),
                        getResources().getString(R.string.strTimeoutError), success);
            } else if (error instanceof NetworkError) {
                showAlertDialog(SenderActivity.this,
                        getResources().getString(R.string.strNetzwerkError),
                        getResources().getString(R.string.strNetworkError), success);
            } else if (error instanceof ServerError || error instanceof AuthFailureError) {
                showAlertDialog(SenderActivity.this,
                        getResources().getString(R.string.strNetzwerkError),
                        getResources().getString(R.string.strServerError), success);
            } else if (error instanceof ParseError) {
                showAlertDialog(SenderActivity.this,
                        getResources().getString(R.string.strNetzwerkError),
                        getResources().getString(R.string.strParseError), success);
            } else {
                showAlertDialog(SenderActivity.this,
                        getResources().getString(R.string.strNetzwerkError),
                        getString(R.string.strUnbekanntError), success);
            }
        };
    }

    /**
     * Splits the download into lines, accepting both CRLF and LF endings. The header's first field
     * is the list version and its second the date. An equal version only shows a notice; any other
     * version is stored in Global and the import starts. For example, with stored version "12" a
     * header starting "12" stops here, while "13" starts the import.
     */
    public void TextToDB(String strDatensaetze) {

        arrZeilen = strDatensaetze.split("\\r?\\n");
        String strKopfdaten = arrZeilen[0];
        String[] arrKopfdaten;
        arrKopfdaten = strKopfdaten.split(Delemiter);

        if(VarGlobal.getSenderListeVersion().equals(arrKopfdaten[0])) {
            showAlertDialog(SenderActivity.this, getResources().getString(R.string.strHinweis), getResources().getString(R.string.strKeineNeueListe), true);
        } else {

            // The version is stored before the import runs, so a later download with the same
            // header reports no new list even if this import stopped early.
            VarGlobal.setSenderListeVersion(arrKopfdaten[0]);
            VarGlobal.setSenderListeDatum(arrKopfdaten[1]);

            new ProgressTextToDBAsyncTask().execute();
        }
    }

    /**
     * Imports arrZeilen into the database in the background behind a horizontal progress dialog,
     * then starts ProgressDBtoListAsyncTask to reload the list from the database.
     */
    public class ProgressTextToDBAsyncTask extends AsyncTask<String, Integer, String> {

        ProgressDialog dialog;
        int Count = arrZeilen.length-1;
        /**
         * Becomes true when the database already holds more than 10 rows; each row is then matched
         * by station number instead of simply being inserted.
         */
        boolean isVorhanden = false;

        @Override
        protected void onPreExecute() {

            // Closes the download wait dialog in case it is still showing.
            if (pdDownload != null) {
                pdDownload.dismiss();
            }

            dialog = new ProgressDialog(SenderActivity.this);
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setTitle(getResources().getString(R.string.strDatabaseEinlesen));
            dialog.setMessage(getResources().getString(R.string.strBitteWarten));
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        /**
         * Decides between update mode and a plain insert run using the same more-than-10 threshold
         * as onCreate, then walks every station line. The dialog titles are set through
         * runOnUiThread because this method runs off the main thread.
         */
        @Override
        protected String doInBackground(String... params) {

            String[] arrmyArray;

            database.open();
            if(database.DBcount() > 10) {
                isVorhanden = true;

                runOnUiThread(() -> dialog.setTitle(getResources().getString(R.string.strUpdateDatabaseStarted)));
            }
            else
            {
                runOnUiThread(() -> dialog.setTitle(getResources().getString(R.string.strDatabaseAdd)));
            }

            dialog.setMax(Count);

            for(int i = 0; i < Count; i++)
            {
                // One progress step per line, including lines that fail later, so the bar reaches
                // Count.
                publishProgress(1);

                String strDaten = arrZeilen[i+1];
                arrmyArray = strDaten.split(Delemiter);

                try {
                    // New stations get false for both flags and 50 for the last value.
                    if (!isVorhanden) {

                        database.insertSender(Integer.parseInt(
                                        arrmyArray[0]),
                                arrmyArray[1],
                                arrmyArray[2],
                                arrmyArray[3],
                                arrmyArray[4],
                                arrmyArray[5],
                                arrmyArray[6],
                                arrmyArray[7],
                                arrmyArray[8],
                                arrmyArray[9],
                                false,
                                false,
                                50);
                    } else {
                        try {
                            // In update mode, a station number already present is updated through
                            // updateOhneFavAbs, which takes no favourite or Absenkung arguments.
                            // An unknown number is inserted like a new station.
                            cursor = database.getSucheSenderNummer(Integer.parseInt(arrmyArray[0]));

                            if (cursor.getCount() > 0) {
                                database.updateOhneFavAbs(Integer.parseInt(
                                                arrmyArray[0]),
                                        arrmyArray[1],
                                        arrmyArray[2],
                                        arrmyArray[3],
                                        arrmyArray[4],
                                        arrmyArray[5],
                                        arrmyArray[6],
                                        arrmyArray[7],
                                        arrmyArray[8],
                                        arrmyArray[9],
                                        false);
                            } else {
                                database.insertSender(Integer.parseInt(
                                                arrmyArray[0]),
                                        arrmyArray[1],
                                        arrmyArray[2],
                                        arrmyArray[3],
                                        arrmyArray[4],
                                        arrmyArray[5],
                                        arrmyArray[6],
                                        arrmyArray[7],
                                        arrmyArray[8],
                                        arrmyArray[9],
                                        false,
                                        false,
                                        50);
                            }

                            cursor.close();
                        } catch (Exception e) {
                            cursor.close();
                        }
                    }

                    // The 1 ms pause per row sets a floor on import time: 5,000 rows take at least
                    // 5 seconds. A row with a non-numeric number or too few fields is left out.
                    Thread.sleep(1);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }

            // The database is closed only after the whole loop, so every line is written through
            // one open connection.
            database.close();

            dialog.dismiss();
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress){
            dialog.incrementProgressBy(progress[0]);
        }

        @Override
        protected void onPostExecute(String result) {

            if (dialog != null) {
                dialog.dismiss();
            }

            // Once the import ends, the list is rebuilt from the database with its own progress
            // dialog.
            new ProgressDBtoListAsyncTask().execute();        }
    }

    /**
     * Runs the search for strSuche in field strFeld and puts the result into myArray and the list
     * adapter. On a database error it shows a toast and still sets an adapter from whatever
     * myArray then holds.
     */
    public void DBtoListSucheInAllen(String strSuche, String strFeld) {

        try {
            database.open();

            //columns: SenderNummer; SenderName; SenderURL; SenderGenre; SenderLand; SenderOrt; SenderSprache; SenderBitrate; SenderLink; SenderBild; SenderPrivat; SenderFavorit; SenderAbsenkung;

            cursor = database.getSucheInAllSendern(strSuche, strFeld);

            myArray = new String[cursor.getCount()][13]; // hier ist die Reihenfolge wichtig  -> {Anzahl Datensätze] [Anzahl Felder]

            // Cursor column 0 is skipped, and columns 1 to 13 map to array indexes 0 to 12 in the
            // order listed above; a row the cursor cannot move to stays all null.
            for(int i=0; i<cursor.getCount(); i++)
            {
                if(cursor.moveToPosition(i))
                {
                    myArray[i][0] = cursor.getString(1); //SenderNummer
                    myArray[i][1] = cursor.getString(2); //SenderName
                    myArray[i][2] = cursor.getString(3); //SenderURL
                    myArray[i][3] = cursor.getString(4); //SenderGenre

                    myArray[i][4] = cursor.getString(5); //SenderLand
                    myArray[i][5] = cursor.getString(6); //SenderOrt
                    myArray[i][6] = cursor.getString(7); //SenderSprache
                    myArray[i][7] = cursor.getString(8); //SenderBitrate

                    myArray[i][8] = cursor.getString(9); //SenderLink
                    myArray[i][9] = cursor.getString(10); //SenderBild
                    myArray[i][10] = cursor.getString(11); //SenderPrivat
                    myArray[i][11] = cursor.getString(12); //SenderFavorit

                    myArray[i][12] = cursor.getString(13); //SenderAbsenkung
                }
            }

            cursor.close();
            database.close();

        } catch(Exception e) {
            e.printStackTrace();

            database.close();

            Toast fehlermeldung = Toast.makeText(context, getResources().getString(R.string.strDBFehler) + " " + e, Toast.LENGTH_LONG);
            fehlermeldung.show();
        }

        lv1.setAdapter(new MobileArrayAdapter(this, myArray));
    }

    /**
     * Loads every station on the main thread into myArray and the adapter. An error shows an alert
     * with the exception text, and the adapter is still set from whatever myArray then holds.
     */
    public void DBtoList() {

        try {
            database.open();

            //columns: SenderNummer; SenderName; SenderURL; SenderGenre; SenderLand; SenderOrt; SenderSprache; SenderBitrate; SenderLink; SenderBild; SenderPrivat; SenderFavorit; SenderAbsenkung;

            cursor = database.getAllSender();
            myArray = new String[cursor.getCount()][13]; // hier ist die Reihenfolge wichtig  -> {Anzahl Datensätze] [Anzahl Felder]

            for(int i=0; i<cursor.getCount(); i++)
            {
                if(cursor.moveToPosition(i))
                {
                    myArray[i][0] = cursor.getString(1); //SenderNummer
                    myArray[i][1] = cursor.getString(2); //SenderName
                    myArray[i][2] = cursor.getString(3); //SenderURL
                    myArray[i][3] = cursor.getString(4); //SenderGenre

                    myArray[i][4] = cursor.getString(5); //SenderLand
                    myArray[i][5] = cursor.getString(6); //SenderOrt
                    myArray[i][6] = cursor.getString(7); //SenderSprache
                    myArray[i][7] = cursor.getString(8); //SenderBitrate

                    myArray[i][8] = cursor.getString(9); //SenderLink
                    myArray[i][9] = cursor.getString(10); //SenderBild
                    myArray[i][10] = cursor.getString(11); //SenderPrivat
                    myArray[i][11] = cursor.getString(12); //SenderFavorit

                    myArray[i][12] = cursor.getString(13); //SenderAbsenkung
                }
            }

            cursor.close();
            database.close();

        } catch(Exception e) {

            e.printStackTrace();

            database.close();

            showAlertDialog(SenderActivity.this,
                    getResources().getString(R.string.strError),
                    getResources().getString(R.string.strDatabaseError)+ " " + e, false);
        }

        lv1.setAdapter(new MobileArrayAdapter(this, myArray));

        // An empty list on the all-stations tab leaves only the update action, so the user can
        // fetch a list.
        if(VarGlobal.getTabPosition() == 0) {

            if (lv1.getCount() <= 0) {
                itemUpgrade.setVisible(true);
                itemSuche.setVisible(false);
                itemAdd.setVisible(false);
                itemDelete.setVisible(false);
                itemEdit.setVisible(false);
            }
        }
    }

    /**
     * Background version of DBtoList with a progress bar. It reads every station into myArray off
     * the main thread and sets the adapter in onPostExecute, which runs on the main thread.
     */
    public class ProgressDBtoListAsyncTask extends AsyncTask<String, Integer, String> {

        int AnzahlSender = 0;
        ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(SenderActivity.this);
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setTitle(SenderActivity.this.getResources().getString(R.string.strDatabaseEinlesen));
            dialog.setMessage(SenderActivity.this.getResources().getString(R.string.strBitteWarten));
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override
        protected String doInBackground(String... params) {

            database.open();

            //columns: SenderNummer; SenderName; SenderURL; SenderGenre; SenderLand; SenderOrt; SenderSprache; SenderBitrate; SenderLink; SenderBild; SenderPrivat; SenderFavorit; SenderAbsenkung;

            cursor = database.getAllSender();

            AnzahlSender = cursor.getCount();
            myArray = new String[AnzahlSender][13]; // hier ist die Reihenfolge wichtig  -> {Anzahl Datensätze] [Anzahl Felder]

            int i;

            // The bar's maximum is the row count, and each row read adds one step.
            dialog.setMax(AnzahlSender);

            for(i=0; i<AnzahlSender; i++)
            {
                if(cursor.moveToPosition(i))
                {
                    publishProgress(1);

                    try {
                        myArray[i][0] = cursor.getString(1); //SenderNummer
                        myArray[i][1] = cursor.getString(2); //SenderName
                        myArray[i][2] = cursor.getString(3); //SenderURL
                        myArray[i][3] = cursor.getString(4); //SenderGenre

                        myArray[i][4] = cursor.getString(5); //SenderLand
                        myArray[i][5] = cursor.getString(6); //SenderOrt
                        myArray[i][6] = cursor.getString(7); //SenderSprache
                        myArray[i][7] = cursor.getString(8); //SenderBitrate

                        myArray[i][8] = cursor.getString(9); //SenderLink
                        myArray[i][9] = cursor.getString(10); //SenderBild
                        myArray[i][10] = cursor.getString(11); //SenderPrivat
                        myArray[i][11] = cursor.getString(12); //SenderFavorit

                        myArray[i][12] = cursor.getString(13); //SenderAbsenkung

                        // The 1 ms pause per row sets a minimum duration: for example, 2,000
                        // stations keep the dialog up for at least 2 seconds.
                        Thread.sleep(1);

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            cursor.close();
            database.close();

            dialog.dismiss();
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress){
            dialog.incrementProgressBy(progress[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            if (dialog != null) {
                dialog.dismiss();
            }

            lv1.setAdapter(new MobileArrayAdapter(SenderActivity.this, myArray));
        }
    }

    /**
     * Opens the search dialog with the last used texts, spinner positions and search mode taken
     * from the activity's preferences. The search itself runs in the positive button, based on the
     * checked radio button. Typing, or choosing a spinner entry, checks the matching radio button
     * once the initial fill is over.
     */
    public void ShowDialogSuche()
    {
        final Spinner spinGenre;
        final Spinner spinLand;
        final Spinner spinSprache;
        final EditText txtSender;
        final EditText txtOrt;

        final RadioButton radioSender;
        final RadioButton radioOrt;
        final RadioButton radioGenre;
        final RadioButton radioLand;
        final RadioButton radioSprache;

        int intSuchmode;

        final LayoutInflater layoutInflater = LayoutInflater.from(alertcontext);
        final View promptView = layoutInflater.inflate(R.layout.dialog_sendersuche, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder(alertcontext);

        builder.setView(promptView);
        isErstemal = true;

        radioSender = (RadioButton) promptView.findViewById(R.id.radioSender);
        radioOrt = (RadioButton) promptView.findViewById(R.id.radioOrt);
        radioGenre = (RadioButton) promptView.findViewById(R.id.radioGenre);
        radioLand = (RadioButton) promptView.findViewById(R.id.radioLand);
        radioSprache = (RadioButton) promptView.findViewById(R.id.radioSprache);

        spinLand = (Spinner) promptView.findViewById(R.id.spinLand);
        spinLand.setAdapter(new SpinnerFlaggAdapter(this, arrLaender));
        // Spinner positions are saved as indexes into the arrays read from Global, so a restored
        // index selects whatever entry now sits at that position.
        spinLand.setSelection(prefs.getInt("LASTSENDERLAND", 0));

        spinSprache = (Spinner) promptView.findViewById(R.id.spinSprache);
        spinSprache.setAdapter(new SpinnerSpracheAdapter(this, arrSprachen));
        spinSprache.setSelection(prefs.getInt("LASTSENDERSPRACHE", 0));

        spinGenre = (Spinner) promptView.findViewById(R.id.spinGenre);
        spinGenre.setAdapter(new SpinnerGenreAdapter(this, arrGenres));
        spinGenre.setSelection(prefs.getInt("LASTSENDERGENRE", 0));

        txtSender = (EditText) promptView.findViewById(R.id.txtSender);
        // The texts are set before the text watchers are attached, so restoring them checks no
        // radio button.
        txtSender.setText(prefs.getString("LASTSENDERNAME", ""));

        txtOrt = (EditText) promptView.findViewById(R.id.txtSucheOrt);
        txtOrt.setText(prefs.getString("LASTSENDERORT", ""));

        // Modes 1 to 5 stand for name, place, genre, country and language, as the positive button
        // stores them; 1 is the default.
        intSuchmode = prefs.getInt("SUCHMODE", 1);

        builder.setCancelable(true)
                .setPositiveButton(getString(R.string.strSuchen),
                        (dialog, id) -> {

                            // Each checked mode saves its mode number and input, then searches its
                            // field. The name and place texts are trimmed first; the spinner modes
                            // search with the selected entry's toString.
                            if(radioSender.isChecked())
                            {
                                editor = prefs.edit();
                                editor.putInt("SUCHMODE", 1);
                                editor.putString("LASTSENDERNAME", txtSender.getText().toString().trim());
                                editor.apply();

                                DBtoListSucheInAllen(txtSender.getText().toString().trim(), "SenderName");
                            }

                            if(radioOrt.isChecked())
                            {
                                editor = prefs.edit();
                                editor.putInt("SUCHMODE", 2);
                                editor.putString("LASTSENDERORT", txtOrt.getText().toString().trim());
                                editor.apply();

                                DBtoListSucheInAllen(txtOrt.getText().toString().trim(), "SenderOrt");
                            }

                            if(radioGenre.isChecked())
                            {
                                editor = prefs.edit();
                                editor.putInt("SUCHMODE", 3);
                                editor.putInt("LASTSENDERGENRE", spinGenre.getSelectedItemPosition());
                                editor.apply();

                                DBtoListSucheInAllen(spinGenre.getSelectedItem().toString(), "SenderGenre");
                            }

                            if(radioLand.isChecked())
                            {
                                editor = prefs.edit();
                                editor.putInt("SUCHMODE", 4);
                                editor.putInt("LASTSENDERLAND", spinLand.getSelectedItemPosition());
                                editor.apply();

                                DBtoListSucheInAllen(spinLand.getSelectedItem().toString(), "SenderLand");
                            }

                            if(radioSprache.isChecked())
                            {
                                editor = prefs.edit();
                                editor.putInt("SUCHMODE", 5);
                                editor.putInt("LASTSENDERSPRACHE", spinSprache.getSelectedItemPosition());
                                editor.apply();

                                DBtoListSucheInAllen(spinSprache.getSelectedItem().toString(), "SenderSprache");
                            }

                            // Setting isSuche makes the next back press reload the tab's full
                            // list.
                            dialog.cancel();
                            isSuche = true;
                        });

        builder.setNegativeButton(getString(R.string.strAbbrechen),
                (dialog, id) -> dialog.cancel());

        final AlertDialog alertD = builder.create();
        txtSender.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void afterTextChanged(Editable s) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start,int before, int count){

                if(!isErstemal) {
                    radioSender.setChecked(true);
                }

            }
        });

        txtOrt.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void afterTextChanged(Editable s) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start,int before, int count){

                if(!isErstemal) {
                    radioOrt.setChecked(true);
                }
            }
        });

        spinGenre.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) // Click eines der Items
            {
                // The genre spinner's first selection event ends the initial phase; later events
                // check the genre radio button.
                if(!isErstemal) {
                    radioGenre.setChecked(true);
                }
                else
                {
                    isErstemal = false;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        spinLand.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) // Click eines der Items
            {
                // The country and language spinners end the initial phase only through
                // onNothingSelected; their selection events during that phase change nothing.
                if(!isErstemal) {
                    radioLand.setChecked(true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                isErstemal = false;
            }
        });

        spinSprache.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) // Click eines der Items
            {
                if(!isErstemal) {
                    radioSprache.setChecked(true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                isErstemal = false;
            }
        });

        alertD.show();

        // The saved mode picks the starting radio button; a value outside 1 to 5 leaves none
        // checked, and then the search button searches nothing.
        if(intSuchmode==1) {
            radioSender.setChecked(true);
        }

        if(intSuchmode==2) {
            radioOrt.setChecked(true);
        }

        if(intSuchmode==3) {
            radioGenre.setChecked(true);
        }

        if(intSuchmode==4) {
            radioLand.setChecked(true);
        }

        if(intSuchmode==5) {
            radioSprache.setChecked(true);
        }
    }

    /**
     * Asks for confirmation, then deletes the station numbered DsID and reports success or the
     * SQLException text. Afterwards it resets the menu to the all-stations set, clears the
     * selection and reloads the list.
     */
    public void showAlertDelete(String strTitle, String strMessage)
    {

        final LayoutInflater layoutInflater = LayoutInflater.from(alertcontext);
        final View promptView = layoutInflater.inflate(R.layout.dialog_sender_delete, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder(alertcontext);
        builder.setView(promptView);

        builder.setTitle(strTitle)
                .setMessage(strMessage)
                .setIcon(R.drawable.delete_32)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.strLoeschen),
                        (dialog, id) -> {

                            database.open();

                            try {
                                database.deleteSender(VarGlobal.getDsID());
                                showAlertDialog(SenderActivity.this, getResources().getString(R.string.strHinweis), getResources().getString(R.string.strSenderWurdeGeloescht), true);
                            } catch (SQLException e) {
                                showAlertDialog(SenderActivity.this, getResources().getString(R.string.strDatabaseError), e.toString(), false);
                            }

                            // Closed after both outcomes, so a failed delete does not leave the
                            // database open.
                            database.close();

                            itemUpgrade.setVisible(true);
                            itemSuche.setVisible(true);
                            itemAdd.setVisible(true);
                            itemDelete.setVisible(false);
                            itemEdit.setVisible(false);

                            lstSelected = false;

                            listeAktualisieren();

                        }).setNegativeButton(getString(R.string.strAbbrechen),
                (dialog, id) -> dialog.cancel());

        AlertDialog alertD = builder.create();
        alertD.show();
    }

    /**
     * Shows a non-cancelable message with a single OK button that only closes it; status chooses
     * the success icon when true and the failure icon otherwise.
     */
    public void showAlertDialog(Context context, String title, String message, Boolean status) {
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        alertDialog.setTitle(title);
        alertDialog.setMessage(message);

        if(status)
        {
            alertDialog.setIcon(R.drawable.success_32);
        }
        else
        {
            alertDialog.setIcon(R.drawable.fail_36);
        }

        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", (dialog, which) -> {

        });

        alertDialog.show();
    }

    /**
     * Closes the wait dialog and cancels every pending request on the shared Volley queue, since
     * the filter accepts each request. The queue field is only set by DownloadListe, so before the
     * first download the call throws and the exception is ignored.
     */
    @Override
    public void onStop() {

        if (pdDownload != null) {
            pdDownload.dismiss();
        }

        try {
            queue.cancelAll(request -> true);
        } catch(Exception e) {}

        super.onStop();
    }

    /**
     * Reloads the list after a return from the edit or add screen, which it detects through flags
     * in Global. It clears each flag it handles and the selection.
     */
    @Override
    public void onResume() {

        if(VarGlobal.getKommeVonEdit()) {
            VarGlobal.setKommeVonEdit(false);

            lstSelected = false;
            listeAktualisieren();
        }

        if(VarGlobal.getKommeVonAdd()) {
            VarGlobal.setKommeVonAdd(false);

            lstSelected = false;
            listeAktualisieren();
        }

        super.onResume();
    }

    /**
     * Back first ends a long-press selection, then leaves search results by reloading the tab's
     * list, and only otherwise closes the screen. A selection is detected by the delete action
     * being visible.
     */
    @Override
    public void onBackPressed() {

        if(itemDelete.isVisible()) {

            lv1.requestLayout();
            lstSelected = false;

            if (VarGlobal.getTabPosition() == 0) {
                itemDelete.setVisible(false);
                itemEdit.setVisible(false);
                itemAdd.setVisible(true);
                itemSuche.setVisible(true);
                itemUpgrade.setVisible(true);
            } else {
                itemDelete.setVisible(false);
                itemEdit.setVisible(false);
                itemAdd.setVisible(false);
                itemSuche.setVisible(false);
                itemUpgrade.setVisible(false);
            }

        } else if(isSuche) {

            isSuche = false;
            listeAktualisieren();
        }
        else
        {
            super.onBackPressed();
        }
    }
}
