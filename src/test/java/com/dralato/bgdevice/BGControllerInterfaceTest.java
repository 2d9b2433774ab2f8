/*
 * Tests BGControllerInterface bound to a controller service running in the same process. install()
 * makes the package manager resolve the service action and makes bindService hand back that
 * service's binder; the test then plays the device through it. In Unity mode, inst(activity),
 * every event becomes a message to UNITYOBJ, recorded in UnityPlayer.messages. In app mode,
 * inst(activity, callback), events go to an IBGDeviceCallback instead. The discovery test also
 * reads the private auto-connect timer fields to see when they run.
 */
package com.dralato.bgdevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.dralato.Hosts;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import standins.ControllerServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class BGControllerInterfaceTest
{
	private ControllerServiceStandIn controller;
	private Activity activity;

	@Before
	public void setUp()
	{
		// Reset comes first so that inst(...) builds a new interface. device-1 is bonded before
		// any binding.
		Hosts.reset();
		controller = new ControllerServiceStandIn().install(RuntimeEnvironment.getApplication());
		controller.bond("device-1");
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** The Unity messages so far, as "method message". */
	private static List<String> unity()
	{
		List<String> ret = new ArrayList<String>();
		// Every message must target UNITYOBJ; the rest is flattened to "method message" so that
		// lists can be compared.
		for (String[] message : UnityPlayer.messages)
		{
			assertEquals(BGControllerInterface.UNITYOBJ, message[0]);
			ret.add(message[1] + " " + message[2]);
		}
		return ret;
	}

	private static void awaitUnity(final String message) throws Exception
	{
		// Connection and scan results come from the device's own thread after a delay, so the
		// message is polled for rather than expected after a single idle.
		Hosts.await(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return unity().contains(message);
			}
		});
	}

	@Test
	public void unityModeSendsEveryEvent() throws Exception
	{
		BGControllerInterface bg = BGControllerInterface.inst(activity);
		bg.StartControllerService();
		// The bind completes here, and the service's greeting comes back as the first devicelog.
		Hosts.idle();
		controller.connectToBondedDevice();
		awaitUnity("devConnection 1");
		controller.press(1);
		controller.release(1);
		controller.moveAxis(ControllerEvent.Code.AXIS_X, 0.5f);
		controller.moveAxis(ControllerEvent.Code.AXIS_Z, -1f);
		controller.intensity(1.6f);
		controller.step(1);
		controller.battery(ControllerEvent.Code.BATT_LEG, 0.6f);
		controller.battery(ControllerEvent.Code.BATT_LEFT, 0.1f);
		controller.drop();

		// Batteries come back in the order leg, left, right. The right one was never reported and
		// reads -1. Battery events send no Unity message.
		assertEquals(Arrays.asList(0.6f, 0.1f, -1f), bg.getBatteryInfo());
		// Buttons come as "pressed,id", with 1 or 0 for pressed. Each axis keeps its last value,
		// so z at -1 after x at 0.5 gives 0.5,0.0,-1.0. Intensity passes as the float 1.6 here,
		// and the step as 1.0.
		assertEquals(Arrays.asList("devicelog controller service heard: testing tester", "devConnection 1",
				"devButton 1,1", "devButton 0,1", "devAxis 0.5,0.0,0.0", "devAxis 0.5,0.0,-1.0",
				"devIntensity 1.6", "devStep 1.0", "devConnection 0"), unity());
	}

	@Test
	public void discoveryConnectsPairedAndScansAfterADrop() throws Exception
	{
		BGControllerInterface bg = BGControllerInterface.inst(activity);
		// Asked for before the service binds: applied when it binds.
		bg.setDiscoveryMode(BGControllerInterface.DiscoveryMode.CONNECT_PAIRED);
		bg.StartControllerService();
		awaitUnity("devConnection 1");
		assertTrue(bg.isConnected());
		assertEquals("device-1", bg.GetUniqueId());
		assertTrue(unity().contains("devicelog attempt connecting to bonded"));
		// The connection stopped both auto-connect timers.
		assertNull(ReflectionHelpers.getField(bg, "mBondedAutoConnectTimer"));
		assertNull(ReflectionHelpers.getField(bg, "mScanAutoConnectTimer"));

		controller.drop();
		UnityPlayer.messages.clear();
		// Asking again for CONNECT_PAIRED after the drop starts nothing the test can see. No
		// message is recorded and the device stays unconnected for three device delays.
		bg.setDiscoveryMode(BGControllerInterface.DiscoveryMode.CONNECT_PAIRED);
		Thread.sleep(ControllerServiceStandIn.DEVICE_DELAY_MS * 3);
		assertEquals(new ArrayList<String>(), unity());
		assertFalse(bg.isConnected());

		bg.ClearBondedDevice();
		assertEquals(0, bg.GetNumBondedDevices());
		// The scan announces itself first. The device's "finished" status, one delay later, ends
		// discovery.
		bg.setDiscoveryMode(BGControllerInterface.DiscoveryMode.DISCOVERY_SCAN);
		awaitUnity("devicelog discovery finished, no longer trying to connect");
		assertEquals("devicelog autoconnect: scanning for bg device", unity().get(0));
		// Unbinding stops the scan timer; binding again restarts the requested mode.
		bg.UnbindControllerService();
		assertNull(ReflectionHelpers.getField(bg, "mScanAutoConnectTimer"));
		bg.StartControllerService();
		Hosts.idle();
		assertNotNull(ReflectionHelpers.getField(bg, "mScanAutoConnectTimer"));

		bg.setDiscoveryMode(BGControllerInterface.DiscoveryMode.NONE);
		// The stop request names the service component. With no device connected, the unique id is
		// empty.
		bg.StopControllerService();
		assertEquals(ControllerServiceStandIn.COMPONENT,
				org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent());
		assertEquals("", bg.GetUniqueId());
	}

	@Test
	public void appModeMapsEvents() throws Exception
	{
		final List<String> calls = new ArrayList<String>();
		// The callback records every call except service messages, connections and steps, which
		// this test does not check.
		BGControllerInterface bg = BGControllerInterface.inst(activity, new IBGDeviceCallback()
		{
			public void onServiceMessage(String msg) {}
			public void onAxis(float x, float y, float z) { calls.add("axis " + x + "," + y + "," + z); }
			public void onBattery(float batt1, float batt2, float batt3) { calls.add("battery " + batt1 + "," + batt2 + "," + batt3); }
			public void onButton(boolean pressed, int buttonId) { calls.add("button " + pressed + "," + buttonId); }
			public void onConnection(boolean connected) {}
			public void onIntensity(int value) { calls.add("intensity " + value); }
			public void onStep(float value) {}
		});
		// No battery has been reported yet. Unreported levels are -1 and do not count as low.
		assertFalse(bg.isBatteryLow());
		bg.StartControllerService();
		Hosts.idle();

		// Letter buttons map to numbers: A to 1, Y to 4. The release of BUTTON_1 gives "button
		// false,1".
		controller.send(ControllerEvent.Code.A_BUTTON, ControllerEvent.Action.ACTION_DOWN, 1);
		controller.send(ControllerEvent.Code.BUTTON_1, ControllerEvent.Action.ACTION_UP, 0);
		controller.send(ControllerEvent.Code.Y_BUTTON, ControllerEvent.Action.ACTION_DOWN, 1);
		controller.moveAxis(ControllerEvent.Code.AXIS_Y, 0.5f);
		controller.moveAxis(ControllerEvent.Code.AXIS_Z, -1f);
		controller.intensity(2.7f);
		// onBattery is called just once here, on the leg report that follows left and right. Its
		// arguments run leg, left, right.
		controller.battery(ControllerEvent.Code.BATT_LEFT, 0.5f);
		controller.battery(ControllerEvent.Code.BATT_RIGHT, 0.75f);
		assertFalse(bg.isBatteryLow());
		controller.battery(ControllerEvent.Code.BATT_LEG, 0.25f);
		Hosts.idle();

		assertEquals(Arrays.asList("button true,1", "button false,1", "button true,4", "axis 0.0,0.5,0.0", "axis 0.0,0.5,-1.0",
				"intensity 2", "battery 0.25,0.5,0.75"), calls);
		assertEquals(Arrays.asList(0.25f, 0.5f, 0.75f), bg.getBatteryInfo());
		// The battery reads as low with the leg at 0.25 but not at 0.3, while left is 0.5 and
		// right 0.75.
		assertTrue(bg.isBatteryLow());
		controller.battery(ControllerEvent.Code.BATT_LEG, 0.3f);
		assertFalse(bg.isBatteryLow());
		// In app mode the intensity of 2.7 becomes the int 2, both in onIntensity and here.
		assertEquals(2, bg.getIntensity());
		controller.press(3);
		assertTrue(bg.getButton(3));
		assertFalse(bg.getButton(2));
	}
}
