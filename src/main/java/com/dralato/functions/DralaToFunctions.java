/*
 * Bridges named native-extension calls from the AIR runtime to the Blue Goji SDK. Each instance is
 * bound to one method name at construction, and call dispatches on that name to the matching
 * method. Each method wraps the SDK result in an FREObject, or returns null when there is nothing
 * to return or the wrap fails. The context is cast and stored on every call before dispatch.
 */
package com.dralato.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;
import com.dralato.DralaToContext;
import com.dralato.bgdevice.BGControllerInterface;
import com.dralato.sdk.BGSDK;
import com.dralato.sdk.BGUserInfo;
import com.dralato.sdk.json.JSONObject;

public class DralaToFunctions implements FREFunction
{
	/**
	 * Set by call before dispatch, and read by Init, ReadyToShowLogin and ShowOverlay, so those
	 * methods depend on call having run first.
	 */
	DralaToContext dralaToContext;
	String _method;
	
	public DralaToFunctions(String method) 
	{
		_method = method;
	}
		
	@Override
	public FREObject call(FREContext context, FREObject[] args) 
	{
		dralaToContext = (DralaToContext)context;
		// The chain compares against string literals with ==, and a name that matches none of them
		// yields null.
		return _method == "Init" ? Init(context,args) :
				_method == "ReadyToShowLogin" ? ReadyToShowLogin(context,args) :
					_method == "ShowOverlay" ? ShowOverlay(context,args) :
						_method == "IsSupported" ? IsSupported(context,args) :
							_method == "IsMyGojiInstalled" ? IsMyGojiInstalled(context,args) :
								_method == "IsConnected" ? IsConnected(context,args) :
									_method == "AppID" ? AppID(context,args) : 
										_method == "UserInfo" ? UserInfo(context,args) :	
											_method == "ReportScore" ? ReportScore(context,args) : null;
	}
	
	public FREObject Init(FREContext context, FREObject[] args) 
	{
		BGSDK.init(dralaToContext.getActivity().getApplication());
		return null;
	}
	
	public FREObject ReadyToShowLogin(FREContext context, FREObject[] args) 
	{
		BGSDK.showOverlay(dralaToContext.getActivity());
		// showOverlay only posts the overlay to the UI thread, so createCallback runs before the
		// overlay is actually shown.
		dralaToContext.createCallback();
		return null;
	}	
	
	public FREObject ShowOverlay(FREContext context, FREObject[] args) 
	{
		BGSDK.showOverlay(dralaToContext.getActivity());
		return null;
	}

	public FREObject IsSupported(FREContext context, FREObject[] args) 
	{
		FREObject _isSupported = null;
		try
		{
			// newObject throws FREWrongThreadException when used off the runtime's thread; the
			// exception is logged and null is returned.
			_isSupported = FREObject.newObject(BGSDK.systemSupported());
		}
		catch (FREWrongThreadException e)
		{
			e.printStackTrace();
		}
		return _isSupported;
	}	
	
	public FREObject IsMyGojiInstalled(FREContext context, FREObject[] args) 
	{
		FREObject _isInstalled = null;
		try 
		{
			_isInstalled = FREObject.newObject(BGSDK.isMyGojiInstalled());
		}
		catch (FREWrongThreadException e) 
		{
			e.printStackTrace();
		}
		return _isInstalled;
	}		
	
	public FREObject IsConnected(FREContext context, FREObject[] args) 
	{
		FREObject _isConnected = null;
		try
		{
			// The null check short-circuits, so a missing controller instance reports false
			// instead of calling isConnected.
			_isConnected = FREObject.newObject(BGControllerInterface.inst() != null && BGControllerInterface.inst().isConnected());
		}
		catch (FREWrongThreadException e)
		{
			e.printStackTrace();
		}
		return _isConnected;
	}			
	
	public FREObject AppID(FREContext context, FREObject[] args) 
	{
		FREObject _appID = null;
		try 
		{
			_appID = FREObject.newObject("");
		}
		catch (FREWrongThreadException e) 
		{
			e.printStackTrace();
		}
		return _appID;
	}			
	
	public FREObject UserInfo(FREContext context, FREObject[] args) 
	{
		BGUserInfo userInfo = BGSDK.getUserInfo();
		FREObject retUserInfo = null;
		
		// With no signed-in user, null is returned; otherwise the result is a JSON string with
		// keys userId and username.
		if (userInfo != null) 
		{
			JSONObject retJSON = new JSONObject();
			retJSON.put("userId", userInfo.userId);
			retJSON.put("username", userInfo.userName);
			try 
			{
				retUserInfo = FREObject.newObject(retJSON.toString());
			} 
			catch (FREWrongThreadException e) 
			{
				e.printStackTrace();
			}
		}
		
		return retUserInfo;
	}				
	
	public FREObject ReportScore(FREContext context, FREObject[] args) 
	{
		return null;
	}				
}
