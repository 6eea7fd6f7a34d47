package com.calrolia.jni;

import com.calrolia.jni.linux.CLSLinuxLibManager;
import com.calrolia.jni.mac.CLSMacLibManager;
import com.calrolia.jni.unix.CLSUnixLibManager;
import com.calrolia.jni.windows.CLSWindowsLibManager;
import com.calrolia.installer.CLSOperatingSystem;
import com.sun.jna.Library;
import com.sun.jna.Native;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Manage the native libraries: registration of JNI and JNA library descriptors, loading of libraries together with their
 * dependencies, tracking of library users and access to the platform-specific library managers.
 */
public class CLSNativeManager {

	/** Whether we have JNA present as library or not. */
	private static final boolean bJNAPresent = isJNAPresent();
	
	/** The name of a class only available in the JNA library. */
	private static final String JNA_CLASS_NAME = "com.sun.jna.Library";

	//-------------------------------------------------
	// -------- Native-specific static fields --------
	//-------------------------------------------------
	
	/** The windows library manager managing and referencing the libraries used by windows. */
	private static CLSWindowsLibManager windowsLibs = null;
	/** The unix library manager managing and referencing the libraries used by Unix OSs. */
	private static CLSUnixLibManager unixLibs = null;
	/** The mac library manager managing and referencing the libraries used by Mac OS. */
	private static CLSMacLibManager macLibs = null;
	/** The linux library manager managing and referencing the libraries used by Linux OSs. */
	private static CLSLinuxLibManager linuxLibs = null;

	/** The lower-case names of the external libraries which have been loaded so far. */
	private static final Set<String>	loadedExternalLibraries = new HashSet<String>();		
	/** Mapping between native library ID to the current descriptor. */
	private static final Map<String, CLSNativeLibraryDescriptor>	nativeLibraries = new HashMap<String, CLSNativeLibraryDescriptor>();
	/** Mapping between the native library id and its current users. */
	private static final Map<String, Set<Object>>		objectsUsingLibraries = new HashMap<String, Set<Object>>();

	
	//-------------------------------------------------
	//-------- Library loading conditions -------------
	//-------------------------------------------------

	/** Basic platform condition for loading libraries */	
	public static final LibraryCondition	WINDOWS_CONDITION = LibraryCondition.newPlatformCondition(CLSOperatingSystem.WINDOWS);	
	/** Basic platform condition for loading libraries */	
	public static final LibraryCondition LINUX_CONDITION = LibraryCondition.newPlatformCondition(CLSOperatingSystem.LINUX);		
	/** Basic platform condition for loading libraries */	
	public static final LibraryCondition UNIX_CONDITION = LibraryCondition.newPlatformCondition(CLSOperatingSystem.UNIX);	
	/** Basic platform condition for loading libraries */	
	public static final LibraryCondition	MAC_CONDITION = LibraryCondition.newPlatformCondition(CLSOperatingSystem.MACOS);
	
	/** Calrolia Library Descriptor loaded on all OSs */
	public static final CLSNativeLibraryDescriptor	CALROLIA_LIBRARY_DESCRIPTOR = registerNativeLibrary("CalroliaJNI");
	
	//-------------------------------------------------------------
	//----------------------- Static methods ----------------------
	//-------------------------------------------------------------

	/** 
	 * Check whether JNA is present on the current system.
	 * 
	 * @return {@code true} if JNA is present on the system, {@code false} otherwise.
	 */
	public static boolean hasJNA() {
		// Fixed when the class initialises; JNA added to the class path later is not seen.
		return bJNAPresent;
	}
	
	/**
	 * Register a new native library under the specified name.
	 * 
	 * @param libname
	 *            The library to search for
	 * @return The new descriptor for the registered library. Note that the library is <b>not</b> loaded.
	 * @exception IllegalStateException
	 *                If a library descriptor identified by the specified name has already been registered.
	 */
	public static synchronized CLSNativeLibraryDescriptor registerNativeLibrary(String libname) throws IllegalStateException {
		// Also called during class initialisation for CALROLIA_LIBRARY_DESCRIPTOR, so
		// nativeLibraries must stay declared above that field. Names here are case-sensitive,
		// unlike in loadExternalLibrary.
		if(nativeLibraries.containsKey(libname))
			throw new IllegalStateException("Unable to register native library(" + libname + ")");
		
		// No dependencies and an empty condition list, so this library counts as loadable on every
		// OS.
		CLSNativeLibraryDescriptor	descriptor = new CLSNativeLibraryDescriptor(libname, null, null);
		
		nativeLibraries.put(descriptor.libName, descriptor);
		
		return descriptor;
	}

