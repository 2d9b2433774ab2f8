/*
 * Gives the AIR runtime its context: createContext builds a new DralaToContext and keeps it in a
 * static field, which dispose clears again.
 */
package com.dralato;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

/**
 * Main entry of the native extension: the AIR runtime creates it and asks it for the context that
 * ActionScript calls.
 */
public class DralaToExtension implements FREExtension
{
	/**
	 * The last context created, reachable from static code; null before createContext and after
	 * dispose.
	 */
	public static FREContext context = null;

	@Override
	public FREContext createContext(String contextType)
	{
		Log.i("DralaTo", "DralaTo Context Created");
		// Each call replaces the static reference; contextType is ignored.
		context = new DralaToContext();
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
