/*
 * Passes object, method and message straight to UnityPlayer.UnitySendMessage, adding nothing on
 * the way.
 */
package com.dralato.bgdevice;

import com.unity3d.player.UnityPlayer;

/**
 * Sends controller events to a Unity object as string messages.
 */
public class BGDeviceUnity
{
	public static void unitySendMessage(String object, String method, String message)
	{
		UnityPlayer.UnitySendMessage(object, method, message);
	}
}
