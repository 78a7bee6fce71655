/*
 * Shows a details screen for the currently selected station, reading every value from the
 * application-wide Global object. onCreate looks up each view, fills it from Global, and then
 * calls setFlagge and setSprache, which turn a country code and a language code into a flag image;
 * both must run after imgIFlagge and imgISprache are assigned. The screen also shows the
 * accumulated data volume together with the whole days elapsed since Global's user timestamp, and
 * the reset button sets both values back in Global. ClickLink opens a fixed web page in whatever
 * app handles ACTION_VIEW.
 */
package de.th.radioboy;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.text.DecimalFormat;

public class SenderInfoActivity extends AppCompatActivity {

    /**
     * View references are null until onCreate assigns them with findViewById, so nothing may touch
     * them before setContentView and those lookups have run.
     */
    TextView txtSenderName;
    TextView txtSenderOrt;
    TextView txtSenderLand;
    TextView txtSenderSprache;
    TextView txtSenderPrivat;
    TextView txtSenderGenre;
    TextView txtSenderBitRate;
    TextView txtListVersion;
    TextView txtDatenVolumen;
    TextView txtDatenVolumenDesc;
    ImageView imgIPrivate;
    ImageView imgIFavorit;
    ImageView imgIFlagge;
    ImageView imgISprache;
    Button btnReset;

