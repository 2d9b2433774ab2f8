/*
 * Tells whether the running Android version meets the SDK's minimum, from the build's SDK level
 * alone.
 */
package com.dralato.sdk.internal.util;

import android.os.Build;

public class BGHelpers {
	/** True from Android 4.0 (API 14) on, where the SDK's ActivityLifecycleCallbacks exist. Needs
	 * no Context, so it can be asked before init. */
	public static boolean systemSupported() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}
}
