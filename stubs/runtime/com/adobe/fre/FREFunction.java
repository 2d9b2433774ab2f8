// Stand-in for the Adobe AIR runtime's FREFunction (no registry serves the AIR API).
package com.adobe.fre;

public interface FREFunction
{
	FREObject call(FREContext context, FREObject[] args);
}
