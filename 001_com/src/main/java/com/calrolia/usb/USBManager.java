package com.calrolia.usb;

import com.calrolia.jni.CLSNativeManager;
import com.calrolia.util.CLSDefines;
import com.calrolia.util.CLSProcessUtils;
import com.calrolia.util.CLSStringUtils;
import com.calrolia.util.CLSVersion;
import com.calrolia.util.logging.CLSLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.event.EventListenerList;

/**
 * This class provides high level methods to manage the availability of USB devices across a computer network. 
 */
public class USBManager implements USBConstants, Runnable {
	
	/* USB Constants */
	
	// Name of the USB Service executable
	public static final String USB_SERVICE_BINARY_NAME = "lsusbsrvd";
	
	public static final String USB_API_LIBRARY_NAME = "liblsusbsrvapi";
	public static final String USB_WRAPPER_API_LIBRARY_NAME = "libCalroliaUSB";
	public static final CLSNativeManager.CLSNativeLibraryDescriptor USB_API_DESCRIPTOR =
		CLSNativeManager.registerNativeLibrary(USB_API_LIBRARY_NAME);
	
	/* Instance management */
	
	private static CLSLog log;
	/**
	 * Static fields initialize in textual order. The constructor runs before updateLock and
	 * invoker are assigned, and while log is still null, so it must not use them.
	 */
	private static final USBManager singleton = new USBManager();
	
	/* Lock serializing USB cache updates */
	private static final ReentrantLock updateLock = new ReentrantLock();
	
	/**
	 * A single thread, so queued shutdownImpl calls run one after another.
	 */
	private static final ExecutorService invoker = Executors.newSingleThreadExecutor(new ThreadFactory()
	{
		public Thread newThread(Runnable r)
		{
			// A daemon, so that the JVM can end once the manager is shut down
			Thread thread = new Thread(r, "USB-Invoker");
			// Without this, a pending invoker thread would keep the JVM alive.
			thread.setDaemon(true);
			return thread;
		}
	});
	
	/** Whether USB is supported in the current environment */
	private boolean bSupported = false;
	private boolean bCheckedSupported = false;
	
	// This flag indicates whether USB Manager is fully initialized
	private boolean bInitialized = false;

	/** Thread running USB monitor */
	private Thread usbThread = null;
	
	/** Actual port number */
	private int usbPort = 20020;
	
	/** Flag indicating whether the port configuration was successful */
	private boolean bPortSet = false;
	
	/** Associative container with local device entries USBDevice */
	private final HashMap<Integer, USBDevice> deviceTable = new HashMap<Integer, USBDevice>();
	
	/** Executor for dispatching events to listeners */
	private ExecutorService eventDispatcher = Executors.newSingleThreadExecutor();
	
	/** List of USB event listeners */
	private final EventListenerList usbListeners = new EventListenerList();
	
	/** Version of USB redirect library */
	private CLSVersion usbVersion = null;
	
	/** 
	 * USB shutdown thread, executed upon JVM shutdown
	 */
	private final Thread shutdownHook = new Thread("USB-ShutdownHook")
	{
		public void run()
		{
			USBManager.this.shutdown(true);
		}
	};
	
	/**
	 * Constructor is private, as this class is implemented using the singleton pattern
	 */
	private USBManager()
	{
	}
	
	
	protected void checkInit(String methodName) throws USBException
	{
		if (bInitialized == false)
		{
			// A null or empty name gives the generic message.
			if (CLSStringUtils.isStringNullOrEmpty(methodName))
			{
				throw new USBException("USB manager uninitialized");
			}
			else
			{
				throw new USBException("Unable to execute method '" + methodName + "', USB manager is uninitialized");
			}
		}
	}
	
	/**
	 * Gets the port number of USB service
	 * @return port number
	 */
	public int getUSBPort()
	{
		return usbPort;
	}
	
	/**
	 * Sets the port number of USB service
	 * @param port: the port number to use, 0 selects the default port
	 * @return <code>true</code> if the port was applied to the running USB service
	 */
	public boolean setUSBPort(int port)
	{
		if (port == 0)
		{
			// 0 selects 20020, the same value the usbPort field starts with.
			port = 20020;
		}
		
		// Returns early only when this exact port was already applied to the running service.
		// Otherwise the flag is cleared and the port is applied again.
		if (usbPort == port && bPortSet)
		{
			return true;
		}
		
		// Set the default value of bPortSet to false
		bPortSet = false;
		
		// Set the port number
		usbPort = port;
		
		// Configure USB Service, if initialized
		if (bInitialized)
		{
			if (USBManager.setPort(usbPort))
			{
				bPortSet = true;
				if (log != null)
				{
					log.logDiag("USB port: " + port);
				}
				return true;
			}
			else 
			{
				if (log != null)
				{
					log.logError("Unable to set USB port to " + port);
				}
				return false;
			}
		}
		// Before start(), the port is only stored and false is returned. start() applies usbPort
		// once the service is running.
		return false;
		
	}
	
