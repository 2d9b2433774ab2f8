// The Unity host's part, run inside Robolectric (the Android host): it drives the controller library
// as Unity's C# scripts do and prints every message that reaches the Unity object, while the
// controller service stand-in plays the device.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.dralato.bgdevice.BGControllerInterface;
import com.dralato.bgdevice.ControllerEvent;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standins.ControllerServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class UnityExample
{
	/**
	 * Index of the next UnityPlayer message to print; printMessages advances it, so each message
	 * prints once across all calls.
	 */
	private int printed = 0;

	@Test
	public void run() throws Exception
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ControllerServiceStandIn controller = new ControllerServiceStandIn().install(RuntimeEnvironment.getApplication());
		controller.bond("controller-0001");

		BGControllerInterface bg = BGControllerInterface.inst(activity);
		System.out.println("StartControllerService, setDiscoveryMode(CONNECT_PAIRED) with one bonded device");
		bg.StartControllerService();
		bg.setDiscoveryMode(BGControllerInterface.DiscoveryMode.CONNECT_PAIRED);
		// Runs the work posted by starting the service and setting the mode before settle sleeps
		// for the device's answer.
		shadowOf(Looper.getMainLooper()).idle();
		settle();

		System.out.println("controller: button 1 and 3 pressed and released, x 0.25, y -0.5, z 0.75, intensity 1.6, a step, motion battery 0.6, left battery 0.1");
		controller.press(1);
		controller.release(1);
		controller.press(3);
		controller.release(3);
		controller.moveAxis(ControllerEvent.Code.AXIS_X, 0.25f);
		controller.moveAxis(ControllerEvent.Code.AXIS_Y, -0.5f);
		controller.moveAxis(ControllerEvent.Code.AXIS_Z, 0.75f);
		controller.intensity(1.6f);
		controller.step(1);
		controller.battery(ControllerEvent.Code.BATT_LEG, 0.6f);
		controller.battery(ControllerEvent.Code.BATT_LEFT, 0.1f);
		// Button 2 stays down, unlike 1 and 3, when getButton(2) and getButton(3) are read below.
		controller.press(2);
		printMessages();

		System.out.println("isConnected " + bg.isConnected() + ", GetNumBondedDevices " + bg.GetNumBondedDevices()
				+ ", GetUniqueId " + bg.GetUniqueId());
		System.out.println("getAxis " + bg.getAxis(1) + "," + bg.getAxis(2) + "," + bg.getAxis(3)
				+ ", getButton(2) " + bg.getButton(2) + ", getButton(3) " + bg.getButton(3) + ", getIntensity " + bg.getIntensity());
		System.out.println("getBatteryInfo " + bg.getBatteryInfo() + ", isBatteryLow " + bg.isBatteryLow());

		System.out.println("controller drops; setDiscoveryMode(DISCOVERY_SCAN)");
		// The device drops before the scan mode is set, so the isConnected printed after settle
		// shows the state following the disconnect.
		controller.drop();
		bg.setDiscoveryMode(BGControllerInterface.DiscoveryMode.DISCOVERY_SCAN);
		settle();
		System.out.println("isConnected " + bg.isConnected());

		System.out.println("setDiscoveryMode(NONE), StopControllerService");
		bg.setDiscoveryMode(BGControllerInterface.DiscoveryMode.NONE);
		bg.StopControllerService();
		// Robolectric records stopService calls; the intent printed is the one
		// StopControllerService sent.
		System.out.println("service stopped: " + shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
	}

	/** Waits for the timer and the device to answer, then prints what reached Unity. */
	private void settle() throws InterruptedException
	{
		Thread.sleep(ControllerServiceStandIn.DEVICE_DELAY_MS * 3);
		printMessages();
	}

	private void printMessages()
	{
		// Each entry holds the Unity object, method and message, printed in that order as a method
		// call.
		for (; printed < UnityPlayer.messages.size(); printed++)
		{
			String[] message = UnityPlayer.messages.get(printed);
			System.out.println("Unity " + message[0] + "." + message[1] + "(\"" + message[2] + "\")");
		}
	}
}
