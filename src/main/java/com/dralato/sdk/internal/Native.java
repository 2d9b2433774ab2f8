/*
 * Loads the bgsdk library if the app carries one and starts it only in that case; loadNative has
 * to run before initNative, or initNative does nothing.
 */
package com.dralato.sdk.internal;

import android.util.Log;

/** The SDK's optional native library, which native hosts bundle. A Java-only host has none. */
public class Native {
	private static boolean loaded = false;

	public static void loadNative() {
		try {
			System.loadLibrary("bgsdk");
			loaded = true;
		}
		catch (UnsatisfiedLinkError e) {
			Log.i("BG", "No native library, going on without it");
		}
	}

	/** Starts the native library, when it loaded. */
	public static void initNative() {
		if (loaded)
			nativeInit();
	}

	private static native void nativeInit();
}
