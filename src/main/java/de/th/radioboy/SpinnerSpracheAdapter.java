/*
 * Supplies language codes to a Spinner, showing each code as text beside a small flag from the
 * spinner_sprache layout. getView inflates a row, stores its ImageView in imgISprache and then
 * calls setSprache, which sets the picture on whatever that field currently holds, so the call
 * must follow the assignment. The drop-down list reuses getView, so both states of the spinner
 * show identical rows.
 */
package de.th.radioboy;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class SpinnerSpracheAdapter extends ArrayAdapter<String> {

    private final Context context;
    private final String[] values;
    /**
     * Holds the image view of the last row built, shared between getView and setSprache; it stays
     * null until getView first runs, so an outside call to setSprache before that throws
     * NullPointerException.
     */
    private ImageView imgISprache;

    public SpinnerSpracheAdapter(Context context, String[] values) {
        super(context, R.layout.spinner_sprache, values);
        this.context = context;
        this.values = values;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.spinner_sprache, parent, false);
        TextView txtLand = (TextView) rowView.findViewById(R.id.txtSLand);
        // Each call inflates a new row, so the field never points at a view another position still
        // displays.
        imgISprache = (ImageView) rowView.findViewById(R.id.imgSFlagge);
        txtLand.setText(values[position]);
        // The code is both the visible text and the lookup key, e.g. "spa" shows the text spa with
        // the esp_24 flag.
        setSprache(values[position]);

        return rowView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent);
    }

    public void setSprache(String lang) {
        // Uses the same language keys and flag choices as the details screen's setSprache, but
        // with the _24 drawables. Language keys are not country keys: "slo" gives svk_24 while
        // "slv" gives slo_24, and "dut" and "ned" both give ned_24. Matching is case-sensitive; an
        // unmatched code leaves the layout's image, and a null entry throws NullPointerException.
        switch (lang) {
            case "bih":
                imgISprache.setImageResource(R.drawable.bih_24);
                break;
            case "blr":
                imgISprache.setImageResource(R.drawable.blr_24);
                break;
            case "bul":
                imgISprache.setImageResource(R.drawable.bul_24);
                break;
            case "cze":
                imgISprache.setImageResource(R.drawable.cze_24);
                break;
            case "dan":
                imgISprache.setImageResource(R.drawable.den_24);
                break;
            case "dut":
                imgISprache.setImageResource(R.drawable.ned_24);
                break;
            case "eng":
                imgISprache.setImageResource(R.drawable.gbr_24);
                break;
            case "est":
                imgISprache.setImageResource(R.drawable.est_24);
                break;
            case "fin":
                imgISprache.setImageResource(R.drawable.fin_24);
                break;
            case "fre":
                imgISprache.setImageResource(R.drawable.fra_24);
                break;
            case "ger":
                imgISprache.setImageResource(R.drawable.ger_24);
                break;
            case "gle":
                imgISprache.setImageResource(R.drawable.irl_24);
                break;
            case "grc":
                imgISprache.setImageResource(R.drawable.gre_24);
                break;
            case "hun":
                imgISprache.setImageResource(R.drawable.hun_24);
                break;
            case "ice":
                imgISprache.setImageResource(R.drawable.isl_24);
                break;
            case "ita":
                imgISprache.setImageResource(R.drawable.ita_24);
                break;
            case "lav":
                imgISprache.setImageResource(R.drawable.lat_24);
                break;
            case "lit":
                imgISprache.setImageResource(R.drawable.ltu_24);
                break;
            case "mac":
                imgISprache.setImageResource(R.drawable.mkd_24);
                break;
            case "ned":
                imgISprache.setImageResource(R.drawable.ned_24);
                break;
            case "nor":
                imgISprache.setImageResource(R.drawable.nor_24);
                break;
            case "pol":
                imgISprache.setImageResource(R.drawable.pol_24);
                break;
            case "por":
                imgISprache.setImageResource(R.drawable.por_24);
                break;
            case "rum":
                imgISprache.setImageResource(R.drawable.rou_24);
                break;
            case "rus":
                imgISprache.setImageResource(R.drawable.rus_24);
                break;
            case "scc":
                imgISprache.setImageResource(R.drawable.srb_24);
                break;
            case "scr":
                imgISprache.setImageResource(R.drawable.cro_24);
                break;
            case "slo":
                imgISprache.setImageResource(R.drawable.svk_24);
                break;
            case "slv":
                imgISprache.setImageResource(R.drawable.slo_24);
                break;
            case "spa":
                imgISprache.setImageResource(R.drawable.esp_24);
                break;
            case "swe":
                imgISprache.setImageResource(R.drawable.swe_24);
                break;
            case "tur":
                imgISprache.setImageResource(R.drawable.tur_24);
                break;
            case "ukr":
                imgISprache.setImageResource(R.drawable.ukr_24);
                break;
        }
    }
}
