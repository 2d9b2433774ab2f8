// Stand-in for the Adobe AIR runtime's FREExtension (no registry serves the AIR API).
package com.adobe.fre;

public interface FREExtension
{
	FREContext createContext(String contextType);

	void dispose();

	void initialize();
}
