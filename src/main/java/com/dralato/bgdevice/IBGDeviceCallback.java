/*
 * Declares the callbacks through which each kind of controller change reaches the app, one method
 * per kind, with buttons also telling whether they went down.
 */
package com.dralato.bgdevice;

/**
 * App-side receiver of controller events. BGControllerInterface calls it on the thread whose
 * Handler it was given.
 */
public interface IBGDeviceCallback
{
	void onServiceMessage(String msg);

	void onAxis(float x, float y, float z);

	/** Motion, left and right battery levels; -1 where not reported yet. */
	void onBattery(float batt1, float batt2, float batt3);

	void onButton(boolean pressed, int buttonId);

	void onConnection(boolean connected);

	void onIntensity(int value);

	void onStep(float value);
}
