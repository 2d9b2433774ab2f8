package com.dralato.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.dralato.sdk.internal.GojiActivityLifecycleCallbacks;
import com.dralato.sdk.internal.GojiButtonHelpers;
import com.dralato.sdk.internal.GojiClient;
import com.dralato.sdk.internal.GojiPopup;
import com.dralato.sdk.internal.GojiState;
import com.dralato.sdk.internal.Native;
import com.dralato.sdk.internal.Version;
import com.dralato.sdk.internal.util.BGHelpers;
import com.dralato.sdk.internal.util.Observers;
import com.dralato.sdk.json.JSONObject;

import java.util.Vector;

/** The main entry point class for the Blue Goji API. */
public class BGSDK {

	/** Interface for listeners that are notified when the user information changes. */
	public interface UserInfoChangedListener {
		/** Called when the user's information changes, such as when the user logs in or out.
		 * Do not retain the return value of BGSDK.getUserInfo() as part of your state, as the
		 * user might log in or out while you are holding on to that reference. */
		void onUserInfoChanged();
	}

	/** @hide */
	static Context ctx;
	
  // Application lifecycle

	/** Initializes the Blue Goji SDK.  Calls after the first one have no effect.
	 * <p>
	 * A meta-data entry with the key com.dralato.sdk.AppId must be present inside the
	 * application element of AndroidManifest.xml.
	 *  */
	public static void init(Application application) {
		if (application == null)
			throw new RuntimeException("Application must not be null");

		// ctx doubles as the initialized flag: once set, later calls do nothing and
		// assertInitialized passes.
		if (ctx == null) {
			Log.i("BG", String.format("Initializing Blue Goji SDK version: %s, device supported: %s",
					Version.VERSION, BGHelpers.systemSupported() ? "yes" : "no"));
			// Must be assigned before getConfiguredAppId, which reads the package manager through
			// ctx.
			ctx = application.getApplicationContext();

			Native.loadNative();

			// On an unsupported device only ctx and the native library are set up. In that case
			// getUserInfo returns null and listeners are never added.
			if (BGHelpers.systemSupported()) {
				GojiState.setAppId(getConfiguredAppId());
				GojiState.setContext(application);
				GojiClient.init();
				// Forwards every change of GojiState's "userInfo" to the registered
				// UserInfoChangedListeners.
				Observers.Observe(GojiState.class, null, "userInfo", new Runnable() {
					@Override
					public void run() {
						userInfoChanged();
					}
				});
				GojiActivityLifecycleCallbacks.register(application);
				// GojiPopup is skipped only when the host package is com.dralato.mygoji.
				if (!application.getPackageName().equals("com.dralato.mygoji"))
					GojiPopup.init();
				Native.initNative();
			}
		}
	}
	
  // Public APIs

	/** Returns true if the current platform supports Blue Goji, false if not. */
	public static boolean systemSupported() {
		return BGHelpers.systemSupported();
	}
	
  // Application configured APIs

	/** @hide */
	private static String getConfiguredAppId() {
		ApplicationInfo appInfo;
		try {
			appInfo = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(),
					PackageManager.GET_META_DATA);
		}
		catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException(e);
		}
		// metaData is null when the application declares no meta-data at all. Both that case and a
		// missing key end in the exception below.
		String ret = appInfo.metaData != null ? appInfo.metaData.getString("com.dralato.sdk.AppId") : null;
		if (ret == null)
			throw new RuntimeException("The application is not configured.  Please set the com.dralato.sdk.AppId application metadata field.");
		return ret;
	}
	
  // User info

	/** @hide */
	private static void assertInitialized() {
		if (ctx == null)
			throw new IllegalStateException("BGSDK.init() must be called first");
	}
	
	/** If a user is signed in, returns information about the user.  Do not retain
	 * the return value of this method as part of your state, but call it directly each
	 * time you need to reference the user information, as the user might log in or out while
	 * you are holding on to the return value. */
	public static BGUserInfo getUserInfo() {
		assertInitialized();

		if (!BGHelpers.systemSupported())
			return null;

		JSONObject userInfo = GojiState.getUserInfo();
		if (userInfo == null) return null;

		BGUserInfo ret = new BGUserInfo();
		ret.userId = userInfo.getString("user_id");
		// An entry without user_id counts as no signed-in user, even if a username is present.
		if (ret.userId == null) return null;
		ret.userName = userInfo.getString("username");
		return ret;
	}

	/** @hide */
	private static Vector<UserInfoChangedListener> userInfoChangedListeners = new Vector<UserInfoChangedListener>();
	/** @hide */
	private static void userInfoChanged() {
		// Iterates over a copy so a listener may add or remove listeners while being notified
		// without a ConcurrentModificationException.
		Vector<UserInfoChangedListener> listeners = new Vector<UserInfoChangedListener>(userInfoChangedListeners);
		for (UserInfoChangedListener listener: listeners)
			listener.onUserInfoChanged();
	}

	// Goji button APIs

	/** Brings up the Blue Goji button overlay on the UI thread of the given activity. */
	public static void showOverlay(final Activity activity) {
		assertInitialized();

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				GojiButtonHelpers.showOverlay(activity);
			}
		});
	}
	
	/** Returns true if an app handling the Blue Goji overlay intent is installed on this device. */
	public static boolean isMyGojiInstalled() {
		// ctx is read directly with no assertInitialized, so init() must already have run.
		return ctx
				.getPackageManager()
				.resolveActivity(GojiButtonHelpers.getOverlayIntent(), 0)
				!= null;
	}

	// Listeners

	/** Adds a listener for changes to the user information.  The provided listener will be called
	 * when the results of BGSDK.getUserInfo() changes.  Immediately after adding the listener,
	 * you should call BGSDK.getUserInfo() to get the current user information.
	 * <p>
	 * Because this method adds a persistent listener, it is important to call
	 * {@link #removeUserInfoChangedListener(BGSDK.UserInfoChangedListener)}
	 * appropriately to prevent memory leaks. */
	public static void addUserInfoChangedListener(UserInfoChangedListener handler) {
		assertInitialized();

		// On unsupported systems the handler is not stored, and removal is likewise a no-op.
		if (BGHelpers.systemSupported())
			userInfoChangedListeners.add(handler);
	}

	/** Removes a listener for changes to the user information.  The provided listener will no
	 * longer be called when the results of BGSDK.getUserInfo() changes. */
	public static void removeUserInfoChangedListener(UserInfoChangedListener handler) {
		assertInitialized();

		if (BGHelpers.systemSupported())
			userInfoChangedListeners.remove(handler);
	}
}
