/*
 * Shows a toast naming the current user each time GojiState notifies its userChanged key; init
 * subscribes, and show reads the user from GojiState on every notification.
 */
package com.dralato.sdk.internal;

import android.content.Context;
import android.widget.Toast;

import com.dralato.sdk.internal.util.Observers;
import com.dralato.sdk.json.JSONObject;

/** Tells the user, in a short popup, who is signed in now each time the signed-in user changes. */
public class GojiPopup {
	public static void init() {
		Observers.Observe(GojiState.class, null, "userChanged", new Runnable() {
			@Override
			public void run() {
				show();
			}
		});
	}

	private static void show() {
		JSONObject userInfo = GojiState.getUserInfo();
		String userId = userInfo == null ? null : userInfo.getString("user_id");
		// Example: user_id user-42 with no username gives Signed in as user-42; missing user info
		// or a missing user_id gives Signed out.
		String text = userId == null ? "Signed out" : "Signed in as " + userInfo.getString("username", userId);
		// The activity in front, or the application while another app (MyGoji) is in front.
		Context context = GojiActivityLifecycleCallbacks.getCurrentActivity();
		Toast.makeText(context != null ? context : GojiState.getContext(), text, Toast.LENGTH_SHORT).show();
	}
}