	/**
	 * Register a new JNA library. The library name parameter will be simply passed to the JNA library loader which will
	 * search for the requested library.
	 * 
	 * @param <T> Type of the JNA library class. Must implement the <code>com.sun.jna.Library</code> interface!!!
	 * @param libname
	 *            The library to search for
	 * @param libBinding
	 *            The JNA class to use for the specified library
	 * @param libOptions
	 *            The options to use for the native library
	 * @param conditions
	 *            The conditions under which the library may be loaded.
	 * @return The new JNA LibraryDescriptor for the registered library
	 * @exception IllegalStateException
	 *                If a library with the same name is already registered
	 */
	public static synchronized <T> JNALibraryDescriptor<T> registerJNALibrary(String libname, Class<? extends Library> libBinding,
			Map libOptions, LibraryCondition... conditions) throws IllegalStateException {
		if(nativeLibraries.containsKey(libname))
			throw new IllegalStateException("Unable to register JNA library(" + libname + ")");
		
		// libOptions is a raw Map and is handed to JNA unchanged.
		@SuppressWarnings({ "rawtypes", "unchecked" })
		JNALibraryDescriptor<T>	descriptor = 
			new JNALibraryDescriptor<T>(libname, libBinding, libOptions, conditions);
		
		nativeLibraries.put(descriptor.libName, descriptor);
		
		return descriptor;
	}

	/**
	 * Register a new JNA library. This function is a shorthand version of
	 * {@link #registerJNALibrary(String, Class, Map, LibraryCondition...)} without library options.
	 * 
	 * @param libname
	 *            The library to search for
	 * @param libBinding
	 *            The JNA class to use for the specified library
	 * @return The new JNA LibraryDescriptor for the registered library
	 * @exception IllegalStateException
	 *                If a library with the same name is already registered
	 */
	public static synchronized JNALibraryDescriptor registerJNALibrary(String libname, Class<? extends Library> libBinding, LibraryCondition... conditions)
			throws IllegalStateException {
		// Null options make loadNative use the two-argument Native.loadLibrary.
		return registerJNALibrary(libname, libBinding, null, conditions);
	}

	/**
	 * Load an external library via System.loadLibrary. If the library is already loaded, nothing will be done.
	 * 
	 * @param libname
	 *            The library to load via System.loadLibrary
	 * @exception SecurityException
	 *                If a the security manager prevents the library from being loaded
	 * @exception UnsatisfiedLinkError
	 *                If the library could not be found or loaded for some reason.
	 */
	public static synchronized void loadExternalLibrary(String libname) throws SecurityException, UnsatisfiedLinkError {
		// Convert the library name
		String	lcName = libname.toLowerCase();
		
		// Check if the library is already loaded
		if(loadedExternalLibraries.contains(lcName)) {
			// Names are compared lower-cased, so "Foo" and "foo" are loaded once, under whichever
			// spelling came first.
			return;
		}
		
		// Load the library
		System.loadLibrary(libname);
		// Recorded only after System.loadLibrary returns; a failed load throws before this and can
		// be tried again.
		loadedExternalLibraries.add(lcName);
	}
	
	/** @return The native descriptor identified by the given ID, or {@code null} if none. */
	public static synchronized CLSNativeLibraryDescriptor getNativeLibrary(String id) {
		return nativeLibraries.get(id);
	}
	
