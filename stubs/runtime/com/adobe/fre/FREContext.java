// Stand-in for the Adobe AIR runtime's FREContext (no registry serves the AIR API): only the members
// the extension calls, plus the two hooks through which a host hands over its activity and hears
// the status events.
package com.adobe.fre;

import android.app.Activity;

import java.util.Map;

public abstract class FREContext
{
	/** What the host registers to receive the status events that the context dispatches. */
	public interface StatusEventListener
	{
		void onStatusEvent(String code, String level);
	}

	private Activity activity;
	private StatusEventListener statusEventListener;

	public abstract Map<String, FREFunction> getFunctions();

	public abstract void dispose();

	public Activity getActivity()
	{
		return activity;
	}

	/** Host side: the activity that runs the AIR application. */
	public void setActivity(Activity activity)
	{
		this.activity = activity;
	}

	/** Host side: where dispatched status events go. */
	public void setStatusEventListener(StatusEventListener listener)
	{
		statusEventListener = listener;
	}

	/**
	 * Calls the listener at once on the calling thread, or drops the event if none is set; AIR
	 * delivers it asynchronously.
	 */
	public void dispatchStatusEventAsync(String code, String level)
	{
		if (statusEventListener != null)
		{
			statusEventListener.onStatusEvent(code, level);
		}
	}
}
