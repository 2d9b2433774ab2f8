/*
 * Tests GojiState, the SDK's process-wide store of the request URL, dev mode and user info. load()
 * imports a JSON object or, given null, restores the defaults, and getState exports the state.
 * Changes to the user info are announced through Observers under two keys. "userInfo" fires for
 * any change of content, "userChanged" only when the user_id differs.
 */
package com.dralato.sdk.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import com.dralato.Hosts;
import com.dralato.sdk.internal.util.JS;
import com.dralato.sdk.internal.util.Observers;
import com.dralato.sdk.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GojiStateTest
{
	/**
	 * Counts per key: index 0 for userInfo, index 1 for userChanged.
	 */
	private final int[] notified = new int[2];

	@Before
	public void setUp()
	{
		Hosts.reset();
	}

	@Test
	public void stateExportAndImport() throws Exception
	{
		GojiState.load(new JSONObject("{\"requestURL\":\"https://example.test/r\",\"devMode\":true,"
				+ "\"userInfo\":{\"user_id\":\"u-1\",\"username\":\"Ann\",\"user_token\":\"secret\"}}"));

		// getState(true, true) keeps user_token. getState(false, true) drops it, leaving user_id
		// and username. getState(true, false) gives JSONObject.NULL for userInfo.
		JSONObject trusted = GojiState.getState(true, true);
		assertEquals("secret", trusted.getJSONObject("userInfo").getString("user_token"));
		assertEquals("https://example.test/r", trusted.getString("requestURL"));
		assertEquals(true, trusted.getBoolean("devMode"));
		assertEquals("{\"user_id\":\"u-1\",\"username\":\"Ann\"}", GojiState.getState(false, true).getJSONObject("userInfo").toString());
		assertSame(JSONObject.NULL, GojiState.getState(true, false).get("userInfo"));

		GojiState.load(null);
		// The defaults after load(null) are the fixed request URL, dev mode off and no user.
		assertEquals("https://api.vendor.example/request", GojiState.getRequestURL());
		assertFalse(GojiState.getDevMode());
		assertEquals(null, GojiState.getUserInfo());
	}

	@Test
	public void userChangedFiresOnlyWhenTheUserIdChanges()
	{
		count("userInfo", 0);
		count("userChanged", 1);
		GojiState.setUserInfo(JS.obj("user_id", "u-1", "username", "Ann"));
		assertNotified(1, 1);
		// Equal content in another key order.
		GojiState.setUserInfo(JS.obj("username", "Ann", "user_id", "u-1"));
		assertNotified(1, 1);
		GojiState.setUserInfo(JS.obj("user_id", "u-1", "username", "Anne"));
		assertNotified(2, 1);
		// Clearing the user counts as a user change as well.
		GojiState.setUserInfo(null);
		assertNotified(3, 2);
	}

	private void count(String key, final int index)
	{
		// This test is registered as the owner. Hosts.reset() clears the observer map, so
		// registrations made by earlier tests are not counted.
		Observers.Observe(GojiState.class, this, key, new Runnable()
		{
			public void run()
			{
				notified[index]++;
			}
		});
	}

	private void assertNotified(int userInfo, int userChanged)
	{
		assertEquals(userInfo, notified[0]);
		assertEquals(userChanged, notified[1]);
	}
}