	/**
	 * Load a native library identified by the descriptor. If the library is already loaded or in the process of being loaded,
	 * nothing will be done and the same descriptor will be returned. External dependencies are loaded first, then the
	 * internal dependencies are looked up by name among the registered libraries and loaded.
	 * 
	 * <p>
	 * Also notice that basic dependency-cycles will be prevented. If a library depends on itself, i.e. it
	 * contains itself in its list of dependencies or in one of its dependencies, the method call will find it and throw the
	 * appropriate exception.
	 * </p>
	 * 
	 * @param desc
	 *            The descriptor of the native library to load
	 * @return The loaded descriptor.
	 * @throws IllegalArgumentException
	 *             If the specified native library descriptor is null.
	 * @throws UnsupportedLibraryException
	 * 				If the library is not loadable on the current machine.
	 * @throws LibraryNotFoundException
	 *             If the library or one of its dependencies could not be found or loaded
	 * @throws CyclicDependencyException
	 *             If there is a dependency-cycle.
	 * @throws DependencyException
	 *             If an external dependency could not be loaded because permission was denied
	 */
	@SuppressWarnings("rawtypes")
	public static synchronized CLSNativeLibraryDescriptor loadNativeLibrary(CLSNativeLibraryDescriptor desc)
			throws IllegalArgumentException, LibraryNotFoundException, CyclicDependencyException, DependencyException, UnsupportedLibraryException {
		// Check arguments
		if (desc == null) {
			throw new IllegalArgumentException("Unable to load null native library descriptor");
		}
		
		// Check whether we are loading the right library for the current platform
		if(!desc.isLoadable()) {
			// Checked before the loaded flag, so a descriptor failing its conditions throws even
			// if it was loaded before.
			throw new UnsupportedLibraryException(desc, "Unable to load native library(" + desc.libName + "), not unsupported " +
					"on the current OS(" + CLSOperatingSystem.getOS() + ")");
		}

		// Check if the library is already loaded or is currently in the process of being loaded
		if(desc.bLoaded || desc.bLoading) {
			// The lock is re-entrant, so a dependency chain that leads back here on the same
			// thread returns at once; that caller gets a descriptor that is not loaded yet.
			return desc;
		}
		// Mark the native library as in the process of loading
		desc.bLoading = true;
		
		// Order: external dependencies, then the cycle check, which also fails on an unregistered
		// internal dependency at any depth, then internal dependencies, then the library itself,
		// so each dependency is linked before the library needing it.
		try {
			// Load external dependencies
			for(String extDep : desc.externalDependencies) {
				// Null entries in the external list are skipped.
				if(extDep == null) {
				 	continue;
				}
			
				try {
					// External libraries are shared by name across descriptors, so one already
					// loaded for another descriptor is not loaded again.
					loadExternalLibrary(extDep);
				} catch (SecurityException se) {
					throw new DependencyException(desc, se, "Unable to load external dependency ("
							+ extDep + ") because permission was denied");
				} catch (UnsatisfiedLinkError ule) {
					throw new LibraryNotFoundException(desc, ule, "Unable to find external library: " + extDep);
				}
			}
		
			// Check internal dependencies for cyclic dependencies
			checkDependencies(desc, null, new HashSet<String>());

			// For each of the dependencies check if there is already a library descriptor and if so, load it
			for(String depId : desc.internalDependencies) {
				CLSNativeLibraryDescriptor	depDesc = nativeLibraries.get(depId);
				if(depDesc == null) {
					throw new LibraryNotFoundException(desc, "Unable to find internal native library dependency: " + depId);
				}
			
				// Load the native library if it is not already loaded or is not in the process of being loaded
				if(!depDesc.bLoaded && !depDesc.bLoading) {
					// A failing dependency ends this load; dependencies loaded before it stay
					// loaded.
					loadNativeLibrary(depDesc);
				}
			}
		
			// Load the native library using the specified way of loading the library
			try {
				// Dispatches on the descriptor type: System.loadLibrary for plain descriptors, JNA
				// for JNALibraryDescriptor.
				desc.loadNative();
			} catch (UnsatisfiedLinkError ule) {
				throw new LibraryNotFoundException(desc, ule, "Unable to find library: " + desc.libName);
			} catch (SecurityException se) {
				throw new LibraryNotFoundException(desc, se, "Cannot load library (" + desc.libName + ") because access is denied");
			}
			
			// Set only after loadNative returns, so any exception above leaves the library
			// unloaded.
			desc.bLoaded = true;
		} finally {
			// A failed load may be tried again
			desc.bLoading = false;
		}
		
		return desc;
	}

