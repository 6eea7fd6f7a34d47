package com.calrolia.jni;

import com.calrolia.installer.CLSOperatingSystem;
import com.calrolia.util.logging.CLSLog;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.WinNT;

import java.lang.reflect.Field;
import java.lang.reflect.InaccessibleObjectException;
import java.lang.reflect.Modifier;

/** Utility class with auxiliary methods for native conversions. */
public class CLSNativeUtils {

	/** The log used for generating the debug outputs as the main log. */
	private static CLSLog	log;
	
	public static void setLog(CLSLog log) {
		CLSNativeUtils.log = log;
	}
	
	/**
	 * @param proc
	 *            The process instance
	 * @return The handle for the process, may not have the same format on all operating systems, or -1 if it cannot be
	 *         obtained.
	 */
	public static long getNativeProcessHandle(Process proc) {
		String className = proc.getClass().getName();
		// On Windows the handle field holds a process handle, not the PID; getNativeProcessID
		// turns it into one. ProcessImpl is used on both platform families, hence the OS test.
		if (className.equals("java.lang.Win32ProcessImpl") || (className.equals("java.lang.ProcessImpl") && CLSOperatingSystem.getOS().isWindows())) {
			try {
				Field handleField = proc.getClass().getDeclaredField("handle");
				handleField.setAccessible(true);
				return handleField.getLong(proc);
			} catch (NoSuchFieldException|SecurityException|IllegalArgumentException|IllegalAccessException|InaccessibleObjectException t) {
				if(log != null) {
					log.logError(t, "Unable to determine process ID for Windows process(" + proc  + "), error class: " + t.getClass().getName());
				}
			}
		} else if (className.equals("java.lang.UNIXProcess") || className.equals("java.lang.ProcessImpl")) {
			try {
				Field pidField = proc.getClass().getDeclaredField("pid");
				pidField.setAccessible(true);
				// pid is read as an int and widened to long.
				return pidField.getInt(proc);
			} catch (NoSuchFieldException|SecurityException|IllegalArgumentException|IllegalAccessException|InaccessibleObjectException t) {
				if(log != null) {
					log.logError(t, "Unable to determine process ID for Unix process(" + proc  + "), error class: " + t.getClass().getName());
				}
			}
		} else if(log != null) {
			// Only reached with a log set: field modifiers, types, names and readable values go
			// into one error entry.
			StringBuilder		buf = new StringBuilder("Unable to extract process ID from Java process on " + CLSOperatingSystem.getOS()
					+ " due to unexpected class type:\n");
			// Dump the available class fields
			try {
				Field [] declaredFields = proc.getClass().getDeclaredFields();
				buf.append("Declared Fields of Class(");buf.append(className);buf.append(')');
				String	fieldName;
				for(Field declaredField : declaredFields) {
					fieldName = declaredField.getName();
					buf.append('\n');buf.append(Modifier.toString(declaredField.getModifiers()));buf.append(' ');buf.append(declaredField.getType());buf.append(' ');buf.append(fieldName);
					try {
						declaredField.setAccessible(true);
						buf.append(" = ");buf.append(declaredField.get(proc));
					} catch (SecurityException|IllegalArgumentException|IllegalAccessException|InaccessibleObjectException t) {
						if(log != null) {
							log.logError("Unable to make field(" + className + "." + fieldName + ") accessible");
						}
					}
				}
				
				log.logError(buf.toString());
			} catch(SecurityException t) {
				if(log != null) {
					log.logError(t, "Unable to list declared fields for class(" + className + ")");
				}
			}
		}

		return -1;
	}
	
	/**
	 * @param proc
	 *            The process instance
	 * @return The process ID of the specified process or -1 if it is invalid, of it cannot be obtained.
	 */
	public static int getNativeProcessID(Process proc) {
		long hProcess = getNativeProcessHandle(proc);
		if(hProcess == -1) {
			return -1;
		}
		if (CLSOperatingSystem.getOS().isWindows()) {
			// GetProcessId maps the process handle to its PID.
			return CLSNativeManager.getWindowsLibraries().getKernelLibrary().GetProcessId(
					new WinNT.HANDLE(Pointer.createConstant(hProcess)));
		}
		
		return (int) hProcess;
	}
	
	/**
	 * @param str
	 *            The input string
	 * @return Convert the input string to a NULL-terminated string
	 */
	public static byte[] toCString(String str) {
		if (str == null) {
			return null;
		}
		
		// getBytes uses the default charset, so the byte count can exceed the character count; the
		// one extra byte holds the terminator.
		byte[]					bytes = str.getBytes();
		byte[]					res = new byte[bytes.length + 1];
		
		System.arraycopy(bytes, 0, res, 0, bytes.length);
		res[res.length - 1] = 0;
		return res;
	}

	/**
	 * @param bytes
	 *            A buffer of ANSI bytes
	 * @return The String built by using the system default charset, up to the first NULL byte
	 */
	public static String toJavaString(byte[] bytes) {
		if (bytes == null)
			return null;
		
		int end = 0;

		// Stops at the first zero byte or at the end; {1, 2, 0, 3} decodes only the first two
		// bytes.
		for (; end < bytes.length && bytes[end] != 0; ++end) {
		}
		
		return new String(bytes, 0, end);
	}
}
