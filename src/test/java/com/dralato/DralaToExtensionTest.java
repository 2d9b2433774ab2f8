/*
 * Drives the extension as its host would, through the FREContext that createContext returns. Each
 * named function is looked up in getFunctions() and called with no arguments. Status events that
 * the context dispatches are collected as "code level" strings. One test checks the set of
 * functions and their answers with MyGoji installed, including the user info JSON after a sign-in.
 * The other follows a bonded controller from the service's greeting through connection and input
 * events to the drop. Every test starts from Hosts.reset(), so no singleton left by an earlier
 * test leaks in.
 */
package com.dralato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.view.ViewGroup;
import android.widget.Button;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.dralato.bgdevice.ControllerEvent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

import standins.ControllerServiceStandIn;
import standins.MyGojiStandIn;

@RunWith(RobolectricTestRunner.class)
public class DralaToExtensionTest
{
	private final Application application = RuntimeEnvironment.getApplication();
	private final List<String> events = new ArrayList<String>();
	private FREContext context;
	private Activity activity;

	@Before
	public void setUp()
	{
		Hosts.reset();
		Hosts.setAppId(application, "test-app");
		// ShowOverlay's button is later looked for in this activity's content view, so this same
		// activity is set on the context.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		context = new DralaToExtension().createContext("");
		context.setActivity(activity);
		context.setStatusEventListener(new FREContext.StatusEventListener()
		{
			public void onStatusEvent(String code, String level)
			{
				events.add(code + " " + level);
			}
		});
	}

	/**
	 * Idling the main looper after the call makes any work the call posted happen before the test
	 * asserts. A name that is not in the map gives a NullPointerException here.
	 */
	private FREObject call(String name)
	{
		FREObject answer = context.getFunctions().get(name).call(context, new FREObject[0]);
		Hosts.idle();
		return answer;
	}

	@Test
	public void everyFunctionAnswersAndUserInfoFollowsMyGoji() throws Exception
	{
		MyGojiStandIn myGoji = new MyGojiStandIn().install(application);
		assertEquals(new HashSet<String>(Arrays.asList("DralaToInit", "DralaToReadyToShowLogin", "DralaToShowOverlay",
				"DralaToIsSupported", "DralaToIsMyGojiInstalled", "DralaToIsConnected", "DralaToUserInfo", "DralaToReportScore")),
				context.getFunctions().keySet());

		// Nothing is signed in yet, so UserInfo answers null. No controller service is installed
		// in this test, and IsConnected answers false.
		assertNull(call("DralaToInit"));
		assertNull(call("DralaToUserInfo"));
		assertTrue(call("DralaToIsSupported").getAsBool());
		assertTrue(call("DralaToIsMyGojiInstalled").getAsBool());
		assertFalse(call("DralaToIsConnected").getAsBool());
		assertNull(call("DralaToShowOverlay"));
		ViewGroup content = (ViewGroup)activity.findViewById(android.R.id.content);
		assertEquals("Goji", ((Button)content.getChildAt(content.getChildCount() - 1)).getText());
		assertNull(call("DralaToReportScore"));

		myGoji.signIn("u-1", "Ann");
		Hosts.idle();
		JSONObject userInfo = new JSONObject(call("DralaToUserInfo").getAsString());
		assertEquals("u-1", userInfo.getString("userId"));
		assertEquals("Ann", userInfo.getString("username"));
	}

	@Test
	public void controllerEventsBecomeStatusEvents() throws Exception
	{
		final ControllerServiceStandIn controller = new ControllerServiceStandIn().install(application);
		controller.bond("device-1");
		call("DralaToInit");
		call("DralaToReadyToShowLogin");
		// So far the only event is the service's greeting, passed on as a status event whose level
		// is JSON with a log field.
		assertEquals(Arrays.asList("BLUE_GOJI_ON_STATUS {\"log\":\"controller service heard: testing tester\"}"), events);

		controller.connectToBondedDevice();
		// The device connects on its own thread after a delay, so the test polls until the
		// connection event has arrived as the second status event.
		Hosts.await(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return events.size() == 2;
			}
		});
		assertTrue(call("DralaToIsConnected").getAsBool());
		controller.press(2);
		controller.moveAxis(ControllerEvent.Code.AXIS_Y, 0.5f);
		controller.step(1);
		controller.intensity(2.7f);
		controller.drop();
		Hosts.idle();

		// subList(1, …) skips the greeting. The uuid N/A shows as N\/A because the JSON writer
		// escapes the slash. The reported intensity of 2.7 arrives as 2, and the axis event gives
		// 0 for the axes that were not moved.
		assertEquals(Arrays.asList(
				"BLUE_GOJI_ON_CONNECTION {\"connected\":true,\"uuid\":\"N\\/A\"}",
				"BLUE_GOJI_ON_BUTTON {\"pressed\":true,\"buttonId\":2}",
				"BLUE_GOJI_ON_AXIS {\"x\":0,\"y\":0.5,\"z\":0}",
				"BLUE_GOJI_ON_STEP {\"value\":1}",
				"BLUE_GOJI_ON_INTENSITY {\"value\":2}",
				"BLUE_GOJI_ON_CONNECTION {\"connected\":false,\"uuid\":\"N\\/A\"}"),
				events.subList(1, events.size()));
	}
}
