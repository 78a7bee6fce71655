/*
 * Shows a screen telling the user that a named function is not free, with a button to the pro
 * app's store listing. The caller passes the function name in the "Funktion" extra. The text is
 * strFunktion, then the name, then a closing quote and strNotFree. The action bar Up button goes
 * back.
 */
package de.th.radioboy;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.jetbrains.annotations.NotNull;

import java.util.Objects;

public class PremiumActivity extends AppCompatActivity {
    TextView txtTitel;
    Button btnGo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gopremium);
        // Only tablets get sensor-driven orientation; other devices keep the orientation otherwise
        // set.
        if (Tools.checkIsTablet(this)) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        txtTitel = findViewById(R.id.txtTitel);
        btnGo = findViewById(R.id.btnGo);

        Bundle b = getIntent().getExtras();
        if (b != null) {
            String Funktion = (String) b.get("Funktion");
            txtTitel.setText(getString(R.string.strFunktion) + Funktion + "\"\n\n" + getString(R.string.strNotFree));
        }

        btnGo.setOnClickListener(v -> {
            // The market: scheme needs an installed app that handles it; without one,
            // startActivity throws ActivityNotFoundException.
            Uri uri = Uri.parse("market://details?id=de.th.radioboypro");
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        });
    }

    @Override
    public boolean onOptionsItemSelected(@NotNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
