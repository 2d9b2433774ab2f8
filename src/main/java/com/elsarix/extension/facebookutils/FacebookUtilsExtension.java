package com.elsarix.extension.facebookutils;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

/**
 * Main entry for the ExtensionContext. Used to create a ExtensionContext when
 * required by the AIR runtime.
 *
 */
public class FacebookUtilsExtension implements FREExtension
{
	public static FREContext context = null;
	
	@Override
	public FREContext createContext(String contextType)
	{
		Log.i("FacebookUtils", "FacebookUtils Context Created");
		// Each call replaces the static reference, so it holds only the latest context;
		// contextType is ignored.
		context = new FacebookUtilsContext();
		return context;
	}

	@Override
	public void dispose()
	{
		context = null;
	}

	@Override
	public void initialize() {}
}
