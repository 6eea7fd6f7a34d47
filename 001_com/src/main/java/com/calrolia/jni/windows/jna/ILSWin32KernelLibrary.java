package com.calrolia.jni.windows.jna;

import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinNT;

/** kernel32 as the Windows code calls it: jna-platform's bindings plus the heap and idle-wait calls. */
public interface ILSWin32KernelLibrary extends Kernel32 {

	WinNT.HANDLE GetProcessHeap();

	/**
	 * Memory from HeapAlloc goes back through HeapFree on the same heap handle.
	 */
	Pointer HeapAlloc(WinNT.HANDLE hHeap, int dwFlags, int dwBytes);

	boolean HeapFree(WinNT.HANDLE hHeap, int dwFlags, Pointer lpMem);

	/**
	 * Returns a wait status, 0 once the process is idle, not a boolean.
	 */
	int WaitForInputIdle(WinNT.HANDLE hProcess, int dwMilliseconds);
}
