package com.calrolia.jni.windows.jna;

import com.sun.jna.platform.win32.User32;

/** user32 as the Windows code loads it. */
public interface ILSWin32UserLibrary extends User32 {
}
