package com.calrolia.jni.windows.jna;

import com.sun.jna.platform.win32.Shell32;

/** shell32 as the Windows code calls it. */
public interface ILSWin32ShellLibrary extends Shell32 {
}
