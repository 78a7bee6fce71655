package de.th.radioboy;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds the app's one Volley RequestQueue. init makes it on the first call; later calls keep it.
 */
public class MyVolley {

    private static RequestQueue mRequestQueue;

    private MyVolley() {
    }

    public static void init(Context context) {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(context);
        }
    }

    public static RequestQueue getRequestQueue() {
        return mRequestQueue;
    }
}
