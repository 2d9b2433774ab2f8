/*
 * Supplies the AIR runtime with the native functions that ActionScript can call by name, mapping
 * each name to a handler in getFunctions, and carries a public Facebook field that other code can
 * set and read through this context.
 */
package com.elsarix.extension.facebookutils;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.elsarix.extension.facebookutils.functions.FacebookUtilsBeginLoginFunction;
import com.elsarix.extension.facebookutils.functions.FacebookUtilsImplementationFunction;
import com.elsarix.extension.facebookutils.functions.FacebookUtilsIsSupportedFunction;
import com.elsarix.extension.facebookutils.functions.FacebookUtilsVersionFunction;
import com.facebook.android.Facebook;

import java.util.HashMap;
import java.util.Map;

public class FacebookUtilsContext extends FREContext
{
																	
	public  static String VERSION								= "1.0";
	public  static String IMPLEMENTATION						= "Android";
	/**
	 * Never assigned in this class, so it stays null until other code sets it.
	 */
	public Facebook facebook;


	
	
	@Override
	public void dispose()
	{
	}
		
	
	/**
	 * Create an entry function dictionary.
	 */
	@Override
	public Map<String, FREFunction> getFunctions()
	{
		Map<String, FREFunction> functionMap = new HashMap<String, FREFunction>();
        functionMap.put("isSupported", 				new FacebookUtilsIsSupportedFunction());        
        functionMap.put("version", 					new FacebookUtilsVersionFunction());
        functionMap.put("implementation", 			new FacebookUtilsImplementationFunction());
        // Reuses the isSupported handler, so "supportsSSO" returns the same answer as
        // "isSupported".
        functionMap.put("supportsSSO", 				new FacebookUtilsIsSupportedFunction());	
        
        functionMap.put("beginLogin", 				new FacebookUtilsBeginLoginFunction());	
        
        
        return functionMap;
	}
}
