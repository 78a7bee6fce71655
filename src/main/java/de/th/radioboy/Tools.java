/*
 * Classifies the screen as tablet or phone by computing its physical diagonal in inches and
 * comparing it with a fixed threshold.
 */
package de.th.radioboy;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

public class Tools {

	// ===========================================================
	// Determine the current display type for tablets vs. smartphones
	// ===========================================================

	public static boolean checkIsTablet(Context context) {
		// context must be an Activity, otherwise this cast throws ClassCastException.
		Display display = ((Activity) context).getWindowManager().getDefaultDisplay();

		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);

		double x = Math.pow((dm.widthPixels / dm.xdpi), 2);
		double y = Math.pow((dm.heightPixels / dm.ydpi), 2);

		double screenDiagonal = Math.sqrt(x + y);

		Log.e("diagonalInches", "" + screenDiagonal);

		// E.g. 1080×1920 px at 420 dpi: 2.57 and 4.57 inches, diagonal about 5.25, so false.
		if (screenDiagonal >= 6.8) {
			return true;
		} else {
			return false;
		}
	}
}
