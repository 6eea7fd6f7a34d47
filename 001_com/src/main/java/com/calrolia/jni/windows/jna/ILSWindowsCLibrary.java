package com.calrolia.jni.windows.jna;

import com.sun.jna.Library;

/** The Windows C library (msvcrt) as the Windows code loads it. */
public interface ILSWindowsCLibrary extends Library {
}