	/**
	 * Registers a specified listener
	 * @param listener event listener
	 */
	public void addDeviceListener(final USBDeviceListener listener)
	{
		synchronized(usbListeners)
		{
			usbListeners.add(USBDeviceListener.class, listener); 
		}
	}
	
	/**
	 * Unregisters a specified listener
	 * @param listener event listener
	 */
	public void removeDeviceListener(final USBDeviceListener listener)
	{
		synchronized(usbListeners)
		{
			usbListeners.remove(USBDeviceListener.class, listener);
		}
	}
	
	/**
	 * Registers a specified listener
	 * @param listener event listener
	 */
	public void addServerListener(final USBServerListener listener)
	{
		synchronized(usbListeners)
		{
			usbListeners.add(USBServerListener.class, listener); 
		}
	}
	
	/**
	 * Unregisters a specified listener
	 * @param listener event listener
	 */
	public void removeServerListener(final USBServerListener listener)
	{
		synchronized(usbListeners)
		{
			usbListeners.remove(USBServerListener.class, listener);
		}
	}

	/**
	 * Determines whether the USB Manager has been initialized.
	 * 
	 * This method will return <code>false</code> if:
	 * <ul>
	 * <li>USB Manager has not been started</li>
	 * <li>{@link #isSupported()} returns <code>false</code></li>
	 * </ul>
	 * @return bool
	 */
	public synchronized boolean isInitialized()
	{
		return bInitialized;
	}
	
	/**
	 * Blocks until no updateUSBCache pass holds updateLock, then releases it again. Because the
	 * lock is reentrant, lockInterruptibly only raises the hold count to two, and it throws
	 * InterruptedException if this thread is already interrupted. Every acquisition is matched by
	 * an unlock, including on that path, where the finally block releases the single hold taken by
	 * lock().
	 */
	public static void sync() throws InterruptedException {
		USBManager.updateLock.lock();
		try {
			USBManager.updateLock.lockInterruptibly();
			USBManager.updateLock.unlock();
		} finally {
			USBManager.updateLock.unlock();
		}
	}
	
	/**
	 * Determines whether the USB redirect API is available on this platform, without having to start it.
	 * If the service exists and is running, then the function will also load the native wrapper library
	 * and will return <code>true</code> 
	 * @return bool
	 */
	public boolean isSupported()
	{
		// The result is cached after the first call, including a failed one. bCheckedSupported is
		// set before any check, so missing files or a stopped service are never checked again.
		if(bCheckedSupported)
		{
			return bSupported;
		}
		else
		{
			bCheckedSupported = true;
		}
		
		// Check if usb service executable exists
		File usbService = new File(CLSDefines.INSTALLATION_DIRECTORY.getAbsolutePath(), "/usb/bin/" + USB_SERVICE_BINARY_NAME);
		if (!usbService.exists())
		{
			if (log != null)
			{
				log.logDiag("USB service(" + usbService.getAbsolutePath() + ") not found");
			}
			return false;
		}
		else
		{
			if (log != null)
			{
				log.logTrace("USB service: " + usbService.getAbsolutePath());
			}
		}
		
		// Check if USB redirect api exists
		File usbServiceAPI = new File(CLSDefines.INSTALLATION_DIRECTORY.getAbsolutePath(), "/lib/" + USB_API_LIBRARY_NAME + ".so");
		if (!usbServiceAPI.exists())
		{
			if (log != null)
			{
				log.logDiag("USB API library(" + usbServiceAPI.getAbsolutePath() + ") not found");
			}
			return false;
		}
		else
		{
			if (log != null)
			{
				log.logTrace("USB API library: " + usbServiceAPI.getAbsolutePath());
			}
		}
		
		// Check if native wrapper api exists
		File usbWrapperLib = new File(CLSDefines.INSTALLATION_DIRECTORY.getAbsolutePath(), "/lib/" + USB_WRAPPER_API_LIBRARY_NAME + ".so");
		if (!usbWrapperLib.exists())
		{
			if (log != null)
			{
				log.logDiag("USB wrapper library(" + usbWrapperLib.getAbsolutePath() + ") not found");
			}
			return false;
		}
		else
		{
			if (log != null)
			{
				log.logTrace("USB wrapper library: " + usbWrapperLib.getAbsolutePath());
			}
		}
		
		// Check if USB service is running
		if (!isUSBServiceRunning())
		{
			if (log != null)
			{
				log.logError("USB service(" + USB_SERVICE_BINARY_NAME + ") is not running");
			}
			return false;
		}
		
		// All pieces of the USB service are available, attempt to load native redirect lib first, then the native wrapper
		try
		{
			if (log != null)
			{
				log.logDiag("Loading " + usbServiceAPI.getAbsolutePath());
			}
			// The redirect API is loaded before the wrapper. If either load fails, bSupported
			// stays false for the life of this instance.
			System.load(usbServiceAPI.getAbsolutePath());
			
			if (log != null)
			{
				log.logDiag("Loading " + usbWrapperLib.getAbsolutePath());
			}
			System.load(usbWrapperLib.getAbsolutePath());
			bSupported = true;
		}
		catch (NoSuchFieldError nsf)
		{
			if (log != null)
			{
				log.logError(nsf, "Installed USB library appears to be out of date");
			}
			bSupported = false;
			return bSupported;
		}
		catch (UnsatisfiedLinkError ule)
		{
			if (log != null)
			{
				log.logError(ule, "Unable to load library");
			}
			bSupported = false;
			return bSupported;
		}
		catch (Exception ex)
		{
			if (log != null)
			{
				log.logError(ex, "Unable to load native libraries");
			}
			bSupported = false;
			return bSupported;
		}
		
		return bSupported;
	}
	