    /**
     * res, VarGlobal and decimalFormat are set once in onCreate and later reused by the reset
     * button's click listener, which runs on the UI thread after onCreate has returned.
     */
    Resources res;
    Global VarGlobal;
    DecimalFormat decimalFormat;
    /**
     * These three values are computed once in onCreate; the reset listener does not recompute
     * them, it writes its new text directly.
     */
    long TimeStampAkt;
    long DiffMilliseconds;
    int DiffTage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sender_info);

        // Only screens that Tools.checkIsTablet classifies as tablets get sensor-driven rotation;
        // on smaller screens the requested orientation is left unchanged here.
        if(Tools.checkIsTablet(this))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        res = getResources();

        // getApplicationContext() must return a Global instance, or this cast throws
        // ClassCastException; every screen reading Global sees the same shared values.
        VarGlobal = (Global) getApplicationContext();
        // The pattern always shows two decimals and at least one integer digit, e.g. 0.5 becomes
        // "0.50" and 1234.567 becomes "1234.57"; the decimal separator follows the default locale,
        // so a German device shows "0,50".
        decimalFormat = new DecimalFormat("#0.00");
        TimeStampAkt = System.currentTimeMillis();
        // The difference is in milliseconds; it is negative if the stored user timestamp lies in
        // the future.
        DiffMilliseconds = TimeStampAkt - VarGlobal.getTimeStampUser();
        // One day is 1000*60*60*24 = 86,400,000 ms, which fits in an int; the long division
        // truncates, so 129,600,000 ms (36 hours) gives 1 day and anything under 24 hours gives 0.
        DiffTage = (int) (DiffMilliseconds/(1000 * 60 * 60 * 24));

        imgIPrivate = (ImageView) findViewById(R.id.imgIPrivat);
        imgIFavorit = (ImageView) findViewById(R.id.imgIFavorit);

        txtSenderName = (TextView) findViewById(R.id.txtISenderName);
        txtSenderName.setText(VarGlobal.getSenderName());

        txtSenderOrt = (TextView) findViewById(R.id.txtISenderOrt);
        txtSenderOrt.setText(VarGlobal.getSenderOrt());

        txtSenderLand = (TextView) findViewById(R.id.SenderLand);
        // The resource label is followed by the raw code in parentheses, so a station with land
        // "GER" shows the label text plus " (GER)".
        txtSenderLand.setText(res.getString(R.string.strSenderland) + " (" + VarGlobal.getSenderLand() + ")");

        txtSenderSprache = (TextView) findViewById(R.id.SenderSprache);
        txtSenderSprache.setText(res.getString(R.string.strSendersprache) + " (" + VarGlobal.getSenderSprache() + ")");

        txtSenderPrivat = (TextView) findViewById(R.id.txtISenderPrivat);
        // The favorite icon is chosen purely from Global's flag; nothing on this screen changes
        // it.
        if(VarGlobal.getSenderIsFavorit())
            imgIFavorit.setImageResource(R.drawable.favorit_yes_36);
        else
            imgIFavorit.setImageResource(R.drawable.favorit_no_36);
        // The private/public state drives both the status text and the icon, keeping the two in
        // step.
        if(VarGlobal.getSenderIsPrivat()) {
            txtSenderPrivat.setText("ListStatus: private");
            imgIPrivate.setImageResource(R.drawable.private_48);
        }
        else {
            txtSenderPrivat.setText("ListStatus: public");
            imgIPrivate.setImageResource(R.drawable.public_48);
        }

        txtSenderGenre = (TextView) findViewById(R.id.txtISenderGenre);
        txtSenderGenre.setText(VarGlobal.getSenderGenre());

        txtSenderBitRate = (TextView) findViewById(R.id.txtISenderBitRate);
        // String concatenation converts the bitrate with String.valueOf, so whatever Global
        // returns is shown as-is followed by " kbps".
        txtSenderBitRate.setText(VarGlobal.getSenderBitrate() + " kbps");

        txtListVersion = (TextView) findViewById(R.id.txtIListVersion);
        // Version and date are joined with " - ", e.g. a version 12 and a date value d show as "12
        // - d".
        txtListVersion.setText(VarGlobal.getSenderListeVersion() + " - " + VarGlobal.getSenderListeDatum());

        imgIFlagge = (ImageView)findViewById(R.id.imgIFlagge);
        imgISprache = (ImageView)findViewById(R.id.imgISprache);
        // The flag lookups need imgIFlagge and imgISprache assigned just above; calling them
        // earlier would dereference null image views.
        setFlagge(VarGlobal.getSenderLand());
        setSprache(VarGlobal.getSenderSprache());

        txtDatenVolumen = (TextView) findViewById(R.id.txtIDatenVolumen);
        // The volume is formatted with the two-decimal pattern and suffixed with " MB".
        txtDatenVolumen.setText(decimalFormat.format(VarGlobal.getDatenVolumen()) + " MB");

        txtDatenVolumenDesc = (TextView) findViewById(R.id.txtIDatenVolumenDesc);
        // The three parts are concatenated with no added spaces, so any spacing around the day
        // count must already be inside the two string resources.
        txtDatenVolumenDesc.setText(res.getString(R.string.strDatenvolumenSeit) + DiffTage + res.getString(R.string.strTagen));

        btnReset = (Button) findViewById(R.id.btnReset);
        btnReset.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Zeroing the volume and setting the timestamp to now restarts the measuring
                // period in Global, so the next onCreate computes a day count starting from this
                // moment.
                VarGlobal.setDatenVolumen(0);
                VarGlobal.setTimeStampUser(System.currentTimeMillis());
                txtDatenVolumen.setText(decimalFormat.format(VarGlobal.getDatenVolumen()) + " MB");
                // A literal "0" is written because the timestamp was just set to the current time,
                // which is what the day computation in onCreate would yield anyway.
                txtDatenVolumenDesc.setText(res.getString(R.string.strDatenvolumenSeit) + "0" + res.getString(R.string.strTagen));
            }
        });

        // Enabling the Up arrow makes the action bar deliver android.R.id.home to
        // onOptionsItemSelected.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Public, void and taking a single View: the signature Android requires for a handler named in
     * a layout's android:onClick attribute.
     */
    public void ClickLink(View v) {
        Uri uri = Uri.parse("https://www.radio-maker.example");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

	/**
	 * Up is handled exactly like Back, returning to whichever screen launched this one; returning
	 * true marks the event consumed, while any other item id falls through to the default
	 * handling.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Respond to the action bar's Up/Home button
			case android.R.id.home:
				onBackPressed();
				return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // ===========================================================
    // Flaggen- / Sprachen-Auswahl
    // ===========================================================

    public void setFlagge(String land) {
        // Keys are exact upper-case three-letter country codes mapped to the _48 flag drawables;
        // matching is case-sensitive, so "ger" matches nothing, and an unmatched code leaves the
        // image from the layout untouched. A null land makes the string switch throw
        // NullPointerException.
        switch (land) {
            case "AUS":
                imgIFlagge.setImageResource(R.drawable.aus_48);
                break;
            case "AUT":
                imgIFlagge.setImageResource(R.drawable.aut_48);
                break;
            case "BEL":
                imgIFlagge.setImageResource(R.drawable.bel_48);
                break;
            case "BIH":
                imgIFlagge.setImageResource(R.drawable.bih_48);
                break;
            case "BLR":
                imgIFlagge.setImageResource(R.drawable.blr_48);
                break;
            case "BRA":
                imgIFlagge.setImageResource(R.drawable.bra_48);
                break;
            case "BUL":
                imgIFlagge.setImageResource(R.drawable.bul_48);
                break;
            case "CAN":
                imgIFlagge.setImageResource(R.drawable.can_48);
                break;
            case "CRO":
                imgIFlagge.setImageResource(R.drawable.cro_48);
                break;
            case "CZE":
                imgIFlagge.setImageResource(R.drawable.cze_48);
                break;
            case "DEN":
                imgIFlagge.setImageResource(R.drawable.den_48);
                break;
            case "ESP":
                imgIFlagge.setImageResource(R.drawable.esp_48);
                break;
            case "EST":
                imgIFlagge.setImageResource(R.drawable.est_48);
                break;
            case "FIN":
                imgIFlagge.setImageResource(R.drawable.fin_48);
                break;
            case "FRA":
                imgIFlagge.setImageResource(R.drawable.fra_48);
                break;
            case "GBR":
                imgIFlagge.setImageResource(R.drawable.gbr_48);
                break;
            case "GER":
                imgIFlagge.setImageResource(R.drawable.ger_48);
                break;
            case "GRE":
                imgIFlagge.setImageResource(R.drawable.gre_48);
                break;
            case "HUN":
                imgIFlagge.setImageResource(R.drawable.hun_48);
                break;
            case "IRL":
                imgIFlagge.setImageResource(R.drawable.irl_48);
                break;
            case "ISL":
                imgIFlagge.setImageResource(R.drawable.isl_48);
                break;
            case "ITA":
                imgIFlagge.setImageResource(R.drawable.ita_48);
                break;
            case "LAT":
                imgIFlagge.setImageResource(R.drawable.lat_48);
                break;
            case "LTU":
                imgIFlagge.setImageResource(R.drawable.ltu_48);
                break;
            case "LUX":
                imgIFlagge.setImageResource(R.drawable.lux_48);
                break;
            case "MKD":
                imgIFlagge.setImageResource(R.drawable.mkd_48);
                break;
            case "NED":
                imgIFlagge.setImageResource(R.drawable.ned_48);
                break;
            case "NOR":
                imgIFlagge.setImageResource(R.drawable.nor_48);
                break;
            case "NZL":
                imgIFlagge.setImageResource(R.drawable.nzl_48);
                break;
            case "POL":
                imgIFlagge.setImageResource(R.drawable.pol_48);
                break;
            case "POR":
                imgIFlagge.setImageResource(R.drawable.por_48);
                break;
            case "ROU":
                imgIFlagge.setImageResource(R.drawable.rou_48);
                break;
            case "RUS":
                imgIFlagge.setImageResource(R.drawable.rus_48);
                break;
            case "SLO":
                imgIFlagge.setImageResource(R.drawable.slo_48);
                break;
            case "SRB":
                imgIFlagge.setImageResource(R.drawable.srb_48);
                break;
            case "SUI":
                imgIFlagge.setImageResource(R.drawable.sui_48);
                break;
            case "SVK":
                imgIFlagge.setImageResource(R.drawable.svk_48);
                break;
            case "SWE":
                imgIFlagge.setImageResource(R.drawable.swe_48);
                break;
            case "TUR":
                imgIFlagge.setImageResource(R.drawable.tur_48);
                break;
            case "UKR":
                imgIFlagge.setImageResource(R.drawable.ukr_48);
                break;
            case "USA":
                imgIFlagge.setImageResource(R.drawable.usa_48);
                break;
        }
    }

    /**
     * Keys are lower-case language codes, each shown with a country flag, and they differ from the
     * country keys: "eng" shows gbr_48, "slo" shows svk_48 while "slv" shows slo_48, and both
     * "dut" and "ned" show ned_48. An unmatched code sets no image; a null lang throws
     * NullPointerException.
     */
    public void setSprache(String lang) {
        switch (lang) {
            case "bih":
                imgISprache.setImageResource(R.drawable.bih_48);
                break;
            case "blr":
                imgISprache.setImageResource(R.drawable.blr_48);
                break;
            case "bul":
                imgISprache.setImageResource(R.drawable.bul_48);
                break;
            case "cze":
                imgISprache.setImageResource(R.drawable.cze_48);
                break;
            case "dan":
                imgISprache.setImageResource(R.drawable.den_48);
                break;
            case "dut":
                imgISprache.setImageResource(R.drawable.ned_48);
                break;
            case "eng":
                imgISprache.setImageResource(R.drawable.gbr_48);
                break;
            case "est":
                imgISprache.setImageResource(R.drawable.est_48);
                break;
            case "fin":
                imgISprache.setImageResource(R.drawable.fin_48);
                break;
            case "fre":
                imgISprache.setImageResource(R.drawable.fra_48);
                break;
            case "ger":
                imgISprache.setImageResource(R.drawable.ger_48);
                break;
            case "gle":
                imgISprache.setImageResource(R.drawable.irl_48);
                break;
            case "grc":
                imgISprache.setImageResource(R.drawable.gre_48);
                break;
            case "hun":
                imgISprache.setImageResource(R.drawable.hun_48);
                break;
            case "ice":
                imgISprache.setImageResource(R.drawable.isl_48);
                break;
            case "ita":
                imgISprache.setImageResource(R.drawable.ita_48);
                break;
            case "lav":
                imgISprache.setImageResource(R.drawable.lat_48);
                break;
            case "lit":
                imgISprache.setImageResource(R.drawable.ltu_48);
                break;
            case "mac":
                imgISprache.setImageResource(R.drawable.mkd_48);
                break;
            case "ned":
                imgISprache.setImageResource(R.drawable.ned_48);
                break;
            case "nor":
                imgISprache.setImageResource(R.drawable.nor_48);
                break;
            case "pol":
                imgISprache.setImageResource(R.drawable.pol_48);
                break;
            case "por":
                imgISprache.setImageResource(R.drawable.por_48);
                break;
            case "rum":
                imgISprache.setImageResource(R.drawable.rou_48);
                break;
            case "rus":
                imgISprache.setImageResource(R.drawable.rus_48);
                break;
            case "scc":
                imgISprache.setImageResource(R.drawable.srb_48);
                break;
            case "scr":
                imgISprache.setImageResource(R.drawable.cro_48);
                break;
            case "slo":
                imgISprache.setImageResource(R.drawable.svk_48);
                break;
            case "slv":
                imgISprache.setImageResource(R.drawable.slo_48);
                break;
            case "spa":
                imgISprache.setImageResource(R.drawable.esp_48);
                break;
            case "swe":
                imgISprache.setImageResource(R.drawable.swe_48);
                break;
            case "tur":
                imgISprache.setImageResource(R.drawable.tur_48);
                break;
            case "ukr":
                imgISprache.setImageResource(R.drawable.ukr_48);
                break;
        }
    }
}
