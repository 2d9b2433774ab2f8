// The Adobe AIR host's part, run inside Robolectric (the Android host): it loads the extension,
// hands the context its activity, calls the functions by their ActionScript names and prints every
// status event, while the controller service and MyGoji stand-ins play the other apps.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREObject;
import com.dralato.DralaToExtension;
import com.dralato.bgdevice.ControllerEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standins.ControllerServiceStandIn;
import standins.MyGojiStandIn;

@RunWith(RobolectricTestRunner.class)
public class AirExample
{
	private FREContext context;

	@Test
	public void run() throws Exception
	{
		Application application = RuntimeEnvironment.getApplication();
		// The host app's manifest: <meta-data android:name="com.dralato.sdk.AppId" android:value="air-example"/>
		Bundle metaData = new Bundle();
		metaData.putString("com.dralato.sdk.AppId", "air-example");
		// Writes the bundle into the package info that Robolectric's package manager returns for
		// this package, so code reading the application's meta-data finds the app id; the same id
		// comes back as the appId extra of the intent printed after the tap.
		shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(application.getPackageName()).applicationInfo.metaData = metaData;
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Installed and bonded to one device before DralaToInit, so the extension finds the
		// service and a bonded device from its first call onward.
		ControllerServiceStandIn controller = new ControllerServiceStandIn().install(application);
		controller.bond("controller-0001");

		FREExtension extension = new DralaToExtension();
		extension.initialize();
		context = extension.createContext("");
		// DralaToShowOverlay's button is looked for below in this activity's content view.
		context.setActivity(activity);
		context.setStatusEventListener(new FREContext.StatusEventListener()
		{
			public void onStatusEvent(String code, String level)
			{
				System.out.println("status event " + code + " " + level);
			}
		});
		// A TreeSet prints the function names sorted, whatever order the map keeps them in.
		System.out.println("functions: " + new java.util.TreeSet<String>(context.getFunctions().keySet()));

		call("DralaToInit");
		call("DralaToIsMyGojiInstalled");
		// DralaToIsMyGojiInstalled runs once before this install and once after, so the two
		// answers show the check following the package's presence.
		MyGojiStandIn myGoji = new MyGojiStandIn().install(application);
		System.out.println("MyGoji installed");
		call("DralaToIsMyGojiInstalled");
		call("DralaToIsSupported");
		call("DralaToUserInfo");
		call("DralaToShowOverlay");
		ViewGroup content = (ViewGroup)activity.findViewById(android.R.id.content);
		System.out.println("Goji button now on the activity: " + (content.getChildAt(content.getChildCount() - 1) instanceof android.widget.Button));
		call("DralaToReadyToShowLogin");
		call("DralaToIsConnected");
		System.out.println("controller connects to controller-0001");
		controller.connectToBondedDevice();
		Thread.sleep(ControllerServiceStandIn.DEVICE_DELAY_MS * 3);
		idle();
		call("DralaToIsConnected");

		System.out.println("controller: button 1 and 3 pressed and released, x 0.25, y -0.5, a step, intensity 2.7");
		controller.press(1);
		controller.release(1);
		controller.press(3);
		controller.release(3);
		controller.moveAxis(ControllerEvent.Code.AXIS_X, 0.25f);
		controller.moveAxis(ControllerEvent.Code.AXIS_Y, -0.5f);
		controller.step(1);
		controller.intensity(2.7f);
		// Runs the work posted for these events, so anything they print appears before the tap
		// below.
		idle();

		// The last child of the content view is the button added by DralaToShowOverlay, as the
		// instanceof check above printed.
		android.widget.Button gojiButton = (android.widget.Button)content.getChildAt(content.getChildCount() - 1);
		gojiButton.performClick();
		// Robolectric records the started intent instead of starting an activity; its action and
		// appId extra come from the button's click handler.
		android.content.Intent started = shadowOf(activity).getNextStartedActivity();
		System.out.println("tapped \"" + gojiButton.getText() + "\", started " + started.getAction()
				+ " appId=" + started.getStringExtra("appId"));

		System.out.println("MyGoji: user-42 (Dana) signs in");
		myGoji.signIn("user-42", "Dana");
		// Idling delivers MyGoji's sign-in, and the popup it causes is read back through
		// Robolectric's latest toast.
		idle();
		System.out.println("popup: " + ShadowToast.getTextOfLatestToast());
		call("DralaToUserInfo");
		System.out.println("MyGoji: the user signs out");
		myGoji.signOut();
		idle();
		System.out.println("popup: " + ShadowToast.getTextOfLatestToast());
		call("DralaToUserInfo");
	}

	/** Calls a function by its ActionScript name and prints the answer, then lets posted work run. */
	private void call(String name)
	{
		// A name missing from the function map gives null here, and the call then fails with
		// NullPointerException; every function gets an empty argument array.
		FREObject answer = context.getFunctions().get(name).call(context, new FREObject[0]);
		idle();
		// DralaToUserInfo answers text and every other function a boolean; a null answer prints as
		// null.
		String text = answer == null ? "null" : name.equals("DralaToUserInfo") ? answer.getAsString() : String.valueOf(answer.getAsBool());
		System.out.println(name + " -> " + text);
	}

	private static void idle()
	{
		// Runs every task already due on the main looper, where posted work waits until the test
		// idles it.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
