/*
 * Loads the ApplicationServices framework through CLSNativeManager when running on macOS and
 * exposes it through getAppServices. The descriptor is registered under a macOS-only condition at
 * class load. getAppServices returns null until loadLibraries succeeds, and again after
 * freeLibraries.
 */
package com.calrolia.jni.mac;

import com.calrolia.jni.CLSNativeException;
import com.calrolia.jni.CLSNativeManager;
import com.calrolia.jni.ILSPlatformLibManager;
import com.calrolia.installer.CLSOperatingSystem;

public class CLSMacLibManager implements ILSPlatformLibManager {

    public static final CLSNativeManager.JNALibraryDescriptor<ILSMacAppServicesLibrary> APPLICATION_SERVICES = CLSNativeManager.registerJNALibrary(
    	    "ApplicationServices", ILSMacAppServicesLibrary.class,
    	    CLSNativeManager.LibraryCondition.newPlatformCondition(CLSOperatingSystem.MACOS));
    
	private ILSMacAppServicesLibrary appServices = null;

	@Override
	public void loadLibraries() throws CLSNativeException {
		// Load and lookup failures are wrapped in CLSNativeException; on any other OS the method
		// throws without touching appServices.
		if (CLSOperatingSystem.getOS().isMacOS()) {
			try {
				this.appServices = (ILSMacAppServicesLibrary) CLSNativeManager.loadJNALibrary(APPLICATION_SERVICES)
						.getLibraryInstance();

			} catch (IllegalArgumentException | CLSNativeManager.LibraryNotFoundException
					| CLSNativeManager.DependencyException
					| CLSNativeManager.UnsupportedLibraryException exc) {
				throw new CLSNativeException(exc, true);
			}
		} else {
			throw new CLSNativeException(
					"Cannot load Linux libraries on non-Linux operating system: " + CLSOperatingSystem.getOS());
		}
	}

	@Override
	public void freeLibraries() throws CLSNativeException {
		this.appServices = null;
	}

	public ILSMacAppServicesLibrary getAppServices() {
		return this.appServices;
	}

}
