// Stand-in for Unity's UnityPlayer (the Unity engine is not rebuilt here): records each message sent
// to a Unity object so that a host or an example can read them.
package com.unity3d.player;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer
{
	/** Every message sent so far, as { object, method, message }. */
	public static final List<String[]> messages = new CopyOnWriteArrayList<String[]>();

	public static void UnitySendMessage(String object, String method, String message)
	{
		// Only records it; Unity invokes that GameObject's method.
		messages.add(new String[] { object, method, message });
	}
}
