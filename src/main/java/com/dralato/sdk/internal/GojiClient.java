/*
 * Keeps GojiState in step with MyGoji over broadcasts: init registers a receiver for state
 * broadcasts on the context GojiState holds, then asks MyGoji for its state. Each state received
 * is parsed and handed to GojiState.load; text that fails to parse is logged and dropped, leaving
 * the previous state in place.
 */
package com.dralato.sdk.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import com.dralato.sdk.json.JSONObject;

import org.json.JSONException;

/** The client half of GojiState: loads the state that the MyGoji app holds, at start and each time
 * MyGoji sends it again (when its user signs in or out). */
public class GojiClient {
	/** Sent to MyGoji to ask for its state. */
	public static final String ACTION_REQUEST_STATE = "com.dralato.mygoji.REQUEST_STATE";
	/** Sent by MyGoji with its state in EXTRA_STATE, as the JSON text of GojiState.getState. */
	public static final String ACTION_STATE = "com.dralato.mygoji.STATE";
	public static final String EXTRA_STATE = "state";

	public static void init() {
		Context context = GojiState.getContext();
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				try {
					GojiState.load(new JSONObject(intent.getStringExtra(EXTRA_STATE)));
				}
				catch (JSONException e) {
					Log.e("BG", "MyGoji sent a state that is not JSON", e);
				}
			}
		};
		IntentFilter filter = new IntentFilter(ACTION_STATE);
		// From Android 13 on, a receiver of another app's broadcasts must say it is exported.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
		else
			context.registerReceiver(receiver, filter);
		// Sent only after the receiver is registered, so MyGoji's answer cannot arrive unheard;
		// setPackage limits the request to MyGoji's package.
		context.sendBroadcast(new Intent(ACTION_REQUEST_STATE).setPackage("com.dralato.mygoji"));
	}
}
