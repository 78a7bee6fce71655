/*
 * Shows an information screen with the installed version name, an action-bar back arrow, a button
 * that opens a store page and a text link that opens a website, with all setup done in onCreate.
 */
package de.th.radioboy;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class InfoActivity extends AppCompatActivity {

    TextView txtVersi;
    Button btnGo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);

        // Only tablets switch to sensor-driven rotation; on other devices the orientation stays as
        // configured.
        if (Tools.checkIsTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);          // Zurueck Pfeil einblenden

        txtVersi = findViewById(R.id.txtVersi);

        btnGo = findViewById(R.id.btnGo);
        btnGo.setOnClickListener(v -> {
            // The market: scheme is handed to whichever installed app handles that scheme.
            Uri uri = Uri.parse("market://details?id=de.th.radioboypro");
            startActivity( new Intent( Intent.ACTION_VIEW, uri));
        });

        // Versionsnummer auslesen
        String versi;
        Context context = getApplicationContext();
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        try {
            // versionName is read from the installed package, so it follows the build's version. A
            // failed lookup shows 'not available' instead.
            versi = packageManager.getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            versi = "not available";
        }
        txtVersi.setText("RadioBoy - Version "+versi);
    }

    /**
     * Wird ausgefuehrt wenn man auf den Link in der Info Seite klickt
     * @param view View
     */
    public void ClickLink(View view) {
        Uri uri = Uri.parse("http://www.radio-maker.example");
        startActivity( new Intent( Intent.ACTION_VIEW, uri));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the id of the up arrow enabled in onCreate, and it is routed to the
        // normal back behaviour.
        if(item.getItemId() == android.R.id.home )
        {
            this.onBackPressed();
            return true;
        }
        else
            return super.onOptionsItemSelected(item);
    }
}