	/**
	 * Gets the version of USB redirect library
	 * @return instance of CLSVersion, or <code>null</code> if USB is not supported
	 */
	public final CLSVersion getVersion()
	{
		if (usbVersion == null && this.isSupported())
		{
			int libVersion = getLibraryVersion();
			// Since >>> binds tighter than &, this reads the high 16 bits. For example, 0x00020005
			// gives major 2 and minor 5, and so version 2.5.0.0.
			int majVersion = (libVersion >>> 16 & 0xFFFF);
			int minVersion = (libVersion & 0xFFFF);
			usbVersion = new CLSVersion(majVersion, minVersion, 0, 0);
		}
		return usbVersion;
	}
	
	/**
	 * Gets the packed version number of USB redirect library
	 * @return int
	 */
	public native static int getLibraryVersion();
	
	/**
	 * Determines if the USB redirect service executable is running. The service executable is <code>lsusbsrvd</code>.
	 * @return bool
	 */
	private static boolean isUSBServiceRunning()
	{
		return (CLSProcessUtils.listProcesses(USB_SERVICE_BINARY_NAME, null, log).length > 0);
	}
	
	/**
	 * Starts the USB service
	 * Note that this function returns false when initialization fails, e.g. because the USB redirect API isn't present. 
	 * @param enableMonitoring indicates if the manager should monitor USB devices as they are hooked/unhooked 
	 * @return bool
	 */
	public synchronized boolean start(boolean enableMonitoring)
	{
		// Return immediately, if USB Manager already initialized
		if (bInitialized)
		{
			return true;
		}
		
		if (log != null)
		{
			log.logDiag("Starting USBManager");
		}
		
		// Bail-out if USB is not supported
		if (!this.isSupported())
		{
			if (log != null)
			{
				log.logWarn("USB is not supported in current environment");
			}
			return false;
		}
		
		// If USB Manager has not been initialized, then attach shutdown hook
		try
		{
			// addShutdownHook throws IllegalStateException once the JVM is shutting down. Every
			// failed start removes the hook again, so a later start() can register it without
			// error.
			Runtime.getRuntime().addShutdownHook(shutdownHook);	
		}
		catch(IllegalStateException ex)
		{
			if (log != null)
			{
				log.logTrace("Unable to start USBManager. " + ex.getMessage());
			}
			return false;
		}
		
		// Attempt to initialize the USB Manager
		try
		{
			int ver = getLibraryVersion();
			if (log != null && ver > 0)
			{
				String strVer = Integer.toHexString(ver);
				log.logInfo("USB Version: " + strVer.charAt(0) + "." + strVer.charAt(1) + "." + strVer.charAt(2) + "." + strVer.charAt(3));
			}

			// Start the USB service
			if (USBManager.startUSB())
			{
				// Configure USB service
				if (!setPort(usbPort))
				{
					if (log != null)
					{
						log.logError("Failed to set the USB port number to " + usbPort);
					}
					// This path removes the hook itself and returns early, so the removal at the
					// end of the method is not reached twice.
					stopUSB();
					Runtime.getRuntime().removeShutdownHook(shutdownHook);
					return false;
				}
				
				if (log != null)
				{
					log.logDiag("USB port number: " + usbPort);
				}
				
				// Set before the monitor thread starts, because run() and updateUSBCache() refuse
				// to work while bInitialized is false.
				bInitialized = true;
				
				// A shutdown stopped the dispatcher of the events: start it again
				if (eventDispatcher.isShutdown())
				{
					eventDispatcher = Executors.newSingleThreadExecutor();
				}
				
				// Start the USB redirector thread
				if (enableMonitoring)
				{
					this.usbThread = new Thread(this, "USB-JNI-Thread");
					usbThread.setDaemon(true);
					usbThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
					{
						public void uncaughtException(final Thread src, final Throwable cause)
						{
							if (USBManager.hasLog())
							{
								USBManager.getLog().logError(cause, "Uncaught exception in thread(%d:%s) of type " + cause.getClass().getName(), Thread.currentThread().getId(), Thread.currentThread().getName());
							}
							
							// Resume any device waiters
							synchronized(USBManager.this)
							{
								// Wakes any thread waiting on the manager's monitor, so that a
								// failed monitor thread does not leave waiters blocked.
								USBManager.this.notifyAll();
							}
						}
					});
					usbThread.start();
				}
				else
				{
					if (log != null)
					{
						log.logTrace("USB monitoring is disabled");
					}
				}
			}
		}
		catch (USBException usbe)
		{
			if (log != null)
			{
				log.logError("Unable to initialize USB API, error: " + usbe.toErrorString());
			}
			bInitialized = false;
		}
		
