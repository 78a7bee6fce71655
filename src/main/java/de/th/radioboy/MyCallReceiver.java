/*
 * Tracks phone call state from broadcasts that carry a "state" extra. Ringing sets the
 * incoming-call flag on the Global application object and toasts the caller's number, while idle
 * or off-hook clears the flag and toasts a hangup notice.
 */
package de.th.radioboy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import java.util.Objects;

public class MyCallReceiver extends BroadcastReceiver {
	Global VarGlobal;

	@Override
	public void onReceive(Context context, Intent intent) {
		VarGlobal = (Global) context.getApplicationContext();
		// Objects.equals accepts a missing extra, which then matches neither branch.
		if (Objects.equals(intent.getStringExtra("state"), TelephonyManager.EXTRA_STATE_RINGING)) {
			VarGlobal.setEingehenderAnruf(true);
			Toast.makeText(context, "Call from: " + intent.getStringExtra("incoming_number"), Toast.LENGTH_LONG).show();

		} else if (Objects.equals(intent.getStringExtra("state"), TelephonyManager.EXTRA_STATE_IDLE) || Objects.equals(intent.getStringExtra("state"), TelephonyManager.EXTRA_STATE_OFFHOOK)) {

			VarGlobal.setEingehenderAnruf(false);
			Toast.makeText(context, "Detected call hangup event", Toast.LENGTH_LONG).show();
			}
		
		}


}
