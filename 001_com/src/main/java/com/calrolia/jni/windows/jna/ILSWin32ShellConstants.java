package com.calrolia.jni.windows.jna;

/** Win32 constants of the shell library. */
public interface ILSWin32ShellConstants {
}
