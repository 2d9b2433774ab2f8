/*
 * Exposes the SDK version string as a single public static field.
 */
package com.dralato.sdk.internal;

public class Version
{
	public static String VERSION = "1.2.7-Android";
}
