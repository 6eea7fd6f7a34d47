/*
 * Binds a few C runtime functions through JNA: symlink, raise and signal. SIGHANDLER is the Java
 * callback type that signal receives.
 */
package com.calrolia.jni.common.jna;

import com.calrolia.installer.CLSOperatingSystem;
import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.win32.W32APIOptions;

/**
 * The {@link Library} interface containing all of the shared <code>libc</code> libraries.
 * 
 */
public interface ILSLibCLibrary extends Library {

	public static interface SIGHANDLER extends Callback {

		public void callback(int sig);

	}

	public int symlink(String target, String linkPath);

	public int raise(int sig);

	public Pointer signal(int sigNum, SIGHANDLER handler);

	/**
	 * The library is chosen once, when the interface is initialized: msvcrt with the Win32 API
	 * options on Windows, and the library named c on every other OS.
	 */
	public static final ILSLibCLibrary INSTANCE =

			(ILSLibCLibrary) (CLSOperatingSystem.getOS().isWindows()
					? Native.loadLibrary("msvcrt", ILSLibCLibrary.class, W32APIOptions.DEFAULT_OPTIONS)
					: Native.loadLibrary("c", ILSLibCLibrary.class));
}
