/*
 * Carries one controller event across processes as a Parcelable: writeToParcel flattens code,
 * action and value, and CREATOR rebuilds the event from the same three fields in the same order.
 */
package com.dralato.bgdevice;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One controller event as the controller service sends it: what changed, for buttons whether it
 * went down or up, and a value (axis position, intensity, step, battery level).
 */
public class ControllerEvent implements Parcelable
{
	public enum Code
	{
		A_BUTTON, B_BUTTON, X_BUTTON, Y_BUTTON,
		BUTTON_1, BUTTON_2, BUTTON_3, BUTTON_4,
		AXIS_X, AXIS_Y, AXIS_Z,
		INTENSITY, STEP,
		BATT_LEG, BATT_LEFT, BATT_RIGHT
	}

	public enum Action { ACTION_DOWN, ACTION_UP }

	private final Code mCode;
	/** Null for events that are not button presses. */
	private final Action mAction;
	private final float mValue;

	public ControllerEvent(Code code, Action action, float value)
	{
		mCode = code;
		mAction = action;
		mValue = value;
	}

	public Code getCode()		{ return mCode; }
	public Action getAction()	{ return mAction; }
	public float getValue()		{ return mValue; }

	@Override
	public int describeContents()
	{
		// The parcel holds no file descriptors.
		return 0;
	}

	/**
	 * Written as the code's ordinal, the action's ordinal or -1 for none, then the value; CREATOR
	 * reads them back in that order.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(mCode.ordinal());
		// Example: AXIS_X at 0.25 with no action writes 8, -1, 0.25; BUTTON_2 going up writes 5, 1
		// and then its value.
		dest.writeInt(mAction == null ? -1 : mAction.ordinal());
		dest.writeFloat(mValue);
	}

	public static final Parcelable.Creator<ControllerEvent> CREATOR = new Parcelable.Creator<ControllerEvent>()
	{
		@Override
		public ControllerEvent createFromParcel(Parcel source)
		{
			// Ordinals tie the wire format to the enums' constant order, so sender and receiver
			// need the same order; an ordinal out of range throws ArrayIndexOutOfBoundsException.
			Code code = Code.values()[source.readInt()];
			int action = source.readInt();
			return new ControllerEvent(code, action < 0 ? null : Action.values()[action], source.readFloat());
		}

		@Override
		public ControllerEvent[] newArray(int size)
		{
			return new ControllerEvent[size];
		}
	};
}
