package com.dralato.sdk.internal;

import android.content.Context;

import com.dralato.sdk.internal.util.JS;
import com.dralato.sdk.internal.util.Observers;
import com.dralato.sdk.json.JSONObject;

public class GojiState {
	private static Context context;
	
	static final JSONObject emptyJSONObject = new JSONObject();
	private static String appId;
	private static JSONObject userInfo;
	private static String requestURL = "https://api.vendor.example/request";
	static boolean runningInService = false;
	static boolean devMode = false;
	
	public static Context getContext() {
		if (context == null)
			throw new IllegalStateException("GojiState.getContext() called, but the context was never set.");
		return context;
	}
	
	public static void setContext(Context value) {
		// Keeps the application context rather than the one passed in, so a short-lived component
		// is not held by this static field. value must not be null.
		context = value.getApplicationContext();
	}

	public static JSONObject getUserInfo() { return userInfo; }
	public static JSONObject userInfoOrBlank() { return userInfo != null ? userInfo : emptyJSONObject; }
	
	/** Sets the given user info as the local user. Triggers "userChanged" when the user ID changes. */
	public static void setUserInfo(JSONObject value) {
		// Setting equal info is a no-op, so observers are not notified.
		if (JS.jsonEqual(userInfo,  value))
			return;
		JSONObject oldUserInfo = userInfo;
		userInfo = value;
		// "userInfo" fires on any change. "userChanged" fires only when user_id differs, with a
		// null user and a missing user_id both counting as "".
		Observers.Notify(GojiState.class, "userInfo");
		
		String oldUserId = oldUserInfo == null ? "" : oldUserInfo.getString("user_id", "");
		if (!oldUserId.equals(userInfo == null ? "" : userInfo.getString("user_id", "")))
			Observers.Notify(GojiState.class, "userChanged");
	}

	public static String getAppId() { 
		return appId;
	}

	public static void setAppId(String value) { 
		appId = value; 
	}

	public static String getRequestURL() { return requestURL; }
	public static void setRequestURL(String value) {
		if (requestURL != null && requestURL.equals(value))
			return;
		requestURL = value;
		Observers.Notify(GojiState.class, "requestURL");
	}


	/** called once by the service to indicate that we're running in the service */
	public static void setInService() { runningInService = true; }

	public static void assertInService() { if (!runningInService) throw new RuntimeException("Assertion failure: expected to be running in the service"); }
	public static void assertNotInService() { if (runningInService) throw new RuntimeException("Assertion failure: expected to be not running in the service"); }

	public static boolean getDevMode() { return devMode; }

	public static void setDevMode(boolean value) {
		if (devMode == value)
			return;
		
		devMode = value;
		Observers.Notify(GojiState.class, "devMode");
	}

	/**
	 * A null state is loaded as an empty object; a missing requestURL falls back to the built-in
	 * default. Each setter notifies on its own, with userInfo last.
	 */
	public static void load(JSONObject state) {
		if (state == null)
			state = new JSONObject();
		setRequestURL(state.getString("requestURL", "https://api.vendor.example/request"));
		setDevMode(state.getBoolean("devMode"));
		setUserInfo(state.getJSONObject("userInfo"));
	}

	/** Returns a full export of all GojiState which should be preserved from the service to the main activity.
	 * However, if not trusted, the response will not contain full user info. Only user_id and username are returned.
	 * If user information is excluded, however, "userInfo" is set to JSONObject.NULL, rather than absent.
	 */
	public static JSONObject getState(boolean trusted, boolean verified) {
		// When not verified, userInfo is JSONObject.NULL whatever trusted is.
		return JS.obj(
			"userInfo", verified ? getUserInfo(trusted) : JSONObject.NULL,
			"requestURL", getRequestURL(),
			"devMode", getDevMode()			
		);
	}
	
	private static Object getUserInfo(boolean trusted) {
		JSONObject userInfo = getUserInfo();
		if (userInfo == null)
			return JSONObject.NULL;
		if (trusted)
			return userInfo;
		
		// Untrusted callers get only user_id and username; keys absent from the user info stay
		// absent.
		JSONObject untrustedUserInfo = new JSONObject();
		for (String key: new String[] { "user_id", "username" })
			if (userInfo.has(key))
				untrustedUserInfo.put(key, userInfo.get(key));
		return untrustedUserInfo;
	}

}
