package com.calrolia.jni;

/** Abstract native library manager, will be extended by the operating system specific 
 *  library managers and loaded as needed. */
public interface ILSPlatformLibManager {

	/** Load any required native libraries based on the OS type. */
	public void loadLibraries() throws CLSNativeException;
	
	/** Free any required native libraries.*/
	public void freeLibraries() throws CLSNativeException;
}
