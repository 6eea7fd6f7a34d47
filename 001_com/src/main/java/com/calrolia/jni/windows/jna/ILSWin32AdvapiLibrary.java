/*
 * Declares the advapi32 calls the Windows code uses, with a token-privileges structure that embeds
 * one LUID-and-attributes pair by value, so AdjustTokenPrivileges always passes a fixed-size block
 * holding a single privilege.
 */
package com.calrolia.jni.windows.jna;

import com.sun.jna.Structure;
import com.sun.jna.platform.win32.Advapi32;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;

import java.util.Arrays;
import java.util.List;

/** advapi32 as the Windows code calls it: token privileges hold a single privilege. */
public interface ILSWin32AdvapiLibrary extends Advapi32 {

	/**
	 * Overloads the inherited call with the local structure; JNA lays NewState out as
	 * PrivilegeCount followed directly by its one entry.
	 */
	boolean AdjustTokenPrivileges(WinNT.HANDLE TokenHandle, boolean DisableAllPrivileges, TOKEN_PRIVILEGES NewState,
			int BufferLength, TOKEN_PRIVILEGES PreviousState, IntByReference ReturnLength);

	public static class LUID_AND_ATTRIBUTES extends Structure {
		public WinNT.LUID Luid = new WinNT.LUID();
		public int Attributes;

		@Override
		protected List getFieldOrder() {
			// JNA places the fields in native memory in this order, so it must match the C struct.
			return Arrays.asList(new String[] { "Luid", "Attributes" });
		}
	}

	public static class TOKEN_PRIVILEGES extends Structure {
		public int PrivilegeCount;
		public LUID_AND_ATTRIBUTES Privileges = new LUID_AND_ATTRIBUTES();

		@Override
		protected List getFieldOrder() {
			return Arrays.asList(new String[] { "PrivilegeCount", "Privileges" });
		}
	}
}
