/*
 * Binds a String[][] station table to list_sender rows and gives the list a fast-scroll letter
 * index. The constructor maps the upper-cased first letter of column 1 to the first row with that
 * letter in mapIndex, and keeps the sorted letters in sections; getPositionForSection and
 * getSectionForPosition answer from those two. getView inflates a row and fills its name, genre,
 * bitrate and favorite icon. It also stores the row's flag ImageView in imgFlagge, so setFlagge
 * sets the flag for that row.
 */
package de.th.radioboy;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

@SuppressLint("Recycle")
public class MobileArrayAdapter extends ArrayAdapter<String[]> implements SectionIndexer {
	private final Context context;
	/**
	 * Each inner array is one row. getView reads columns 1, 3, 4, 7 and 11, and the constructor
	 * reads column 1, whose first character must exist or substring throws.
	 */
	private final String[][] values;

	String[] sections;
	/**
	 * Maps each letter to its first row index. The LinkedHashMap keeps letters in first-seen
	 * order, while sections holds them sorted.
	 */
	HashMap<String, Integer> mapIndex;
	/**
	 * Points at the flag view of the row most recently built by getView. setFlagge writes into it,
	 * so setFlagge must run after getView has assigned it.
	 */
	private ImageView imgFlagge;
	
	public MobileArrayAdapter(Context context, String[][] arrValues) {
		super(context, R.layout.list_sender, arrValues);
		this.context = context;
		this.values = arrValues;

		mapIndex = new LinkedHashMap<>();

		// Sektionsindex anlegen..
		for (int i = 0; i < arrValues.length; i++) {
			// Names "antenne", "Bayern" and "bigFM" give the keys "A"→0 and "B"→1, because "bigFM"
			// upper-cases to the "B" already present.
			String ndx = arrValues[i][1].substring(0, 1).toUpperCase(Locale.US);
			// Each letter keeps the first row that starts with it.
			if (!mapIndex.containsKey(ndx)) mapIndex.put(ndx, i);
			// sections is rebuilt from the keys on every pass, so after the last row it holds
			// every letter in String sort order. With no rows the loop never runs and sections
			// stays null.
			Set<String> sectionLetters = mapIndex.keySet();

			ArrayList<String> sectionList = new ArrayList<>(sectionLetters);
			Collections.sort(sectionList);
			sections = new String[sectionList.size()];
			sectionList.toArray(sections);
		}
	}

	@SuppressLint({"SetTextI18n", "ViewHolder"})
	@Override
	public @NotNull View getView(int position, View convertView, @NotNull ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		@SuppressLint("ViewHolder")
		View rowView = inflater.inflate(R.layout.list_sender, parent, false);
		TextView txtSendername = (TextView) rowView.findViewById(R.id.Sendername);
		TextView txtGenre = (TextView) rowView.findViewById(R.id.Genre);
		TextView txtBitRate = (TextView) rowView.findViewById(R.id.BitRate);
		imgFlagge = (ImageView) rowView.findViewById(R.id.imgFlagge);
		ImageView imgFavorit = (ImageView) rowView.findViewById(R.id.imgFavorit);
		
		txtSendername.setText(values[position][1]);
		// Commas get a following space, so "Pop,Rock" becomes "Pop, Rock".
		txtGenre.setText(values[position][3].replace(",", ", "));
		txtBitRate.setText(values[position][7] + " kbps");
		setFlagge(values[position][4]);
		
		// Only the exact string "1" marks a favorite; any other value shows favorit_no_18.
		if (values[position][11].equals("1")) {
			imgFavorit.setImageResource(R.drawable.favorit_yes_18);
		}
		else {
			imgFavorit.setImageResource(R.drawable.favorit_no_18);
		}
		return rowView;
	}
	