	/**
	 * Load a JNA library descriptor.
	 * 
	 * @param <T> Type of the JNA library class.
	 * @param desc The JNA library descriptor.
	 * 
	 * @throws LibraryNotFoundException If the library could not be found or an error occured which prevented the library from being loaded
	 * @throws CyclicDependencyException If the library has cyclic dependencies
	 * @throws UnsupportedLibraryException	If the specified library is not supported on the current OS
	 */
	public static <T> JNALibraryDescriptor<T> loadJNALibrary(JNALibraryDescriptor<T> desc) throws IllegalArgumentException, LibraryNotFoundException, 
		CyclicDependencyException, DependencyException, UnsupportedLibraryException {
		if (desc == null) {
			throw new IllegalArgumentException("Unable to load null JNA library descriptor");
		}
		if (!(desc instanceof JNALibraryDescriptor)) {
			throw new IllegalArgumentException("The specified native library (" + desc.libName + ") is not a valid JNA library, " +
					"it is a regular native library");
		}
		// Locking happens inside loadNativeLibrary; the cast holds because it returns the
		// descriptor it was given.
		return (JNALibraryDescriptor) CLSNativeManager.loadNativeLibrary(desc);
	}
		
	/** Walk the internal dependencies of the named library (or of {@code lib} if none is named) looking for {@code lib}. */
	private static void checkDependencies(CLSNativeLibraryDescriptor lib, String libName, Set<String> visited) throws LibraryNotFoundException, CyclicDependencyException {
		// lib is the library being loaded and stays the same through the recursion; libName names
		// the library being walked, null meaning lib itself. Example: loading A with A -> B -> C
		// -> A throws while walking C, with C as the conflicting library.
		CLSNativeLibraryDescriptor	desc;
		if(libName == null) {
			desc = lib;
		}
		else {
			desc = nativeLibraries.get(libName);
			if(desc == null) {
				// Any unregistered dependency in the tree fails here, before anything is loaded.
				throw new LibraryNotFoundException(lib, null, "Unable to find library descriptor for library(" + libName + ")");
			}
		}
		for(String internalDependency : desc.internalDependencies) {
			// Check for cyclic dependencies
			if(lib.libName.equals(internalDependency)) {
				throw new CyclicDependencyException(lib, desc, "Cyclic dependency detected in library (" + desc.libName
						+ ") while loading library: " + lib.libName);
			}
			// Check for cyclic dependencies recursively, each library once: a cycle that does not hold lib is
			// reported when one of its libraries is loaded
			if(visited.add(internalDependency)) {
				checkDependencies(lib, internalDependency, visited);
			}
		}
	}
	
	/**
	 * Add a new user for the specified library.
	 * 
	 * @param libName
	 *            The library name. 
	 */
	public static synchronized void addLibraryUser(String libName, Object obj) {
		// Check whether we have a library descriptor for the specified library
		if(!nativeLibraries.containsKey(libName)) {
			// Users can be recorded only for registered names; the user set is created on the
			// first one.
			throw new IllegalArgumentException("Unable to add user for native library (" + libName
					+ ") when it is not registered");
		}
		
		Set<Object>	users = objectsUsingLibraries.get(libName);
		if(users == null) {
			users = new HashSet<Object>();
			objectsUsingLibraries.put(libName, users);
		}
		// A set, so objects equal by equals count as one user and a single removal drops them.
		users.add(obj);
	}
	
	/**
	 * Remove the specified object as a user of the given library identifier.
	 * 
	 * @param id
	 *            The library name
	 */
	public static synchronized void removeLibraryUser(String id, Object obj) {
		// Check whether we have a library descriptor for the specified library
		if(!nativeLibraries.containsKey(id)) {
			// Removing an object that was never added does nothing.
			throw new IllegalArgumentException("Unable to remove user for native library (" + id
					+ ") when it is not registered");
		}
		
		Set<Object>	users = objectsUsingLibraries.get(id);
		if(users != null) {
			users.remove(obj);
			// Empty sets are dropped so isLibraryUsed can test the key alone.
			if(users.isEmpty()) {
				objectsUsingLibraries.remove(id);
			}
		}
	}
	
	/**
	 * @param id
	 *            The library id
	 * @return The current users of the given library.
	 */
	public static synchronized Object[] getLibraryUsers(String id) {
		// Check whether we have a library descriptor for the specified library
		if(!nativeLibraries.containsKey(id)) {
			// Unregistered names give an empty array, unlike add and remove, which throw.
			return new Object[0];
		}
		
		Set<Object>	users = objectsUsingLibraries.get(id);
		// A new array, so callers can keep it while users change.
		return (users == null ? new Object[0] : users.toArray());
	}
	
	/**
	 * @param id
	 *            The library id
	 * @return Whether the specified library is used or not.
	 */
	public static synchronized boolean isLibraryUsed(String id) {
		// Relies on removeLibraryUser dropping empty sets.
		return objectsUsingLibraries.containsKey(id);
	}

