/*
 * Exposes the native-extension functions to ActionScript and relays controller events back to it
 * as status events. getFunctions maps each ActionScript name to a DralaToFunctions instance.
 * createCallback binds the shared BGControllerInterface with an IBGDeviceCallback that turns each
 * device event into a JSON string and dispatches it asynchronously under one of the event-name
 * constants. dispose unbinds it again. No events flow until createCallback has run, and a repeated
 * call does nothing while device is set.
 */
package com.dralato;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.dralato.bgdevice.BGControllerInterface;
import com.dralato.bgdevice.IBGDeviceCallback;
import com.dralato.functions.DralaToFunctions;
import com.dralato.sdk.BGSDK;
import com.dralato.sdk.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class DralaToContext extends FREContext implements BGSDK.UserInfoChangedListener
{
	/**
	 * These are the event codes passed as the first argument of dispatchStatusEventAsync; the
	 * ActionScript listener tells events apart by these strings.
	 */
	static String ON_CONNECTION = "BLUE_GOJI_ON_CONNECTION";
	static String ON_BUTTON 	= "BLUE_GOJI_ON_BUTTON";
	static String ON_AXIS 		= "BLUE_GOJI_ON_AXIS";
	static String ON_STEP 		= "BLUE_GOJI_ON_STEP";
	static String ON_STATUS 	= "BLUE_GOJI_ON_STATUS";
	static String ON_INTENSITY 	= "BLUE_GOJI_ON_INTENSITY";
	static String ON_VELOCITY 	= "BLUE_GOJI_ON_VELOCITY";
		
	/**
	 * This is the shared controller singleton, null until createCallback runs. Being non-null both
	 * blocks a second binding and tells dispose there is something to unbind.
	 */
	BGControllerInterface			device;	
	

	@Override
	public void dispose()
	{
		// Releases the binding that createCallback made, so no more events reach this context.
		if (device != null)
		{
			device.UnbindControllerService();
		}
	}

	@Override
	public Map<String, FREFunction> getFunctions()
	{
			
		// Keys are the names ActionScript calls; the string argument tells each DralaToFunctions
		// which operation to run.
		Map<String, FREFunction> functionMap = new HashMap<String, FREFunction>();

		functionMap.put("DralaToInit"			, new DralaToFunctions("Init"));
		functionMap.put("DralaToReadyToShowLogin"	, new DralaToFunctions("ReadyToShowLogin"));
		functionMap.put("DralaToShowOverlay"			, new DralaToFunctions("ShowOverlay"));
		functionMap.put("DralaToIsSupported"			, new DralaToFunctions("IsSupported"));
		functionMap.put("DralaToIsMyGojiInstalled"	, new DralaToFunctions("IsMyGojiInstalled"));
		functionMap.put("DralaToIsConnected"			, new DralaToFunctions("IsConnected"));
		functionMap.put("DralaToUserInfo"			, new DralaToFunctions("UserInfo"));
		functionMap.put("DralaToReportScore"			, new DralaToFunctions("ReportScore"));

		return functionMap;

	}
	
	public void createCallback()
	{
		// Only the first call binds; later calls keep the callback and binding already in place.
		if (device == null)
		{
			// The two-argument inst creates a Handler on the calling thread, so every callback
			// below runs on the thread that called createCallback; that thread needs a Looper, as
			// an Activity's main thread has.
			device = BGControllerInterface.inst(getActivity().getApplicationContext(), new IBGDeviceCallback()
			{
				@Override
				public void onServiceMessage(String msg)
				{			
					// Each callback builds a fresh JSON object and sends its text, so onAxis(0.5,
					// -1, 0) sends an object with x 0.5, y -1 and z 0 under ON_AXIS.
					JSONObject params = new JSONObject();
					params.put("log", 		msg);
					
					dispatchStatusEventAsync(ON_STATUS, params.toString());							
				}
				
				@Override
				public void onAxis(float x, float y, float z)
				{	
					JSONObject params = new JSONObject();
					params.put("x", 		x);
					params.put("y", 		y);
					params.put("z", 		z);
					
					dispatchStatusEventAsync(ON_AXIS, params.toString());
				}
			
				// Battery readings are not forwarded to ActionScript.
				@Override
				public void onBattery(float batt1, float batt2, float batt3)
				{
				}
	
				@Override
				public void onButton(boolean pressed, int buttonId)
				{
					JSONObject params = new JSONObject();
					params.put("pressed", 	pressed);
					params.put("buttonId", 	buttonId);
					
					dispatchStatusEventAsync(ON_BUTTON, params.toString());
				}
	
				@Override
				public void onConnection(boolean connected)
				{
					JSONObject params = new JSONObject();
					params.put("connected", connected);
					// The uuid field is always the fixed text N/A.
					params.put("uuid", 		"N/A");
					
					dispatchStatusEventAsync(ON_CONNECTION, params.toString());
				}
	
				@Override
				public void onIntensity(int value)
				{
					JSONObject params = new JSONObject();
					params.put("value", 	value);
					
					dispatchStatusEventAsync(ON_INTENSITY, params.toString());
				}
	
				@Override
				public void onStep(float value)
				{
					JSONObject params = new JSONObject();
					params.put("value", 	value);
					
					dispatchStatusEventAsync(ON_STEP, params.toString());
				}
	
			});
			
			// Binding is asynchronous: callback registration and the discovery mode are applied
			// later in onServiceConnected, so events start only after that.
			device.StartControllerService();
		}
	}

	/**
	 * User-info changes produce no event here.
	 */
	@Override
	public void onUserInfoChanged()
	{ 
	
	}
}
