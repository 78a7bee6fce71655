/*
 * Feeds a Spinner with plain text rows, one per string in values, reusing the spinner_genre layout
 * and its txtXGenre view, so its rows look exactly like SpinnerGenreAdapter's. getDropDownView
 * delegates to getView, so the closed spinner and its open list show the same row.
 */
package de.th.radioboy;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class SpinnerBitrateAdapter extends ArrayAdapter<String> {

    private final Context context;
    private final String[] values;

    public SpinnerBitrateAdapter(Context context, String[] values) {
        super(context, R.layout.spinner_genre, values);
        this.context = context;
        this.values = values;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call and convertView is never reused; position must lie
        // within values.
        View rowView = inflater.inflate(R.layout.spinner_genre, parent, false);
        TextView txtGenre = (TextView) rowView.findViewById(R.id.txtXGenre);
        txtGenre.setText(values[position]);

        return rowView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent);
    }
}
