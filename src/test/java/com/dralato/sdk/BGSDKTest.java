/*
 * Tests BGSDK through the static calls a host app makes: init with the Application, showOverlay on
 * an activity, getUserInfo and the user info listeners. MyGoji is installed to sign users in and
 * out. Other tests check the exceptions that init and getUserInfo throw. They also check that a
 * system below the supported API level keeps no user and no listeners, and that user info without
 * a user id counts as no user. Each test starts from Hosts.reset(), so BGSDK.ctx is null and init
 * runs anew.
 */
package com.dralato.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dralato.Hosts;
import com.dralato.sdk.internal.GojiButtonHelpers;
import com.dralato.sdk.internal.GojiState;
import com.dralato.sdk.internal.util.JS;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standins.MyGojiStandIn;

@RunWith(RobolectricTestRunner.class)
public class BGSDKTest
{
	private final Application application = RuntimeEnvironment.getApplication();

	/** Counts its calls. */
	private static class Listener implements BGSDK.UserInfoChangedListener
	{
		int calls = 0;

		@Override
		public void onUserInfoChanged()
		{
			calls++;
		}
	}

	@Before
	public void setUp()
	{
		Hosts.reset();
	}

	@Test
	public void gojiButtonOpensOverlayAndSignInReachesListeners()
	{
		Hosts.setAppId(application, "app-1");
		MyGojiStandIn myGoji = new MyGojiStandIn().install(application);
		// The sign-in happens before init, so the user seen below can only come from state fetched
		// during init.
		myGoji.signIn("u-8", "Max");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		BGSDK.init(application);
		BGSDK.showOverlay(activity);
		Hosts.idle();
		// The state asked for at init.
		assertEquals("u-8", BGSDK.getUserInfo().userId);

		ViewGroup content = (ViewGroup)activity.findViewById(android.R.id.content);
		View button = content.getChildAt(content.getChildCount() - 1);
		// The Goji button is the last child added to the content view. Clicking it starts the
		// overlay activity with the manifest's AppId as an extra.
		assertEquals("Goji", ((Button)button).getText().toString());
		button.performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(GojiButtonHelpers.ACTION_OVERLAY, started.getAction());
		assertEquals("app-1", started.getStringExtra(GojiButtonHelpers.EXTRA_APP_ID));

		Listener kept = new Listener();
		Listener removed = new Listener();
		BGSDK.addUserInfoChangedListener(kept);
		BGSDK.addUserInfoChangedListener(removed);
		// This listener is removed before any change, so it must see no call. kept is called once
		// per change: the sign-in here and the sign-out below.
		BGSDK.removeUserInfoChangedListener(removed);
		myGoji.signIn("u-9", "Zoe");
		Hosts.idle();
		assertEquals("u-9", BGSDK.getUserInfo().userId);
		assertEquals("Zoe", BGSDK.getUserInfo().userName);
		assertEquals(1, kept.calls);
		assertEquals(0, removed.calls);
		assertEquals("Signed in as Zoe", ShadowToast.getTextOfLatestToast());

		myGoji.signOut();
		Hosts.idle();
		assertNull(BGSDK.getUserInfo());
		assertEquals(2, kept.calls);
		assertEquals("Signed out", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void initRules()
	{
		// getUserInfo is tried first, before any init. The AppId meta-data is never set in this
		// test, so the last init fails for lack of it.
		try
		{
			BGSDK.getUserInfo();
			fail("getUserInfo before init");
		}
		catch (IllegalStateException e)
		{
			assertEquals("BGSDK.init() must be called first", e.getMessage());
		}
		try
		{
			BGSDK.init(null);
			fail("init(null)");
		}
		catch (RuntimeException e)
		{
			assertEquals("Application must not be null", e.getMessage());
		}
		try
		{
			BGSDK.init(application);
			fail("init without the AppId meta-data");
		}
		catch (RuntimeException e)
		{
			assertTrue(e.getMessage().contains("The application is not configured"));
		}
	}

	@Test
	public void unsupportedSystemKeepsNoUserAndNoListeners()
	{
		int sdk = Build.VERSION.SDK_INT;
		// API level 13 counts as unsupported, and init then succeeds without any AppId meta-data.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 13);
		BGSDK.init(application);
		GojiState.setUserInfo(JS.obj("user_id", "u-1"));
		// The state does hold a user, yet getUserInfo answers null.
		assertNull(BGSDK.getUserInfo());
		Listener listener = new Listener();
		BGSDK.addUserInfoChangedListener(listener);

		// The same process later runs supported: the listener added before was not kept.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		// ctx is cleared so that init runs anew, as it does after Hosts.reset().
		BGSDK.ctx = null;
		Hosts.setAppId(application, "app-1");
		BGSDK.init(application);
		// The user stored in GojiState while the system was unsupported is seen now.
		assertEquals("u-1", BGSDK.getUserInfo().userId);
		GojiState.setUserInfo(JS.obj("user_id", "u-2"));
		assertEquals(0, listener.calls);
	}

	@Test
	public void stateWithoutUserIdIsNoUser()
	{
		Hosts.setAppId(application, "app-1");
		BGSDK.init(application);
		// Only username is set; without user_id there is no user.
		GojiState.setUserInfo(JS.obj("username", "Zoe"));
		assertNull(BGSDK.getUserInfo());
	}
}
