// Stand-in for the controller service, the other app that drives the fitness controller (a device,
// not rebuilt here). It answers every call from its own state and lets an example or a test play
// the device: bond, connect or drop, press buttons, move axes, report steps, intensity and battery.
package standins;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.RemoteException;

import com.dralato.bgdevice.BGControllerInterface;
import com.dralato.bgdevice.ControllerEvent;
import com.dralato.bgdevice.IControllerService;
import com.dralato.bgdevice.IControllerServiceCallback;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

public class ControllerServiceStandIn extends IControllerService.Stub
{
	public static final ComponentName COMPONENT = new ComponentName("com.dralato.controllerservice", "com.dralato.controllerservice.ControllerService");

	/** How long the device takes to connect or to finish a scan. */
	public static final long DEVICE_DELAY_MS = 100;

	private final List<IControllerServiceCallback> callbacks = new CopyOnWriteArrayList<IControllerServiceCallback>();
	private final List<String> bondedDevices = new CopyOnWriteArrayList<String>();
	private final Set<Integer> heldButtons = new CopyOnWriteArraySet<Integer>();
	private volatile String connectedDevice = null;
	private volatile int intensity = 0;
	private volatile float batteryMotion = -1;

	/** Installs the service as Android would: the package manager resolves its action, and
	 * bindService hands over this binder. */
	public ControllerServiceStandIn install(Application application)
	{
		shadowOf(application.getPackageManager()).addServiceIfNotPresent(COMPONENT);
		shadowOf(application.getPackageManager()).addIntentFilterForService(COMPONENT, new IntentFilter(BGControllerInterface.CONTROLLERSERVICE));
		shadowOf(application).setComponentNameAndServiceForBindService(COMPONENT, this);
		return this;
	}

	// The device's side

	public void bond(String deviceId)
	{
		bondedDevices.add(deviceId);
	}

	/** The connected device goes out of reach. */
	public void drop() throws RemoteException
	{
		connectedDevice = null;
		for (IControllerServiceCallback callback : callbacks)
		{
			callback.onConnection(false);
		}
	}

	/** Button 1 to 4 goes down. */
	public void press(int button) throws RemoteException
	{
		heldButtons.add(button);
		send(ControllerEvent.Code.valueOf("BUTTON_" + button), ControllerEvent.Action.ACTION_DOWN, 1);
	}

	public void release(int button) throws RemoteException
	{
		heldButtons.remove(button);
		send(ControllerEvent.Code.valueOf("BUTTON_" + button), ControllerEvent.Action.ACTION_UP, 0);
	}

	/** axis is AXIS_X, AXIS_Y or AXIS_Z. */
	public void moveAxis(ControllerEvent.Code axis, float value) throws RemoteException
	{
		send(axis, null, value);
	}

	public void step(float value) throws RemoteException
	{
		send(ControllerEvent.Code.STEP, null, value);
	}

	public void intensity(float value) throws RemoteException
	{
		intensity = (int)value;
		send(ControllerEvent.Code.INTENSITY, null, value);
	}

	/** battery is BATT_LEG (the motion unit), BATT_LEFT or BATT_RIGHT. */
	public void battery(ControllerEvent.Code battery, float level) throws RemoteException
	{
		if (battery == ControllerEvent.Code.BATT_LEG)
		{
			batteryMotion = level;
		}
		send(battery, null, level);
	}

	/** Any event the device reports, to every registered callback. */
	public void send(ControllerEvent.Code code, ControllerEvent.Action action, float value) throws RemoteException
	{
		ControllerEvent event = new ControllerEvent(code, action, value);
		for (IControllerServiceCallback callback : callbacks)
		{
			callback.onEvent(event);
		}
	}

	/** The device answers on the service's own thread, after the call that asked has returned. */
	private static void later(final Runnable answer)
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					Thread.sleep(DEVICE_DELAY_MS);
				}
				catch (InterruptedException e)
				{
					return;
				}
				answer.run();
			}
		}).start();
	}

	// IControllerService

	@Override
	public void registerCallback(IControllerServiceCallback cb)
	{
		callbacks.add(cb);
	}

	@Override
	public void unregisterCallback(IControllerServiceCallback cb)
	{
		callbacks.remove(cb);
	}

	@Override
	public void saySomething(String message) throws RemoteException
	{
		for (IControllerServiceCallback callback : callbacks)
		{
			callback.onServiceMessage("controller service heard: " + message);
		}
	}

	@Override
	public boolean isConnected()
	{
		return connectedDevice != null;
	}

	@Override
	public boolean getButton(int id)
	{
		return heldButtons.contains(id);
	}

	@Override
	public int getIntensity()
	{
		return intensity;
	}

	@Override
	public float getBatteryMotion()
	{
		return batteryMotion;
	}

	/** Nothing new is in range: the scan finishes a moment later. */
	@Override
	public void startDeviceScan()
	{
		later(new Runnable()
		{
			public void run()
			{
				for (IControllerServiceCallback callback : callbacks)
				{
					try
					{
						callback.onDiscoverStatus("finished");
					}
					catch (RemoteException e)
					{
						e.printStackTrace();
					}
				}
			}
		});
	}

	@Override
	public void stopDeviceScan()
	{
	}

	/** The first bonded device connects a moment later, as a real one would. */
	@Override
	public void connectToBondedDevice()
	{
		later(new Runnable()
		{
			public void run()
			{
				if (!bondedDevices.isEmpty())
				{
					connectedDevice = bondedDevices.get(0);
					for (IControllerServiceCallback callback : callbacks)
					{
						try
						{
							callback.onConnection(true);
						}
						catch (RemoteException e)
						{
							e.printStackTrace();
						}
					}
				}
			}
		});
	}

	@Override
	public void clearBondedDevice()
	{
		bondedDevices.clear();
	}

	@Override
	public int getNumBondedDevices()
	{
		return bondedDevices.size();
	}

	/** The connected device's id, empty when none is connected. */
	@Override
	public String getUniqueId()
	{
		String device = connectedDevice;
		return device == null ? "" : device;
	}
}
