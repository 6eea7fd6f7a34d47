package com.calrolia.jni.windows.jna;

import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.Psapi;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;

/** psapi as the Windows code calls it: process and module lists in heap memory. */
public interface ILSWin32ProcessLibrary extends Psapi {

	/**
	 * cb and pBytesReturned count bytes; each process ID takes 4 of them.
	 */
	boolean EnumProcesses(Pointer pProcessIds, int cb, IntByReference pBytesReturned);

	boolean EnumProcessModules(WinNT.HANDLE hProcess, Pointer lphModule, int cb, IntByReference lpcbNeeded);

	/**
	 * nSize counts chars of lpBaseName; the result is the number copied, 0 on failure.
	 */
	int GetModuleBaseName(WinNT.HANDLE hProcess, Pointer hModule, char[] lpBaseName, int nSize);
}
