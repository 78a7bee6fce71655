/*
 * Reports whether the device currently has an active network that is both available and connected,
 * asking the system ConnectivityManager through the context passed in at construction.
 */
package de.th.radioboy;

import android.content.Context;
import android.net.ConnectivityManager;

public class ConnectionDetector {

    private final Context _context;

    public ConnectionDetector(Context context) {
        this._context = context;
    }

    /**
     * Prueft ob eine Internetverbindung besteht oder nicht
     */
    public boolean isConnectingToInternet(){
        ConnectivityManager connectivity = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            // A null result from getActiveNetworkInfo, meaning no active network, stops the chain
            // before the later calls, so no network yields false.
            if ((connectivity.getActiveNetworkInfo() != null) && (connectivity.getActiveNetworkInfo().isAvailable()) && (connectivity.getActiveNetworkInfo().isConnected())) {
                return true;
            } else {
                return false; // not connected to the internet
            }
        }
        return false;
    }

}