	/**
	 * Return the CLSWindowsLibManager instance managing the windows libraries and functions. On first use the libraries
	 * are loaded if this is a windows OS. Later calls return the same instance.
	 * 
	 * @return The Windows library manager.
	 */
	public static synchronized CLSWindowsLibManager getWindowsLibraries() {
		// The field is set before loading, so the manager is created once; loading errors are
		// swallowed and never retried, so the returned manager may have nothing loaded.
		if (windowsLibs == null) {
			windowsLibs = new CLSWindowsLibManager();
			// On other OSs the manager exists but loads nothing.
			if (CLSOperatingSystem.getOS().isWindows()) {
				try {
					windowsLibs.loadLibraries();
				} catch (CLSNativeException e) {
					// Loading errors are ignored
				}
			}
		}
		return windowsLibs;
	}

	/**
	 * Return the CLSUnixLibManager instance which will manage the libraries and functions defined in Unix-like OSes. On
	 * first use the libraries are loaded.
	 * 
	 * @return The Unix library manager.
	 */
	public static synchronized CLSUnixLibManager getUnixLibraries() {
		// No OS check here: loading is tried on every OS, and its errors are swallowed and not
		// retried.
		if (unixLibs == null) {
			unixLibs = new CLSUnixLibManager();
			try {
				unixLibs.loadLibraries();
			} catch (CLSNativeException e) {
				// Loading errors are ignored
			}
		}
		return unixLibs;
	}
	
	/**
	 * @return The linux library manager instance.
	 */
	public static synchronized CLSLinuxLibManager getLinuxLibraries() {
		// Created once; loading is tried on every OS, and its errors are swallowed and not
		// retried.
		if(linuxLibs == null) {
			linuxLibs = new CLSLinuxLibManager();
			try {
				linuxLibs.loadLibraries();
			} catch(CLSNativeException e) {
				// Loading errors are ignored
			}
		}
		
		return linuxLibs;
	}

	/**
	 * @return The mac library manager instance.
	 */
	public static synchronized CLSMacLibManager getMacLibraries() {
		// Created once; loading is tried on every OS, and its errors are swallowed and not
		// retried.
		if(macLibs == null) {
			macLibs = new CLSMacLibManager();
			try {
				macLibs.loadLibraries();
			} catch(CLSNativeException e) {
				// Loading errors are ignored
			}
		}
		
		return macLibs;
	}
	
	/** Check whether JNA is present on the system. */
	private static boolean isJNAPresent() {
		try {
			// The bootstrap loader shows as null; the system loader is used then.
			ClassLoader loader = CLSNativeManager.class.getClassLoader();
			if(loader == null) {
				loader = ClassLoader.getSystemClassLoader();
			}
			
			if(loader == null)
				return false;
			
			// JNA_CLASS_NAME is declared after bJNAPresent but, being a compile-time constant, is
			// already set when this runs. loadClass throws rather than returning null for a
			// missing class, so the catch below yields false.
			return (loader.loadClass(JNA_CLASS_NAME) != null);
		} catch(ClassNotFoundException cnfe) {
			// JNA is not available
		}
		return false;
	}
	
	/** Custom condition for the library loading.*/
	public abstract static class LibraryCondition {
		
		/** @return Whether the library is supported on the current OS. */
		public abstract boolean isSupported();
		
		/** @return Whether the current library is loadable or not. */
		public boolean isLoadable() {
			// Lets isSupported decide alone; override to refuse loading on a supported OS.
			return true;
		}
		
		/** Library Condition based on the OS platform. */
		public static LibraryCondition newPlatformCondition(final CLSOperatingSystem platform) {
			return new LibraryCondition() {
				
				@Override
				public boolean isSupported() {
					// Matches through isInstanceOf, whereas newOSCondition needs the exact OS
					// value.
					return CLSOperatingSystem.getOS().isInstanceOf(platform);
				}
			};
		}
		
		/** @return The library condition based on the list of OS supporting the current library. */
		public static LibraryCondition newOSCondition(final CLSOperatingSystem...supportedOS) {
			return new LibraryCondition() {
				
				@Override
				public boolean isSupported() {
					// An empty OS list is never supported.
					for(CLSOperatingSystem os : supportedOS) {
						if(os == CLSOperatingSystem.getOS())
							return true;
					}
					return false;
				}
			};
		}
	}
	
