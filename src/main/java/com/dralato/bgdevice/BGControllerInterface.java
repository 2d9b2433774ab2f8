/*
 * Holds the one process-wide client of a bound controller service and forwards its events to a
 * host IBGDeviceCallback or, when none is set, as BGDeviceUnity messages. The inst overloads
 * create or reconfigure the singleton, and StartControllerService binds. onServiceConnected then
 * registers mCallback and applies the requested DiscoveryMode, which runs one of two timers that
 * keep retrying a bonded connect or a scan until onConnection arrives. Service callbacks arrive on
 * binder threads, so host callbacks are posted through mAppHandler. mIsTryingToConnect is shared
 * by the timers and callbacks so a new attempt is not started while one is pending.
 */
package com.dralato.bgdevice;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class BGControllerInterface
{
	public static final String	LOGBGINTERFACE						= "BGInterface";
	/**
	 * This is the intent action that serviceIntent resolves to find the controller service.
	 */
	public static final String CONTROLLERSERVICE 					= "com.dralato.bgdevice.CONTROLLER_SERVICE";
	/**
	 * Every BGDeviceUnity message is sent to this object name.
	 */
	public static final String	UNITYOBJ							= "BGController";
	
	/**
	 * Created by the two-argument inst on the calling thread; every host callback is posted to it.
	 * Nothing is posted while mAppCallback is null.
	 */
	private Handler											mAppHandler;
    /**
     * Each timer is non-null only while its retry loop runs; the synchronized start and stop
     * methods create and cancel it.
     */
    private Timer 											mBondedAutoConnectTimer;
	private Timer 											mScanAutoConnectTimer;

	
	/**
	 * These hold the last reported axis values, read by getAxis and combined into each onAxis
	 * call, so an update of one axis still reports all three.
	 */
	private float xAxisValue 										= 0;
	private float yAxisValue 										= 0;
	private float zAxisValue 										= 0;
	/**
	 * -1 marks a battery level not reported yet; getBatteryInfo returns these values as they are.
	 */
	private float battMotion 										= -1;
	private float battLeft 											= -1;
	private float battRight 										= -1;
	
	/**
	 * The remote proxy is non-null only between onServiceConnected and onServiceDisconnected; most
	 * methods below return a default (false, 0, empty text) when it is null.
	 */
	private IControllerService mService 							= null;
	/**
	 * Set in onServiceConnected and cleared on disconnect or unbind; UnbindControllerService calls
	 * unbindService only while it is true.
	 */
	private boolean mBound 											= false;
	/**
	 * Registered with the service in onServiceConnected. Each method picks its route by
	 * mAppCallback: when it is null, a BGDeviceUnity message is sent straight from the binder
	 * thread; otherwise the call is posted to mAppHandler.
	 */
	private IControllerServiceCallback mCallback 					= new IControllerServiceCallback.Stub()
	{
		@Override
		public void onServiceMessage(String message) throws RemoteException 
		{
			if (inst().mAppCallback == null)
			{
				BGDeviceUnity.unitySendMessage(UNITYOBJ, "devicelog", message);
			}
			else
			{
				serviceMessage(message);
			}
		}
	
		@Override
		public void onConnection(boolean isConnected) throws RemoteException
		{
			if (inst().mAppCallback == null)
			{			
				// The connection state goes out as the text 1 or 0.
				if (isConnected)
				{
					BGDeviceUnity.unitySendMessage(UNITYOBJ, "devConnection", "1");
				}
				else
				{
					BGDeviceUnity.unitySendMessage(UNITYOBJ, "devConnection", "0");
				}
			}
			else
			{
				final boolean finalIsConnected = isConnected;
				inst().mAppHandler.post(new Runnable()
				{
					public void run()
					{
						inst().mAppCallback.onConnection(finalIsConnected);
					}
				});			
			}

			//no longer trying to connect, whatever the state of the connection is...
			mInterface.mIsTryingToConnect = false;
			
			//always stop auto-connecting at this point
			StopAutoConnectBondedDevice();
			StopAutoConnectScanDevices();
		}
		
		@Override
		public void onDiscoverStatus(String status) throws RemoteException
		{
			// Only the finished status matters: it clears mIsTryingToConnect so the scan timer may
			// start another scan on its next tick, and any other status is ignored.
			if (status.equals("finished"))
			{
				//bluetooth scanning is done, can do another scan
				serviceMessage("discovery finished, no longer trying to connect");
				mIsTryingToConnect = false;
			}
		}
	
		@Override
		public void onEvent(ControllerEvent event) throws RemoteException
		{
			if (inst().mAppCallback == null)
			{
				// In the BGDeviceUnity path the stored axis and battery values are updated first,
				// so axisStr below already includes this event.
				switch (event.getCode())
				{
					case AXIS_X: xAxisValue = event.getValue(); break;
					case AXIS_Y: yAxisValue = event.getValue(); break;
					case AXIS_Z: zAxisValue = event.getValue(); break;
					case BATT_LEG: battMotion = event.getValue(); break;
					case BATT_LEFT: battLeft = event.getValue(); break;
					case BATT_RIGHT: battRight = event.getValue(); break;
				}
				// After an AXIS_Y event of 0.5 with x and z still 0, axisStr is 0.0,0.5,0.0.
				String axisStr = Float.toString(getAxis(1)) + "," + Float.toString(getAxis(2)) + "," + Float.toString(getAxis(3));
				
				switch (event.getCode())
				{
					// Each pair of codes maps to one button number, and the message is
					// pressed,number: a press of button 1 sends 1,1 and its release sends 0,1.
					// Actions other than down and up send nothing.
					case A_BUTTON:
					case BUTTON_1:
						if (event.getAction() == ControllerEvent.Action.ACTION_DOWN)
						{
							BGDeviceUnity.unitySendMessage(UNITYOBJ, "devButton", "1,1");
						}
						else if (event.getAction() == ControllerEvent.Action.ACTION_UP)
						{
							BGDeviceUnity.unitySendMessage(UNITYOBJ, "devButton", "0,1");
						}
						break;
						
					case B_BUTTON:
					case BUTTON_2:
						if (event.getAction() == ControllerEvent.Action.ACTION_DOWN)
						{
							BGDeviceUnity.unitySendMessage(UNITYOBJ, "devButton", "1,2");
						}
						else if (event.getAction() == ControllerEvent.Action.ACTION_UP)
						{
							BGDeviceUnity.unitySendMessage(UNITYOBJ, "devButton", "0,2");
						}
						break;
						
					case X_BUTTON:
					case BUTTON_3:
						if (event.getAction() == ControllerEvent.Action.ACTION_DOWN)
						{
							BGDeviceUnity.unitySendMessage(UNITYOBJ, "devButton", "1,3");
						}
						else if (event.getAction() == ControllerEvent.Action.ACTION_UP)
						{
							BGDeviceUnity.unitySendMessage(UNITYOBJ, "devButton", "0,3");
						}
						break;
						
					case Y_BUTTON:
					case BUTTON_4:
						if (event.getAction() == ControllerEvent.Action.ACTION_DOWN)
						{
							BGDeviceUnity.unitySendMessage(UNITYOBJ, "devButton", "1,4");
						}
						else if (event.getAction() == ControllerEvent.Action.ACTION_UP)
						{
							BGDeviceUnity.unitySendMessage(UNITYOBJ, "devButton", "0,4");
						}
						break;
						
					case AXIS_X:
						BGDeviceUnity.unitySendMessage(UNITYOBJ, "devAxis", axisStr);
						break;
						
					case AXIS_Y:
						BGDeviceUnity.unitySendMessage(UNITYOBJ, "devAxis", axisStr);
						break;
						
					case AXIS_Z:
						BGDeviceUnity.unitySendMessage(UNITYOBJ, "devAxis", axisStr);
						break;
						
					// Intensity and step values are sent as float text without being stored.
					case INTENSITY:
						BGDeviceUnity.unitySendMessage(UNITYOBJ, "devIntensity", Float.toString(event.getValue()));
						break;
						
					case STEP:
						BGDeviceUnity.unitySendMessage(UNITYOBJ, "devStep", Float.toString(event.getValue()));
						break;
				}
			}
			else
			{
				// This final copy lets the posted runnables read the event after onEvent returns.
				final ControllerEvent e = event;
				switch (event.getCode())
				{
					case A_BUTTON:
					case BUTTON_1:
					{
						// In the host path every case except the two side battery levels is posted
						// to mAppHandler, so the host receives events on its own thread in the
						// order they were posted.
						inst().mAppHandler.post(new Runnable()
						{
							public void run()
							{
			    				if (e.getAction() == ControllerEvent.Action.ACTION_DOWN)
			    				{
			    					inst().mAppCallback.onButton(true, 1);
			    				}
			    				else if (e.getAction() == ControllerEvent.Action.ACTION_UP)
			    				{
			    					inst().mAppCallback.onButton(false, 1);
			    				}						
							}
						});
						break;
					}
					
					case B_BUTTON:
					case BUTTON_2:
					{
						inst().mAppHandler.post(new Runnable()
						{
							public void run()
							{
			    				if (e.getAction() == ControllerEvent.Action.ACTION_DOWN)
			    				{
			    					inst().mAppCallback.onButton(true, 2);
			    				}
			    				else if (e.getAction() == ControllerEvent.Action.ACTION_UP)
			    				{
			    					inst().mAppCallback.onButton(false, 2);
			    				}						
							}
						});
						break;								
					}
					
					case X_BUTTON:
					case BUTTON_3:
					{
						inst().mAppHandler.post(new Runnable()
						{
							public void run()
							{
			    				if (e.getAction() == ControllerEvent.Action.ACTION_DOWN)
			    				{
			    					inst().mAppCallback.onButton(true, 3);
			    				}
			    				else if (e.getAction() == ControllerEvent.Action.ACTION_UP)
			    				{
			    					inst().mAppCallback.onButton(false, 3);
			    				}						
							}
						});
						break;								
					}
					
					case Y_BUTTON:
					case BUTTON_4:
					{
						inst().mAppHandler.post(new Runnable()
						{
							public void run()
							{
			    				if (e.getAction() == ControllerEvent.Action.ACTION_DOWN)
			    				{
			    					inst().mAppCallback.onButton(true, 4);
			    				}
			    				else if (e.getAction() == ControllerEvent.Action.ACTION_UP)
			    				{
			    					inst().mAppCallback.onButton(false, 4);
			    				}						
							}
						});
						break;								
					}
					
					case AXIS_X:
					{
						inst().mAppHandler.post(new Runnable()
						{
							public void run()
							{
								// The axis value is stored on the handler thread just before the
								// call, so onAxis gets this axis's newest value together with the
								// last stored values of the other two.
								BGControllerInterface bgi = inst();
								bgi.xAxisValue = e.getValue();
								bgi.mAppCallback.onAxis(bgi.xAxisValue, bgi.yAxisValue, bgi.zAxisValue);
							}
						});
						break;								
					}
					
					case AXIS_Y:
					{
						inst().mAppHandler.post(new Runnable()
						{
							public void run()
							{
								BGControllerInterface bgi = inst();
								bgi.yAxisValue = e.getValue();
								bgi.mAppCallback.onAxis(bgi.xAxisValue, bgi.yAxisValue, bgi.zAxisValue);
							}
						});
						break;					
					}
					
					case AXIS_Z:
					{
						inst().mAppHandler.post(new Runnable()
						{
							public void run()
							{
								BGControllerInterface bgi = inst();
								bgi.zAxisValue = e.getValue();
								bgi.mAppCallback.onAxis(bgi.xAxisValue, bgi.yAxisValue, bgi.zAxisValue);
							}
						});
						break;								
					}
					
					case STEP:
					{
						inst().mAppHandler.post(new Runnable()
						{
							public void run()
							{
			    				inst().mAppCallback.onStep(e.getValue());
							}
						});	
						break;								
					}
					
					case INTENSITY:
					{
						inst().mAppHandler.post(new Runnable()
						{
							public void run()
							{
			    				// The float is truncated for onIntensity, so 3.7 becomes 3.
			    				inst().mAppCallback.onIntensity((int)e.getValue());
							}
						});
						break;
					}
					
					case BATT_LEG:
					{
						// Only BATT_LEG triggers onBattery; it also reports the left and right
						// levels last stored, or -1 if none has arrived yet.
						inst().mAppHandler.post(new Runnable()
						{
							public void run()
							{
			    				BGControllerInterface bgi = inst();
			    				bgi.battMotion = e.getValue();
			    				inst().mAppCallback.onBattery(bgi.battMotion, bgi.battLeft, bgi.battRight);
							}
						});
						break;								
					}
					
					case BATT_LEFT:
					{
						// Stored at once on the binder thread without a callback; the value shows
						// up in the next onBattery.
						inst().battLeft = e.getValue();
						break;								
					}
					
					case BATT_RIGHT:
					{
						inst().battRight = e.getValue();
						break;								
					}
					
					
				}    			
			}
		}
	};
	
	
	private ServiceConnection mConnection = new ServiceConnection() 
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// This is called when the connection with the service has been
			// established, giving us the service object we can use to
			// interact with the service.  We are communicating with our
			// service through an IDL interface, so get a client-side
			// representation of that from the raw service object.
			inst().mService = IControllerService.Stub.asInterface(service);
			// This runs on the main thread when the bind completes.
			inst().mBound = true;
			try
			{
				// Registering before updateDiscoveryMode lets onConnection and onDiscoverStatus
				// reach mCallback for any attempt that the timers start.
				inst().mService.registerCallback(mCallback);		
				inst().mService.saySomething("testing tester");
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
			
			// Applies whatever mode setDiscoveryMode stored before the service was bound.
			updateDiscoveryMode();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Methods that check mService return their defaults until onServiceConnected runs
			// again.
			inst().mService = null;
			inst().mBound = false;
		}
	};
	
	/**
	 * Returns the singleton as it is, which is null before either inst overload has run.
	 */
	public static BGControllerInterface inst()	{ return mInterface; }
	
	private static BGControllerInterface mInterface;
	private BGControllerInterface() { }

	/**
	 * Selects the BGDeviceUnity path by clearing mAppCallback; mAppHandler keeps any earlier
	 * value.
	 */
	public static BGControllerInterface inst(Activity act)
	{
		if (mInterface == null)
		{
			mInterface = new BGControllerInterface();
		}
		
		mInterface.mContext = act.getApplicationContext();  
		mInterface.mAppCallback = null;
		return mInterface;
	}
	
	/**
	 * Reuses the singleton and replaces its context, handler and host callback, so the last
	 * caller's values win.
	 */
	public static BGControllerInterface inst(Context context, IBGDeviceCallback cb)
	{
		if (mInterface == null)
		{
			mInterface = new BGControllerInterface();
		}
		
		mInterface.mContext = context;		
		mInterface.mAppHandler = new Handler();
		mInterface.mAppCallback = cb;        
		return mInterface;
	}
	
	/**
	 * Passing null switches every later event to the BGDeviceUnity path; a non-null callback needs
	 * mAppHandler, which only the two-argument inst sets.
	 */
	public void setCallback(IBGDeviceCallback cb)
	{
		mInterface.mAppCallback = cb;
	}

	/**
	 * Returns false when unbound or when the remote call throws.
	 */
	public boolean isConnected()
	{
		boolean isconnect = false;
		
		if (inst().mService != null)
		{
			try
			{
				isconnect = inst().mService.isConnected();
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
		}
		return isconnect;
	}
	
	/**
	 * Ids 1, 2 and 3 select x, y and z, and any other id gives 0.
	 */
	public float getAxis(int id)
	{
		float res = 0;
		switch(id){
			case 1:
				res = xAxisValue;
				break;
			case 2:
				res = yAxisValue;
				break;
			case 3:
				res = zAxisValue;
				break;
		}
		return res;
	}
	
	/**
	 * The service is asked on each call rather than a stored value being used; the result is false
	 * when unbound or on a remote error.
	 */
	public boolean getButton(int id)
	{
		boolean buttonValue = false;
		if (inst().mService != null)
		{
			try
			{
				buttonValue = inst().mService.getButton(id);
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
		}
		return buttonValue;
	}
	
	public int getIntensity()
	{
		int intensityValue = 0;
		if (inst().mService != null)
		{
			try
			{
				intensityValue = inst().mService.getIntensity();
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
		}
		return intensityValue;
	}
	
	/**
	 * Returns a new list in the order motion, left, right, where each value is -1 until it has
	 * been reported.
	 */
	public List<Float> getBatteryInfo()
	{
		List<Float> binfo = new ArrayList<Float>();
		binfo.add(battMotion);
		binfo.add(battLeft);
		binfo.add(battRight);
		return binfo;
	}
	
	/**
	 * Low means a known level below 0.3: 0.25 is low, while 0.3 is not, and neither is -1 or the
	 * default 1 used when unbound or when the call fails.
	 */
	public boolean isBatteryLow()
	{
		float level = 1;
		if (inst().mService != null)
		{
			try
			{
				level = inst().mService.getBatteryMotion();
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
		}
		
		return (level != -1 && level < 0.3f);
	}
	
	private Context mContext = null;
	private IBGDeviceCallback mAppCallback = null;
	/**
	 * True while a connect or scan started here is pending. ConnectBondedDevice and ScanDevices
	 * set it; onConnection, a finished discovery, or a timer tick that finds a connection or no
	 * paired device clears it.
	 */
	private boolean mIsTryingToConnect = false;
	
	
	/*****
	 * Forwards a service message to the host callback on the app handler, or to Unity in Unity mode
	 */
	private static void serviceMessage(String message)
	{
		if (inst().mAppCallback == null)
		{
			BGDeviceUnity.unitySendMessage(UNITYOBJ, "devicelog", message);
			return;
		}
		final String copyMessage = message;                          
		inst().mAppHandler.post(new Runnable()
		{
			public void run()
			{
				inst().mAppCallback.onServiceMessage(copyMessage);
			}
		});
	}
		
	/**
	 * Android 5 and later bind and stop services only by explicit intents: this names the service
	 * that the package manager resolves for the action.
	 */
	private Intent serviceIntent()
	{
		Intent intent = new Intent(CONTROLLERSERVICE);
		// When nothing resolves, the intent keeps only its action.
		ResolveInfo info = inst().mContext.getPackageManager().resolveService(intent, 0);
		if (info != null)
		{
			intent.setClassName(info.serviceInfo.packageName, info.serviceInfo.name);
		}
		return intent;
	}

	public void StartControllerService()
	{
		Intent intent = serviceIntent();

		// Establish a connection with the service.
		
		try
		{
			// BIND_AUTO_CREATE creates the service if needed, and the result arrives later in
			// mConnection; any exception is printed and not passed on.
			inst().mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		} 
	}

	public void StopControllerService()
	{
		// Unbinding first unregisters the callback and stops the timers before the service itself
		// is asked to stop.
		UnbindControllerService();

		try
		{
			Log.d(LOGBGINTERFACE, "try stopping service...");
			
			Intent intent = serviceIntent();
			inst().mContext.stopService(intent);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		} 	
	}
	
	public void UnbindControllerService()
	{   
		// Doing nothing when not bound turns a second call into a no-op.
		if (inst().mBound)
		{
			// If we have received the service, and hence registered with it, then now is the time to unregister.
			if (inst().mService != null)
			{
				// The timers stop with the binding; onServiceConnected applies the mode again.
				StopAutoConnectBondedDevice();
				StopAutoConnectScanDevices();
				try
				{
					inst().mService.unregisterCallback(mCallback);
				}
				catch (RemoteException e)
				{
					e.printStackTrace();
				}
			}
			
			// Detach our existing connection.
			mInterface.mContext.unbindService(mConnection);
			mInterface.mBound = false;
		}
	}

	/**
	 * NOT_SET is the initial value and matches no case in updateDiscoveryMode, so it starts and
	 * stops nothing.
	 */
	public enum DiscoveryMode { NOT_SET, NONE, DISCOVERY_SCAN, CONNECT_PAIRED };
	
	
	DiscoveryMode requestedDiscoveryMode = DiscoveryMode.NOT_SET;
	public void setDiscoveryMode(DiscoveryMode mode)
	{
		// Only a change is applied, so setting the same mode again does not restart a timer;
		// before the bind completes the mode is just stored.
		if (mode != requestedDiscoveryMode)
		{
			requestedDiscoveryMode = mode;
			updateDiscoveryMode();
		}
	}
	
	private void updateDiscoveryMode()
	{
		if (inst().mService != null)
		{
			// Each mode stops the other loop before starting its own, so at most one retry timer
			// runs.
			switch (requestedDiscoveryMode)
			{
				case NONE:
					StopAutoConnectBondedDevice();
					StopAutoConnectScanDevices();
					break;
					
				case DISCOVERY_SCAN:
					StopAutoConnectBondedDevice();
					AutoConnectScanDevices();
					break;
					
				case CONNECT_PAIRED:
					StopAutoConnectScanDevices();
					AutoConnectBondedDevice();
					break;
			}
		}
	}

	/**
	 * Every 10 seconds, starting at once, the task tries a bonded connect when there is no
	 * connection, none is pending and at least one device is paired. It runs on the Timer's own
	 * thread, not the app thread.
	 */
	private synchronized void AutoConnectBondedDevice()
	{
		if (mBondedAutoConnectTimer == null)
		{
	        final TimerTask task = new TimerTask()
	        {
	            public void run()
	            {
	            	if (!mInterface.isConnected())
	            	{
	            		if (mInterface.GetNumBondedDevices() > 0 )
	            		{
	            			if (!mInterface.mIsTryingToConnect)
	            			{
	            				serviceMessage("attempt connecting to bonded");
	            				mInterface.ConnectBondedDevice();
	            			}
	            		}
	            		else
	            		{
	            			mInterface.mIsTryingToConnect = false;
	            			serviceMessage("autoconnect bonded: no paired devices");
	            		}
	            	}
	            }
	        };

	        mBondedAutoConnectTimer = new Timer();
	        mBondedAutoConnectTimer.scheduleAtFixedRate(task, 0, 10000);
		}
	}
	
	/**
	 * Cancel and purge drop the scheduled task, and the null field lets the next
	 * AutoConnectBondedDevice create a new timer.
	 */
	private synchronized void StopAutoConnectBondedDevice()
	{
		if (mBondedAutoConnectTimer != null)
		{
			mBondedAutoConnectTimer.cancel();
			mBondedAutoConnectTimer.purge();
			mBondedAutoConnectTimer = null;
		}
		
		try
		{
			// Runs even when no timer existed. It needs mService set, which holds for every
			// caller: updateDiscoveryMode and UnbindControllerService check it, and onConnection
			// comes from the service.
			inst().mService.stopDeviceScan();
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}		
	}
	
	public void ConnectBondedDevice()
	{
		if (inst().mService != null)
		{
			try
			{
				inst().mService.connectToBondedDevice();
				// Set only after the remote call returns, so a call that throws leaves the loop
				// free to try again on the next tick.
				mIsTryingToConnect = true;
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
		}		
	}
	
	public void ClearBondedDevice()
	{
		if (inst().mService != null)
		{
			try
			{
				inst().mService.clearBondedDevice();
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
		}		
	}

	public int GetNumBondedDevices()
	{
		int n = 0;
		
		if (inst().mService != null)
		{
			try
			{
				n = inst().mService.getNumBondedDevices();
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
		}
		return n;
	}
	
	public String GetUniqueId()
	{
		// Returns empty text when unbound or on a remote error.
		String uniqueId = "";
		
		if (inst().mService != null)
		{
			try
			{
				uniqueId = inst().mService.getUniqueId();
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
		}
		return uniqueId;
	}

	/**
	 * Every 15 seconds, starting at once, the task starts a scan unless already connected or an
	 * attempt is pending. Finding a connection clears the pending flag.
	 */
	private synchronized void AutoConnectScanDevices()
	{
		if (mScanAutoConnectTimer == null)
		{
	        final TimerTask task = new TimerTask()
	        {
	            public void run()
	            {
	            	if (!mInterface.isConnected())
	            	{
		            	if (!mInterface.mIsTryingToConnect)
		            	{
		            		serviceMessage("autoconnect: scanning for bg device");	            		
		            		mInterface.ScanDevices();
		            	}
	            	}
	            	else
	            	{
	            		mInterface.mIsTryingToConnect = false;
	            	}
	            }
	        };

	        mScanAutoConnectTimer = new Timer();
	        mScanAutoConnectTimer.scheduleAtFixedRate(task, 0, 15000);
		}
	}
	
	private synchronized void StopAutoConnectScanDevices()
	{
		if (mScanAutoConnectTimer != null)
		{
			mScanAutoConnectTimer.cancel();
			mScanAutoConnectTimer.purge();
			mScanAutoConnectTimer = null;
		}
		
		try
		{
			// As in the bonded stop, this runs even when there was no timer, so every stop also
			// asks the service to end any scan.
			inst().mService.stopDeviceScan();
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}		
	}
	
	public void ScanDevices()
	{
		if (inst().mService != null)
		{
			try
			{
				inst().mService.startDeviceScan();
				// onDiscoverStatus with finished, or onConnection, clears this again and lets the
				// timer scan once more.
				mIsTryingToConnect = true;
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
		}		
	}
}
