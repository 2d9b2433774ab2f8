/*
 * Checks that the AIDL Proxy and Stub classes of IControllerService and IControllerServiceCallback
 * carry every argument and answer through Parcels. remote() hides each Stub behind a plain Binder,
 * so asInterface cannot hand back the object itself. It builds a Proxy instead, whose calls go
 * through transact. The callback is checked with null and non-null events, then the service with
 * callback registration, queries and unregistration.
 */
package com.dralato.bgdevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standins.ControllerServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class BinderTest
{
	/** A binder of another process: calls reach the stub only as parcels. */
	private static IBinder remote(final Binder stub)
	{
		// This Binder has no interface attached, so queryLocalInterface finds nothing and
		// asInterface falls back to a Proxy. onTransact passes the parcels on unchanged.
		return new Binder()
		{
			@Override
			protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
			{
				return stub.transact(code, data, reply, flags);
			}
		};
	}

	@Test
	public void callsRoundTripThroughProxyAndStub() throws Exception
	{
		final List<Object> received = new ArrayList<Object>();
		IControllerServiceCallback.Stub callback = new IControllerServiceCallback.Stub()
		{
			public void onServiceMessage(String message) { received.add(message); }
			public void onConnection(boolean isConnected) { received.add(isConnected); }
			public void onDiscoverStatus(String status) { received.add(status); }
			public void onEvent(ControllerEvent event) { received.add(event); }
		};
		IControllerServiceCallback callbackProxy = IControllerServiceCallback.Stub.asInterface(remote(callback));
		callbackProxy.onConnection(true);
		// A null event must come out as null, and so must a null action inside an event.
		callbackProxy.onEvent(null);
		callbackProxy.onEvent(new ControllerEvent(ControllerEvent.Code.AXIS_Z, null, -0.5f));
		callbackProxy.onServiceMessage("hello");
		assertEquals(true, received.get(0));
		assertNull(received.get(1));
		ControllerEvent event = (ControllerEvent)received.get(2);
		assertEquals(ControllerEvent.Code.AXIS_Z, event.getCode());
		assertNull(event.getAction());
		assertEquals(-0.5f, event.getValue(), 0);
		assertEquals("hello", received.get(3));

		ControllerServiceStandIn service = new ControllerServiceStandIn();
		service.bond("device-7");
		IControllerService serviceProxy = IControllerService.Stub.asInterface(remote(service));
		// What asInterface returned is the Proxy, not the service object.
		assertFalse(serviceProxy.asBinder() instanceof IControllerService);
		serviceProxy.registerCallback(callback);
		// The event reaches the callback as the fifth item, after the four sent above.
		service.press(4);
		assertEquals(ControllerEvent.Action.ACTION_DOWN, ((ControllerEvent)received.get(4)).getAction());
		assertTrue(serviceProxy.getButton(4));
		assertFalse(serviceProxy.getButton(1));
		assertEquals(1, serviceProxy.getNumBondedDevices());
		// No leg battery has been reported, so the answer is -1. No device is connected, so the id
		// is empty.
		assertEquals(-1f, serviceProxy.getBatteryMotion(), 0);
		assertEquals("", serviceProxy.getUniqueId());
		serviceProxy.unregisterCallback(callback);
		service.press(2);
		// After unregistering, press(2) adds nothing and the count stays at 5.
		assertEquals(5, received.size());
	}
}