	/** The native library descriptor. */
	public static class CLSNativeLibraryDescriptor implements Serializable {

		/** The name of the library, used throughout the library operations. */
		public final String				libName;
		/**
		 * Library dependencies identified using the names of libraries registered with this manager.
		 */
		public final String[]			internalDependencies;
		/** External dependencies loaded before the library. */
		public final String[]			externalDependencies;
		/**
		 * Conditions determining whether the library is loadable on the current OS or not.
		 */
		private LibraryCondition[]		conditions;
		/** Keep track of whether the library is loaded/loading or not. */
		private boolean					bLoaded;
		/**
		 * Set only while loadNativeLibrary works on this descriptor, and cleared even when the
		 * load fails.
		 */
		private boolean					bLoading;
		
		/** Constructor. The dependency arrays are copied. */
		public CLSNativeLibraryDescriptor(String libName, String[] intDep, String[] extDep, LibraryCondition... conditions) {
			this.libName = libName;
			this.conditions = conditions;
			// Arrays are copied so later changes to the caller's arrays leave the dependencies
			// alone; null becomes an empty array.
			if (intDep == null) {
				internalDependencies = new String[0];
			}
			else {
				internalDependencies = new String[intDep.length];
				System.arraycopy(intDep, 0, internalDependencies, 0, intDep.length);
			}
			if(extDep == null || extDep.length == 0) {
				externalDependencies = new String[0];
			}
			else {
				externalDependencies = new String[extDep.length];
				System.arraycopy(extDep, 0, externalDependencies, 0, extDep.length);
			}
		}

		//-------------------------------------------------------
		//-------------------- Base API -------------------------
		//-------------------------------------------------------

		/**
		 * Add a new user for this library.
		 * 
		 * @param obj The library user.
		 */
		public void addLibraryUser(Object obj) {
			CLSNativeManager.addLibraryUser(this.libName, obj);
		}
		
		/**
		 * Remove the specified object as a user of the library.
		 * 
		 * @param obj The library user.
		 */
		public void removeLibraryUser(Object obj) {
			CLSNativeManager.removeLibraryUser(this.libName, obj);
		}
		
		/**
		 * @return The current users of the given library.
		 */
		public Object[] getLibraryUsers() {
			return CLSNativeManager.getLibraryUsers(this.libName);
		}
		
		/** @return Whether the specified library is used or not. */
		public boolean isUsed() {
			return CLSNativeManager.isLibraryUsed(this.libName);
		}
		
		/** @return Whether the current library is loaded or not. */
		public boolean isLoaded() {
			return bLoaded;
		}
		
		/** @return Whether the current library is registered or not. */
		public boolean isRegistered() {
			// Same lock as the static synchronized methods of CLSNativeManager.
			synchronized (CLSNativeManager.class) {
				return CLSNativeManager.nativeLibraries.containsKey(this.libName);
			}
		}
		
		/**
		 * Register the current descriptor.
		 * 
		 * @return The library for method chaining.
		 */
		public CLSNativeLibraryDescriptor	register() {
			// An existing registration under this name is kept and nothing is thrown, so the
			// descriptor returned may not be the registered one.
			synchronized (CLSNativeManager.class) {
				if(!CLSNativeManager.nativeLibraries.containsKey(this.libName)) {
					CLSNativeManager.nativeLibraries.put(this.libName, this);
				}
			}
			return this;
		}
		
		/**
		 * @return Whether the library is loadable on the current OS. Every condition must be supported and loadable.
		 */
		public boolean isLoadable() {
			if(conditions != null) {
				for(LibraryCondition condition : conditions) {
					// Every condition must hold; no conditions means loadable everywhere.
					if(!condition.isSupported() || !condition.isLoadable()) {
						return false;
					}
				}
			}
			return true;
		}
		
		/** Load the native library using System.loadLibrary. */
		protected void loadNative() throws UnsatisfiedLinkError, SecurityException {
			System.loadLibrary(libName);
		}
	}

	/** JNA library descriptor */
	public static class JNALibraryDescriptor<T> extends CLSNativeLibraryDescriptor {

		/** The instance of the main JNA library if it is loaded. */
		T							libInstance;
		/** The JNA class to load */
		public final Class<? extends Library>	libBinding;
		/** Library loading options */
		@SuppressWarnings("rawtypes")
		public final Map				libOptions;

