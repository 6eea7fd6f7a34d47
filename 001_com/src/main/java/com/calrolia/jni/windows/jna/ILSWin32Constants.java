package com.calrolia.jni.windows.jna;

/** Win32 constants of the process library. */
public interface ILSWin32Constants {
}
