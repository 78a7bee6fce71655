/*
 * Supplies country codes to a Spinner, showing each code as text beside a small flag from the
 * spinner_flagge layout. getView inflates a row, stores that row's ImageView in the imgFlagge
 * field and then calls setFlagge, which sets the picture on whatever imgFlagge currently holds.
 * That field is the only state the two methods share, so setFlagge must follow the assignment in
 * getView. The drop-down list reuses getView, so the open and closed spinner look alike.
 */
package de.th.radioboy;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class SpinnerFlaggAdapter extends ArrayAdapter<String> {

    private final Context context;
    private final String[] values;
    /**
     * Refers to the image view of the most recently built row, not of any particular position; it
     * is null until getView first runs, so calling setFlagge from outside before then throws
     * NullPointerException.
     */
    private ImageView imgFlagge;

    public SpinnerFlaggAdapter(Context context, String[] values) {
        super(context, R.layout.spinner_flagge, values);
        this.context = context;
        this.values = values;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // convertView is ignored, so every call builds a fresh row, and imgFlagge always points at
        // an image view that no other position is showing.
        View rowView = inflater.inflate(R.layout.spinner_flagge, parent, false);
        TextView txtLand = (TextView) rowView.findViewById(R.id.txtXLand);
        imgFlagge = (ImageView) rowView.findViewById(R.id.imgXFlagge);
        txtLand.setText(values[position]);
        // The same string serves as display text and lookup key, e.g. "ITA" shows the text ITA
        // next to the ita_24 drawable.
        setFlagge(values[position]);

        return rowView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Delegating means the open list shows the same text-plus-flag rows as the closed spinner.
        return getView(position, convertView, parent);
    }

    public void setFlagge(String land) {
        // Matches the same 41 upper-case country codes as the details screen's setFlagge, but
        // picks the _24 drawables. Matching is case-sensitive: "ita" hits no case, and any
        // unmatched code leaves the layout's image untouched while the text still shows. A null
        // entry in values makes the string switch throw NullPointerException.
        switch (land) {
            case "AUS":
                imgFlagge.setImageResource(R.drawable.aus_24);
                break;
            case "AUT":
                imgFlagge.setImageResource(R.drawable.aut_24);
                break;
            case "BEL":
                imgFlagge.setImageResource(R.drawable.bel_24);
                break;
            case "BIH":
                imgFlagge.setImageResource(R.drawable.bih_24);
                break;
            case "BLR":
                imgFlagge.setImageResource(R.drawable.blr_24);
                break;
            case "BRA":
                imgFlagge.setImageResource(R.drawable.bra_24);
                break;
            case "BUL":
                imgFlagge.setImageResource(R.drawable.bul_24);
                break;
            case "CAN":
                imgFlagge.setImageResource(R.drawable.can_24);
                break;
            case "CRO":
                imgFlagge.setImageResource(R.drawable.cro_24);
                break;
            case "CZE":
                imgFlagge.setImageResource(R.drawable.cze_24);
                break;
            case "DEN":
                imgFlagge.setImageResource(R.drawable.den_24);
                break;
            case "ESP":
                imgFlagge.setImageResource(R.drawable.esp_24);
                break;
            case "EST":
                imgFlagge.setImageResource(R.drawable.est_24);
                break;
            case "FIN":
                imgFlagge.setImageResource(R.drawable.fin_24);
                break;
            case "FRA":
                imgFlagge.setImageResource(R.drawable.fra_24);
                break;
            case "GBR":
                imgFlagge.setImageResource(R.drawable.gbr_24);
                break;
            case "GER":
                imgFlagge.setImageResource(R.drawable.ger_24);
                break;
            case "GRE":
                imgFlagge.setImageResource(R.drawable.gre_24);
                break;
            case "HUN":
                imgFlagge.setImageResource(R.drawable.hun_24);
                break;
            case "IRL":
                imgFlagge.setImageResource(R.drawable.irl_24);
                break;
            case "ISL":
                imgFlagge.setImageResource(R.drawable.isl_24);
                break;
            case "ITA":
                imgFlagge.setImageResource(R.drawable.ita_24);
                break;
            case "LAT":
                imgFlagge.setImageResource(R.drawable.lat_24);
                break;
            case "LTU":
                imgFlagge.setImageResource(R.drawable.ltu_24);
                break;
            case "LUX":
                imgFlagge.setImageResource(R.drawable.lux_24);
                break;
            case "MKD":
                imgFlagge.setImageResource(R.drawable.mkd_24);
                break;
            case "NED":
                imgFlagge.setImageResource(R.drawable.ned_24);
                break;
            case "NOR":
                imgFlagge.setImageResource(R.drawable.nor_24);
                break;
            case "NZL":
                imgFlagge.setImageResource(R.drawable.nzl_24);
                break;
            case "POL":
                imgFlagge.setImageResource(R.drawable.pol_24);
                break;
            case "POR":
                imgFlagge.setImageResource(R.drawable.por_24);
                break;
            case "ROU":
                imgFlagge.setImageResource(R.drawable.rou_24);
                break;
            case "RUS":
                imgFlagge.setImageResource(R.drawable.rus_24);
                break;
            case "SLO":
                imgFlagge.setImageResource(R.drawable.slo_24);
                break;
            case "SRB":
                imgFlagge.setImageResource(R.drawable.srb_24);
                break;
            case "SUI":
                imgFlagge.setImageResource(R.drawable.sui_24);
                break;
            case "SVK":
                imgFlagge.setImageResource(R.drawable.svk_24);
                break;
            case "SWE":
                imgFlagge.setImageResource(R.drawable.swe_24);
                break;
            case "TUR":
                imgFlagge.setImageResource(R.drawable.tur_24);
                break;
            case "UKR":
                imgFlagge.setImageResource(R.drawable.ukr_24);
                break;
            case "USA":
                imgFlagge.setImageResource(R.drawable.usa_24);
                break;
        }
    }
}
