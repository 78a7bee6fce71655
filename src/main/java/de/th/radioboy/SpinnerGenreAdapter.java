/*
 * Supplies genre strings to a Spinner, building each row from the spinner_genre layout with the
 * string written into txtXGenre. The constructor's array goes both to ArrayAdapter, which takes
 * the item count from it, and to the values field that getView indexes.
 */
package de.th.radioboy;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class SpinnerGenreAdapter extends ArrayAdapter<String> {

    private final Context context;
    private final String[] values;

    public SpinnerGenreAdapter(Context context, String[] values) {
        super(context, R.layout.spinner_genre, values);
        this.context = context;
        this.values = values;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot false the spinner adds the row itself; parent only supplies layout
        // parameters.
        View rowView = inflater.inflate(R.layout.spinner_genre, parent, false);
        TextView txtGenre = (TextView) rowView.findViewById(R.id.txtXGenre);
        txtGenre.setText(values[position]);

        return rowView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // The open list reuses getView, so its rows match the closed spinner.
        return getView(position, convertView, parent);
    }
}