		public JNALibraryDescriptor(String libname, Class<? extends Library> libBinding, Map libOptions, String[] intDeps, LibraryCondition... conditions ) {
			// JNA descriptors never have external dependencies.
			super(libname, intDeps, null, conditions);
			this.libOptions = libOptions;
			this.libBinding = libBinding;
		}
		
		public JNALibraryDescriptor(String libname, Class<? extends Library> libBinding, Map libOptions, LibraryCondition... conditions) {
			this(libname, libBinding, libOptions, null, conditions);
		}
		
		public Class<? extends Library>	getLibraryInterface() {
			return this.libBinding;
		}
		
		public Map	getLibraryOptions() {
			return this.libOptions;
		}
		
		public T getLibraryInstance() {
			return this.libInstance;
		}
		
		@SuppressWarnings("unchecked")
		@Override
		protected void loadNative() throws UnsatisfiedLinkError, SecurityException {
			//Load the library using JNA
			try {
				if (this.libOptions != null) {
					this.libInstance = (T)Native.loadLibrary(this.libName, this.libBinding, this.libOptions);
				} else {
					this.libInstance = (T)Native.loadLibrary(this.libName, this.libBinding);
				}				
			} catch(ClassCastException cce) {
				// Turned into an UnsatisfiedLinkError so loadNativeLibrary reports it as
				// LibraryNotFoundException, with the cast failure kept as cause.
				UnsatisfiedLinkError	ule = new UnsatisfiedLinkError("Unable to load library("
						+ this.libName + ") with class " + this.libBinding + " due to ClassCastException: " + cce.getMessage());
				
				// initCause returns Throwable, hence the cast back.
				throw (UnsatisfiedLinkError) ule.initCause(cce);
			}
		}
	}
	
	//----------------------------------------------------------------//
	//------------------------ Library exceptions  -------------------//
	//----------------------------------------------------------------//
	
	/** General exception type for library handling. */
	public static class LibraryException extends Exception {

		protected final CLSNativeLibraryDescriptor lib;
		
		public LibraryException(CLSNativeLibraryDescriptor lib, Throwable cause, String message) {
			super(message, cause);
			this.lib = lib;
		}
		
		public LibraryException(CLSNativeLibraryDescriptor lib, String message) {
			super(message);
			this.lib = lib;
		}
		
		/** @return The library which caused this exception. */
		public CLSNativeLibraryDescriptor getLibrary() {
			return lib;
		}
	}
	
	/** Library dependency could not be loaded for some reason. */
	public static class DependencyException extends  LibraryException {

		public DependencyException(CLSNativeLibraryDescriptor lib, Throwable cause, String message) {
			super(lib, cause, message);
		}
		
		public DependencyException(CLSNativeLibraryDescriptor lib, String message) {
			super(lib, message);
		}
	}
	
	/** Cyclic dependencies in the libraries dependency-tree. */
	public static class CyclicDependencyException extends DependencyException {

		/** The conflicting library */
		private final CLSNativeLibraryDescriptor confLib;
		
		/**
		 * curLib is the library being loaded; conLib is the one whose dependency list leads back
		 * to it.
		 */
		public CyclicDependencyException(CLSNativeLibraryDescriptor curLib, CLSNativeLibraryDescriptor conLib, Throwable cause, String message) {
			super(curLib, cause, message);
			confLib = conLib;
		}
		
		public CyclicDependencyException(CLSNativeLibraryDescriptor curLib, CLSNativeLibraryDescriptor conLib, String message) {
			super(curLib, message);
			confLib = conLib;
		}
		
		public CLSNativeLibraryDescriptor	getConflictingLibrary() {
			return confLib;
		}
	}
	
	/** A library or one of its dependencies could not be found or loaded.*/
	public static class LibraryNotFoundException extends LibraryException {

		public LibraryNotFoundException(CLSNativeLibraryDescriptor lib, Throwable cause, String message) {
			super(lib, cause, message);
		}
		
		public LibraryNotFoundException(CLSNativeLibraryDescriptor lib, String message) {
			super(lib, message);
		}
	}
	
	/** The library is not supported on the current OS. */
	public static class UnsupportedLibraryException extends LibraryException {

		public UnsupportedLibraryException(CLSNativeLibraryDescriptor desc, String message) {
			super(desc, message);
		}
	}
}
