/*
 * Puts a Goji button on an activity's content view; tapping it starts the overlay intent, which
 * carries the app id taken from GojiState.
 */
package com.dralato.sdk.internal;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

/** The Goji button, which opens MyGoji's overlay. */
public class GojiButtonHelpers {
	/** Handled by MyGoji's overlay activity. */
	public static final String ACTION_OVERLAY = "com.dralato.mygoji.OVERLAY";
	public static final String EXTRA_APP_ID = "appId";

	public static Intent getOverlayIntent() {
		// Built fresh on every tap, so the appId extra is whatever GojiState holds at that moment.
		return new Intent(ACTION_OVERLAY).putExtra(EXTRA_APP_ID, GojiState.getAppId());
	}

	/** Adds the Goji button over the top right corner of the activity's content. Call on the UI
	 * thread. */
	public static void showOverlay(final Activity activity) {
		Button button = new Button(activity);
		button.setText("Goji");
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				activity.startActivity(getOverlayIntent());
			}
		});
		ViewGroup content = (ViewGroup)activity.findViewById(android.R.id.content);
		// Added last, the button is drawn above the views already there; TOP with END gravity puts
		// it in the top corner on the end side, the right in left-to-right layouts.
		content.addView(button, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
	}
}