		if (bInitialized && log != null)
		{
			log.logTrace("USBManager started");
		}
		
		// A failed start leaves no shutdown hook, so that it may be started again
		if (!bInitialized)
		{
			Runtime.getRuntime().removeShutdownHook(shutdownHook);
		}
		return bInitialized;
	}
	
	/**
	 * Starts the USB service
	 * @return Success
	 */
	private native static boolean startUSB() throws USBException;
	
	/**
	 * Shuts down the USB service.
	 * @param bForce A flag specifying whether the USB manager should be shut down forcefully 
	 * @return <code>true</code> when USB manager is shut down successfully
	 */
	public synchronized boolean shutdown(final boolean bForce)
	{
		if(!bInitialized)
		{
			return true;
		}
		
		if (log != null)
		{
			log.logDiag("Stopping USB services");
		}
		
		// shutdownImpl always runs on the single invoker thread, so two shutdowns, including the
		// one from the shutdown hook, never overlap. The caller keeps this monitor until get()
		// returns.
		final Future<Boolean> fOperation = invoker.submit(new Callable<Boolean>()
		{
			public Boolean call() throws Exception
			{
				return USBManager.this.shutdownImpl(bForce);
			}
		});
		
		try
		{
			Boolean opResult = fOperation.get();
			// A null result counts as failure.
			boolean result = (opResult == null ? false : opResult.booleanValue());
			if (log != null)
			{
				if (result)
				{
					log.logDiag("USB services stopped");
				}
				else
				{
					log.logError("Failed to shutdown USB services");
				}
			}
			return result;
		}
		catch (InterruptedException ie)
		{
			if (log != null)
			{
				log.logError("Invocation of shutdown(" + bForce + ") was interrupted");
			}
			return false;
		}
		catch (ExecutionException ee)
		{
			if (log != null)
			{
				log.logError(ee, "An error occurred while invoking shutdown(" + bForce + ")");
			}
		}
		// Reached only after an ExecutionException, which is logged above.
		return false;
	}
	
	private boolean shutdownImpl(boolean bForce)
	{
		if(!bInitialized)
		{
			return true;
		}
		
		if (log != null)
		{
			log.logTrace((bForce ? "Forcefully" : "Gracefully") + " shutting down USB manager");
		}
		
		// Stopping the dispatcher first means listeners get no events during teardown; shutdownNow
		// also drops events that are still queued. start() creates a new dispatcher if this one
		// was shut down.
		if(!eventDispatcher.isShutdown())
		{
			eventDispatcher.shutdownNow();
		}
		
		// First shutdown the monitor lib 
		if (log != null)
		{
			log.logTrace("Stopping USB monitor");
		}
		// stopUSBMonitor is what ends runUSBMonitor() in run(), so it must come before the join
		// below, or the join would wait for a monitor loop that never returns.
		stopUSBMonitor(bForce);
	
		// Stop sharing all shared local devices
		stopSharingDevices(null);
		
		// Now wait for the USBManager thread
		if (usbThread != null && usbThread.isAlive())
		{
			if (log != null)
			{
				log.logTrace("Waiting for USBManager event thread to terminate");
			}
			
			try
			{
				// An interrupt ends the wait early, and teardown continues without the thread
				// having finished.
				usbThread.join();
			}
			catch (InterruptedException e)
			{
				/* Ignore for now */
			}
		}
		
		if (log != null)
		{
			log.logTrace("Deinitializing USB API");
		}
		
		// Stop the USB service
		if (stopUSBRedirector())
		{
			// The manager is marked uninitialized only when the native service really stopped. On
			// failure it stays initialized, and the method returns false.
			bInitialized = false;
			
			if (log != null)
			{
				log.logDiag("USB manager shutdown successfully");
			}
			
			try
			{
				// When shutdown runs from the hook itself, the JVM is already exiting, and
				// removeShutdownHook throws the IllegalStateException that is caught below.
				Runtime.getRuntime().removeShutdownHook(shutdownHook);
				if (log != null)
				{
					log.logDiag("Removed USB shutdown hook");
				}
			}
			catch(IllegalStateException ex)
			{
				// Ignore attempts to remove shutdown hook during VM shutdown
			}
		}
		else
		{
			if (log != null)
			{
				log.logError("Failed to shut down USB manager, last error: " + getLastErrorDetail());
			}
		}
		
		// Return the status of bInitialized flag
		return !bInitialized;
	}
	
	/**
	 * Stops the USB service
	 * @return Success
	 */
	private native static boolean stopUSB();
	
	public static boolean stopUSBRedirector()
	{
		return stopUSB();
	}
	
	private native void stopUSBMonitor(boolean force);

	/**
	 * Gets the snapshot of device entries
	 * @param devList collection of device entries
	 * @return Success
	 */
	public boolean getDeviceListSnapshot(Collection<USBDevice> devList)
	{
		if (!bInitialized || devList == null)
		{
			return false;
		}
		
		try
		{
			if (log != null)
			{
				log.logDiag("getDeviceListSnapshot: enter");
			}

			// The caller's collection is cleared before the table is read. When the manager is
			// uninitialized, it is returned untouched.
			devList.clear();
			synchronized(deviceTable)
			{
				Iterator<Map.Entry<Integer, USBDevice>> ite = deviceTable.entrySet().iterator();
				while(ite.hasNext())
				{
					Map.Entry<Integer, USBDevice> entry = ite.next();
					int hDevice = entry.getKey().intValue();
					USBDevice dev = entry.getValue();
					// Null entries are purged from the table while it is being copied.
					if(dev == null)
					{
						if (log != null)
						{
							log.logDiag("Unable to get device object for handle(" + hDevice + "), removing from table");
						}
						ite.remove();
					}
					else
					{
						if(dev.isSupported())
						{
							devList.add(dev);
						}
						else
						{
							if (log != null)
							{
								log.logDiag("Skipping unsupported " + dev.toString());
							}
						}
					}
				}
			}
		}
		finally
		{
			if (log != null)
			{
				log.logDiag("getDeviceListSnapshot: exit");
			}
		}
		// Returns true only if at least one supported device was copied.
		return (!devList.isEmpty());
	}
	
	/**
	 * Gets the list of USB devices on the local computer.
	 * This call queries the USB redirect service to obtain the current list of devices, and so it
	 * is not as fast as building a list from {@link #deviceTable internal device list}.   
	 * @return Array of USBDevice instances
	 * @see {@link #deviceTable}
	 */
	public USBDevice[] getLocalDevices() 
	{
		if (!bInitialized)
		{
			if (log != null)
			{
				log.logError("Attempting to get USB device list, while uninitialized");
			}
			// Null, not an empty array, signals both the uninitialized state and a query failure.
			return null;
		}
		
		try
		{
			return USBServer.LOCAL.getDevicesImpl();
		}
		catch (USBException usbe)
		{
			if (log != null)
			{
				log.logError(usbe, "getLocalDevices: Unable to get list of local USB devices");
			}
			return null;
		}
	}
	
	/**
	 * Stops sharing all shared local devices.
	 * If {@link com.calrolia.usb.USBDeviceFilter filter} is provided, then only shared devices that match it will be unshared. 
	 * 
	 * @param filter optional filter that may be used to select shared devices (may be null)
	 * @return always <code>true</code>; failures to unshare individual devices are only logged
	 */
	public boolean stopSharingDevices(USBDeviceFilter filter)
	{
		List<USBDevice> devices = new ArrayList<USBDevice>();
		// False means either uninitialized or no supported devices, and both are treated as
		// nothing left to unshare.
		if (!getDeviceListSnapshot(devices))
		{
			if (log != null)
			{
				log.logDiag("No USB devices found");
			}
			return true;
		}
		
		int numUnshared = 0, numTotal = 0;
		for (USBDevice dev : devices)
		{
			if (dev.hasSharedState() && (filter==null || filter.matches(dev)))
			{
				numTotal++;
				try
				{
					if (log != null)
					{
						log.logDiag("Unsharing USB device: " + dev);
					}
					
					// A device counts as unshared only when unshare() returns without throwing.
					dev.unshare();
					numUnshared++;
				}
				catch (USBException usbe)
				{
					// Log exception and continue attempting to unshare the remaining devices
					if (log != null)
					{
						log.logError(usbe, "Unable to unshare USB device(" + dev.getHandle() + ")");
					}
				}
			}
		}
		
		// Log the unsharing summary
		if (numTotal > 0 && log != null)
		{
			log.logDiag("Unshared " + numUnshared + " of " + numTotal + " local devices successfully");
		}
		return true;
	}
	
	void dispatchDeviceChangedEvent(final USBDeviceChangedEvent evt)
	{
		if(evt == null)
		{
			return;
		}
		
		// Check if any listeners are registered
		if(usbListeners != null && 
			usbListeners.getListenerCount() > 0 && 
			!eventDispatcher.isShutdown() && 
			!eventDispatcher.isTerminated())
		{
			// getListenerCount counts server listeners too, so the device listener array can still
			// be empty. It is captured here, so later registrations do not receive this event.
			final USBDeviceListener[] devListeners = usbListeners.getListeners(USBDeviceListener.class);
			if (devListeners.length == 0)
			{
				return;
			}
			eventDispatcher.execute(new Runnable()
			{
				public void run()
				{
					// Dispatch the device changed event
					for (USBDeviceListener listener : devListeners)
					{
						listener.deviceChanged(evt);
					}
				}
			});
		}
	}
	
	/**
	 * Refreshes the cache of local USB devices and notifies the registered device listeners
	 * about recognized, changed and removed devices.
	 * @return bool value indicating whether updating list of USB devices resulted in any device entry changes
	 */
	boolean updateUSBCache()
	{
		if(!bInitialized)
		{
			if (log != null)
			{
				log.logError("USB cache update called prior initialization");
			}
			return false;
		}
			
		if (log != null)
		{
			log.logDiag("Updating USB cache");
		}
		try
		{
			// Serializes whole cache updates against each other and against sync(). The
			// deviceTable monitor guards only the individual table accesses below.
			USBManager.updateLock.lock();
			USBDevice[] devices = null;
			try
			{
				devices = USBServer.LOCAL.getDevicesImpl();
				if (devices == null)
				{
					if (log != null)
					{
						log.logWarn("updateUSBCache: list of devices is empty");
					}
					// A null list leaves the cache and the listeners untouched, as does the
					// USBException below.
					return false;
				}
				
				if (log != null)
				{
					log.logDiag("Found " + devices.length + " USB devices");
				}
			}
			catch (USBException ex)
			{
				// Return false, leaving the cache untouched
				if (log != null)
				{
					log.logError(ex, "updateUSBCache: Unable to get list of local USB devices");
				}
				return false;
			}
			
			final List<USBDeviceChangedEvent> stateEvents = new ArrayList<USBDeviceChangedEvent>();
			final List<USBDeviceRemovedEvent> removalEvents = new ArrayList<USBDeviceRemovedEvent>();
			final List<USBDeviceRecognizedEvent> recognizedEvents = new ArrayList<USBDeviceRecognizedEvent>();
			
			boolean	bChanged = false;
			
			for (int i=0; i<devices.length; i++)
			{
				USBDevice dev = devices[i];
				if(dev == null)
				{
					if (log != null)
					{
						log.logError("Null device found at index(" + i + ") of " + devices.length + " devices");
					}
					continue;
				}
				
				if (dev.isSupported())
				{
					if (log != null)
					{
						log.logDiag("Found supported device(" + dev.getHandle() + "), " + dev.getDescription());
					}

					boolean found = false;
					
					// Perform all remove & insert operations into / from the device table as a single atomic operation
					USBDeviceChangedEvent stateEvent;
					synchronized(deviceTable)
					{
						found = deviceTable.containsKey(dev.getHandle());
						if (found)
						{
							// Swap the freshly listed device for the cached instance, so refresh()
							// updates the object already held by the table and by listeners, and
							// events keep referring to that same instance.
							dev = deviceTable.get(dev.getHandle());
						}
						stateEvent = null;
					}
					
					try
					{
						// refresh() is called outside the deviceTable monitor. If it fails,
						// stateEvent stays null, so a known device reports no change this pass.
						stateEvent = dev.refresh();
					}
					catch (USBException ex)
					{
						// If there was a problem getting the updated info, just ignore until next iteration
						if (log != null)
						{
							log.logError(ex, "Failed to update device(" + dev.getHandle() + ") info");
						}
					}

					if (found)
					{
						// Only a real state transition is reported. A refresh that returns the
						// same old and new state is ignored.
						if (stateEvent != null && stateEvent.getOldState() != stateEvent.getNewState())
						{
							if (!bChanged)
							{
								bChanged = true;
							}
							stateEvents.add(stateEvent);
							if (log != null)
							{
								log.logDiag("USB device(" + dev.getHandle() + ") state " + stateEvent.getOldState() + " -> " + stateEvent.getNewState());
							}
						}
					}
					else
					{
						// This must reset the cached state of the device
						dev.resetUserData();
						
						synchronized(deviceTable)
						{
							deviceTable.put(dev.getHandle(), dev);
						}
						if (!bChanged)
						{
							bChanged = true;
						}
						recognizedEvents.add(new USBDeviceRecognizedEvent(dev));
						if (log != null)
						{
							log.logDiag("Added " + dev.getSummary());
						}
					}
				}
				else
				{
					if (log != null)
					{
						log.logDiag("Ignoring unsupported " + dev.getSummary());
					}
				}
			}
			
			// Remove devices that are no longer in the list from the cache
			Iterator<Map.Entry<Integer, USBDevice>> ite;
			synchronized(deviceTable)
			{
				ite = deviceTable.entrySet().iterator();
			
				while(ite.hasNext())
				{
					Map.Entry<Integer, USBDevice> entry = ite.next();
					int hDevice = entry.getKey().intValue();
					// Determine if this device exists in the original list of devices obtained from the USB Redirector
					boolean	bExists = listContainsDevice(devices, hDevice);
					// A device missing from the new list is dropped from the table. A device still
					// listed but in the UNPLUGGED state stays in the table, yet it still falls
					// through to a removal event, and it does so again on every pass while it
					// stays UNPLUGGED.
					if (!bExists)
					{
						ite.remove();
					}
				
					// Determine if the device has the UNPLUGGED state, if not - then keep it there
					USBDevice dev = entry.getValue();
					if (bExists && dev.getState() != USBDeviceState.UNPLUGGED)
					{
						continue;
					}
				
					if (!bChanged)
					{
						bChanged = true;
					}
				
					removalEvents.add(new USBDeviceRemovedEvent(dev));
				
					if (log != null)
					{
						log.logDiag("Removed " + dev.toString());
					}
				}
			}
			
			if (	usbListeners != null && 
					usbListeners.getListenerCount() > 0 && 
					!eventDispatcher.isShutdown() && 
					!eventDispatcher.isTerminated())
			{
				// The listener array is a snapshot taken now, so listeners registered after this
				// point miss this batch. Each listener receives the changed, then removed, then
				// recognized events, on the single dispatcher thread.
				final USBDeviceListener[] devListeners = usbListeners.getListeners(USBDeviceListener.class);
				int eventCount = stateEvents.size() + removalEvents.size() + recognizedEvents.size();
				if(devListeners.length > 0 && eventCount > 0)
				{
					eventDispatcher.execute(new Runnable()
					{
						public void run()
						{
							// Dispatch the device changed event
							for (USBDeviceListener listener : devListeners)
							{
								for (USBDeviceChangedEvent evt : stateEvents)
								{
									listener.deviceChanged(evt);
								}
								
								for (USBDeviceRemovedEvent evt : removalEvents)
								{
									listener.deviceRemoved(evt);
								}
								
								for (USBDeviceRecognizedEvent evt : recognizedEvents)
								{
									listener.deviceRecognized(evt);
								}
							}
						}
					});
				}
			}
			
			if (log != null && !bChanged)
			{
				log.logDiag("No changes made to USB device cache");
			}
			// The result reflects table changes whether or not any listener was notified.
			return bChanged;
		}
		finally
		{
			USBManager.updateLock.unlock();
		}
	}

	/**
	 * Invokes the native monitor USB devices
	 */
	native private void runUSBMonitor() throws USBException;
	
	/**
	 * Returns when runUSBMonitor returns. Errors are logged here and not rethrown.
	 */
	public void run()
	{
		try
		{
			// Runs the native USB monitor until it is stopped
			this.runUSBMonitor();
			if (log != null)
			{
				log.logTrace("USB Manager monitor thread finished");
			}
		}
		catch (USBException usbe)
		{
			if (log != null)
			{
				log.logError(usbe, "Unable to start USB monitor");
			}
		}
		catch (Throwable t)
		{
			if (log != null)
			{
				log.logError(t, "USB manager: exception " + t.getMessage());
			}
		}
	}
	
	/**
	 * Determines if a device with a specific handle is contained in an array of devices.
	 * @param devices array of devices
	 * @param hDevice the actual device handle to search for
	 * @return bool
	 */
	private static boolean listContainsDevice(USBDevice[] devices, int hDevice)
	{
		// A null array contains no device.
		if (devices != null)
		{
			for (USBDevice dev : devices)
			{
				if (dev != null && dev.getHandle() == hDevice)
				{
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Gets the singleton instance of USBManager
	 * @return USBManager instance
	 */
	public static USBManager getInstance()
	{
		return USBManager.singleton;
	}
	
	static synchronized CLSLog getLog()
	{
		return USBManager.log;
	}

	/**
	 * Uses a {@link com.calrolia.util.logging.CLSLog log} instance for logging operational messages
	 * @param newLog a {@link com.calrolia.util.logging.CLSLog log} instance
	 */
	public static synchronized void setLog(final CLSLog newLog)
	{
		USBManager.log = newLog;
	}

	public static synchronized boolean hasLog()
	{
		return (USBManager.log != null);
	}

	public static String getLastErrorDetail()
	{
		int errors[] = getLastErrorCodes();
		if (errors != null)
		{
			// For example, codes {5, 2} give "error 5, extra error: 2", and a single code gives
			// "error 5".
			return "error "+errors[0]+(errors.length>1 ? ", extra error: "+errors[1] : "");
		}
		else
		{
			return "Unknown error, unable to retrieve error codes";
		}
	}

	public static String getErrorString(int usbError)
	{
	    switch (usbError){
	        case ERROR_SUCCESS:
				return "Success";
				
			case ERROR_ACCESS_DENIED:
				return "Access denied";
				
			case ERROR_DEVICE_STATE:
				return "Device state error";
				
			case ERROR_UNBIND_DEVICE:
				return "Unbind device failed";
				
			case ERROR_BIND_DEVICE:
				return "Bind device failed";
				
			case ERROR_INVALID_PARAMETER:
				return "Invalid parameter";
				
			case ERROR_DEVICE_REINITIALIZATION_NEEDED:
				return "Device reinitialization needed";
				
			case ERROR_LICENSE_QUOTA_EXCEEDED:
				return "License quota exceeded";
				
		    case ERROR_ALREADY_EXISTS:
		        return "Already exists";
		        
		    case ERROR_FILE_NOT_FOUND:
		        return "File not found";
		        
		    case ERROR_INVALID_STATE:
		        return "Invalid state";
		        
		    case ERROR_DEVICE_NOT_AVAILABLE:
		        return "Device not available";
		        
		    case ERROR_DEVICE_IN_USE:
		        return "Device is in use";
		        
		    case ERROR_DEVICE_NOT_CONNECTED:
		        return "Device not connected";
		        
		    case ERROR_TIMEOUT:
		        return "Timeout";
		        
		    case ERROR_CRC:
		        return "CRC failed";
		        
		    case ERROR_FILE_OFFLINE:
		        return "File offline";
		        
		    case ERROR_CONNECTION_COUNT_LIMIT:
		        return "Connection count limit exceeded";
				
			case ERROR_OLD_WIN_VERSION:
				return "Old windows version";
				
			case ERROR_CONNECTION_REFUSED:
				return "Connection refused";
			
			case ERROR_INVALID_HANDLE:
				return "Invalid handle";
				
			case ERROR_ALREADY_REGISTERED:
				return "Already registered";
				
			case ERROR_INVALID_ACCESS:
				return "Invalid access";
				
			case ERROR_DEVICE_DOES_NOT_EXIST:
				return "Device does not exist";
				
			case ERROR_INVALID_FUNCTION:
				return "Invalid function";
				
			case ERROR_DEV_NOT_FOUND:
				return "Dev not found";
				
			case ERROR_BAD_COMMAND:
				return "Bad command";

			case ERROR_SERVICE_CANNOT_ACCEPT_CTRL:
				return "Service cannot accept control";
				
			case ERROR_PARTIAL_COPY:
				return "Partial copy error, buffer too small";
				
			case ERROR_IPC:
				return "IPC error";
				
			case ERROR_MUTEX:
				return "Mutex error";
				
			case ERROR_INIT_STATUS_NEEDED:
				return "Init status needed";
				
			case ERROR_ALREADY_INITIALIZED:
				return "Already initialized";

			case ERROR_INSTALL_PACKAGE_VERSION:
				return "Install package version error";

			case ERROR_TOO_MANY_SESS:
				return "Too many sessions";

			case ERROR_CALLBACK_SUPPLIED_INVALID_DATA:
				return "Callback supplied invalid data";

		}
		// Codes not listed above, including any added later, map to this text.
		return "Unknown Error";
	}
	
	/**
	 * Sets the port number of the USB Redirector Service
	 * @param port port number
	 * @return Success
	 */
	native static boolean setPort(int port);
	
	/**
	 * Gets the last error code set by native library
	 * @return error code
	 */
	native public static int getLastError();
	
	/**
	 * Gets the last error codes set by native library
	 * @return error codes
	 */
	native public static int[] getLastErrorCodes();
}