	public void setFlagge(String ISO)
	{
		// A code with no case here leaves the image as the layout set it.
		switch (ISO) {
			case "GER" -> imgFlagge.setImageResource(R.drawable.ger_24);
			case "AUT" -> imgFlagge.setImageResource(R.drawable.aut_24);
			case "ITA" -> imgFlagge.setImageResource(R.drawable.ita_24);
			case "SUI" -> imgFlagge.setImageResource(R.drawable.sui_24);
			case "GBR" -> imgFlagge.setImageResource(R.drawable.gbr_24);
			case "USA" -> imgFlagge.setImageResource(R.drawable.usa_24);
			case "ESP" -> imgFlagge.setImageResource(R.drawable.esp_24);
			case "RUS" -> imgFlagge.setImageResource(R.drawable.rus_24);
			case "POR" -> imgFlagge.setImageResource(R.drawable.por_24);
			case "FRA" -> imgFlagge.setImageResource(R.drawable.fra_24);
			case "SRB" -> imgFlagge.setImageResource(R.drawable.srb_24);
			case "AUS" -> imgFlagge.setImageResource(R.drawable.aus_24);
			case "NOR" -> imgFlagge.setImageResource(R.drawable.nor_24);
			case "ROU" -> imgFlagge.setImageResource(R.drawable.rou_24);
			case "SLO" -> imgFlagge.setImageResource(R.drawable.slo_24);
			case "SWE" -> imgFlagge.setImageResource(R.drawable.swe_24);
			case "CRO" -> imgFlagge.setImageResource(R.drawable.cro_24);
			case "BEL" -> imgFlagge.setImageResource(R.drawable.bel_24);
			case "NZL" -> imgFlagge.setImageResource(R.drawable.nzl_24);
			case "POL" -> imgFlagge.setImageResource(R.drawable.pol_24);
			case "TUR" -> imgFlagge.setImageResource(R.drawable.tur_24);
			case "CZE" -> imgFlagge.setImageResource(R.drawable.cze_24);
			case "LUX" -> imgFlagge.setImageResource(R.drawable.lux_24);
			case "BRA" -> imgFlagge.setImageResource(R.drawable.bra_24);
			case "DEN" -> imgFlagge.setImageResource(R.drawable.den_24);
			case "FIN" -> imgFlagge.setImageResource(R.drawable.fin_24);
			case "UKR" -> imgFlagge.setImageResource(R.drawable.ukr_24);
			case "NED" -> imgFlagge.setImageResource(R.drawable.ned_24);
			case "IRL" -> imgFlagge.setImageResource(R.drawable.irl_24);
			case "HUN" -> imgFlagge.setImageResource(R.drawable.hun_24);
			case "BUL" -> imgFlagge.setImageResource(R.drawable.bul_24);
			case "EST" -> imgFlagge.setImageResource(R.drawable.est_24);
			case "LAT" -> imgFlagge.setImageResource(R.drawable.lat_24);
			case "BIH" -> imgFlagge.setImageResource(R.drawable.bih_24);
			case "GRE" -> imgFlagge.setImageResource(R.drawable.gre_24);
			case "SVK" -> imgFlagge.setImageResource(R.drawable.svk_24);
			case "ISL" -> imgFlagge.setImageResource(R.drawable.isl_24);
			case "MKD" -> imgFlagge.setImageResource(R.drawable.mkd_24);
			case "BLR" -> imgFlagge.setImageResource(R.drawable.blr_24);
			case "CAN" -> imgFlagge.setImageResource(R.drawable.can_24);
			case "LTU" -> imgFlagge.setImageResource(R.drawable.ltu_24);
		}
	} 

	@Override
	public Object[] getSections() {
		return sections;
	 }      

	@Override
	public int getPositionForSection(int sectionIndex) {
	    // A negative index is clamped at zero.
	    int i = sectionIndex;
	    if (i < 0) i=0;
		try {
			// An index past the end throws inside the try and falls back to position 0.
			return mapIndex.get(sections[i]);
		} catch (Exception e) {
			Log.e("getPositionForSection", Objects.requireNonNull(e.getMessage()));
			return 0;
		}
	 }
       
	@Override
	public int getSectionForPosition(int position) {
	    int prevSection = 0;
	    // Returns the last section whose first row is at or before position. With A→0 and B→1,
	    // position 5 gives section 1. The early break relies on start rows rising with the sorted
	    // letters, which holds when rows are sorted by name.
	    for (int i = 0; i < sections.length; i++) {
	        if (getPositionForSection(i) <= position) {
	        	prevSection=i;
	        }
	        else break;
	    }
	    return prevSection;
	}

}
