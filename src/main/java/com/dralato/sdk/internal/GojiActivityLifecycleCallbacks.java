/*
 * Tracks which of the application's activities is in front: after register, a resume stores the
 * activity in a static field and a pause of that same activity clears it, so getCurrentActivity
 * gives the latest resumed one.
 */
package com.dralato.sdk.internal;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/** Keeps the activity now in front, for GojiPopup. */
public class GojiActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
	/**
	 * Static, so one value serves the whole process, and it keeps a reference to the activity
	 * until that activity pauses.
	 */
	private static Activity currentActivity;

	/** The resumed activity, or null when none of this application's activities is in front. */
	public static Activity getCurrentActivity() { return currentActivity; }

	public static void register(Application application) {
		application.registerActivityLifecycleCallbacks(new GojiActivityLifecycleCallbacks());
	}

	@Override
	public void onActivityResumed(Activity activity) {
		currentActivity = activity;
	}

	@Override
	public void onActivityPaused(Activity activity) {
		// A pause from any other activity is ignored, so it cannot clear a newer activity that
		// resumed first.
		if (currentActivity == activity)
			currentActivity = null;
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

	@Override
	public void onActivityStarted(Activity activity) {}

	@Override
	public void onActivityStopped(Activity activity) {}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

	@Override
	public void onActivityDestroyed(Activity activity) {}
}
