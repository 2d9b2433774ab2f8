/*
 * Holds string identifiers for two advert platforms as shared static fields.
 */
package com.elsarix.extension.adverts.platforms;

public class AdvertPlatform
{
    static public String ADVERT_PLATFORM_IAD = "iAd";
    static public String ADVERT_PLATFORM_ADMOB = "admob";
}
