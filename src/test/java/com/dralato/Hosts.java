/*
 * Puts the process-wide singletons of the SDK and the controller library back to their starting
 * state. It also writes the AppId meta-data that the SDK reads at init, and runs Robolectric's
 * paused main looper, either once or repeatedly until a condition holds. Tests call reset() in
 * setUp before anything else, and call setAppId before BGSDK.init.
 */
package com.dralato;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import com.dralato.bgdevice.BGControllerInterface;
import com.dralato.sdk.BGSDK;
import com.dralato.sdk.internal.GojiState;
import com.dralato.sdk.internal.util.Observers;
import com.unity3d.player.UnityPlayer;

import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.concurrent.Callable;

/** Test helpers: each test starts as a new process would, and waits for the device's threads. */
public class Hosts
{
	/** Clears the static state of the SDK and the controller library. */
	public static void reset()
	{
		// This is done before the field below is nulled, while the old instance can still be
		// reached.
		if (BGControllerInterface.inst() != null)
		{
			BGControllerInterface.inst().setDiscoveryMode(BGControllerInterface.DiscoveryMode.NONE);
		}
		// With these fields nulled, the next inst(...) and BGSDK.init build their state anew.
		ReflectionHelpers.setStaticField(BGControllerInterface.class, "mInterface", null);
		ReflectionHelpers.setStaticField(BGSDK.class, "ctx", null);
		((Map<?, ?>)ReflectionHelpers.getStaticField(Observers.class, "observers")).clear();
		// load(null) brings GojiState back to its defaults: no user and dev mode off.
		GojiState.load(null);
		UnityPlayer.messages.clear();
	}

	/** The host's manifest meta-data com.dralato.sdk.AppId. */
	public static void setAppId(Application application, String appId)
	{
		Bundle metaData = new Bundle();
		metaData.putString("com.dralato.sdk.AppId", appId);
		// Any earlier meta-data Bundle is replaced outright, not merged.
		shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(application.getPackageName()).applicationInfo.metaData = metaData;
	}

	public static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until condition holds, for up to 5 s. */
	public static void await(Callable<Boolean> condition) throws Exception
	{
		// The 10 ms sleep gives threads off the main looper time to post their work. An exception
		// thrown by the condition propagates to the test.
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(10))
		{
			idle();
			if (condition.call())
			{
				return;
			}
		}
		fail("condition not met in 5 s");
	}
}
