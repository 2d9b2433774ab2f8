/*
 * Registers the named native functions the Adobe AIR runtime can call on this extension context,
 * and keeps one AdvertsManager that is created on first request and shared by every later
 * getManager call.
 */
package com.elsarix.extension.adverts;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.elsarix.extension.adverts.functions.AdvertsHideAdvertFunction;
import com.elsarix.extension.adverts.functions.AdvertsImplementationFunction;
import com.elsarix.extension.adverts.functions.AdvertsInitialisePlatformFunction;
import com.elsarix.extension.adverts.functions.AdvertsIsPlatformSupportedFunction;
import com.elsarix.extension.adverts.functions.AdvertsIsSupportedFunction;
import com.elsarix.extension.adverts.functions.AdvertsRefreshAdvertFunction;
import com.elsarix.extension.adverts.functions.AdvertsSetTestDetailsFunction;
import com.elsarix.extension.adverts.functions.AdvertsShowAdvertFunction;
import com.elsarix.extension.adverts.functions.AdvertsVersionFunction;
import com.elsarix.extension.adverts.platforms.AdvertsManager;

import java.util.HashMap;
import java.util.Map;

public class AdvertsContext extends FREContext
{
    /**
     * Static, so one value is shared across all instances of this context class.
     */
    public static String VERSION = "1.0";
    public static String IMPLEMENTATION = "Android";

    /**
     * Stays null until getManager first runs; dispose does not clear it.
     */
    private AdvertsManager _manager = null;

    /**
     * Runtime cleanup hook; here it releases nothing.
     */
    public void dispose()
    {
    }

    @Override
    public Map<String, FREFunction> getFunctions()
    {
        // Built afresh on each call, so each returned map holds new handler instances; the keys
        // are the names passed to ExtensionContext.call on the ActionScript side.
        Map<String, FREFunction> functionMap = new HashMap<String,FREFunction>();

        functionMap.put("isSupported", new AdvertsIsSupportedFunction());
        functionMap.put("version", new AdvertsVersionFunction());
        functionMap.put("implementation", new AdvertsImplementationFunction());

        functionMap.put("isPlatformSupported", new AdvertsIsPlatformSupportedFunction());
        functionMap.put("initialisePlatform", new AdvertsInitialisePlatformFunction());

        functionMap.put("showAdvert", new AdvertsShowAdvertFunction());
        functionMap.put("hideAdvert", new AdvertsHideAdvertFunction());
        functionMap.put("refreshAdvert", new AdvertsRefreshAdvertFunction());
        functionMap.put("setTestDetails", new AdvertsSetTestDetailsFunction());

        return functionMap;
    }

    public AdvertsManager getManager()
    {
        // The first call creates the manager; every later call returns that same object.
        if ( _manager == null )
        {
            _manager = new AdvertsManager();
        }
        return _manager;
    }
}
