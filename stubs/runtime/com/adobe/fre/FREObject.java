// Stand-in for the Adobe AIR runtime's FREObject (no registry serves the AIR API): a boxed value
// that the extension creates and the host reads back.
package com.adobe.fre;

public class FREObject
{
	private final Object value;

	private FREObject(Object value)
	{
		this.value = value;
	}

	public static FREObject newObject(boolean value) throws FREWrongThreadException
	{
		return new FREObject(value);
	}

	public static FREObject newObject(String value) throws FREWrongThreadException
	{
		return new FREObject(value);
	}

	public boolean getAsBool()
	{
		// A non-boolean value throws ClassCastException here; AIR throws FRETypeMismatchException.
		return (Boolean)value;
	}

	public String getAsString()
	{
		return (String)value;
	}
}
