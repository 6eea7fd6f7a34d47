package com.calrolia.jni.unix;

import com.calrolia.jni.CLSNativeException;
import com.calrolia.jni.CLSNativeManager;
import com.calrolia.jni.ILSPlatformLibManager;
import com.calrolia.installer.CLSOperatingSystem;

/**
 * Class managing loading and unloading UNIX {@code libc} library.
 */
public class CLSUnixLibManager
    implements ILSPlatformLibManager
{


    /**
     * Registered when the class initialises; the condition limits this library to UNIX.
     */
    public static final CLSNativeManager.JNALibraryDescriptor<ILSUnixCLibrary> UNIX_LIBC =
            CLSNativeManager.registerJNALibrary("c", ILSUnixCLibrary.class,
                    CLSNativeManager.LibraryCondition.newPlatformCondition(CLSOperatingSystem.UNIX));

    private ILSUnixCLibrary libc = null;

    @Override
    public void freeLibraries()
        throws CLSNativeException
    {
        // Only drops the reference, so getCLibrary returns null until loadLibraries runs again.
        libc = null;
    }

    @Override
    public void loadLibraries()
        throws CLSNativeException
    {
        if (CLSOperatingSystem.getOS().isUnix()) {
            try {
                // All four lookup failures leave libc unchanged and reach the caller as a single
                // CLSNativeException type.
                libc = CLSNativeManager.loadJNALibrary(UNIX_LIBC).getLibraryInstance();
            } catch (IllegalArgumentException | CLSNativeManager.LibraryNotFoundException
                    | CLSNativeManager.DependencyException | CLSNativeManager.UnsupportedLibraryException ex) {
                throw new CLSNativeException(ex, true);
            }
        } else {
            throw new CLSNativeException(
                    "Cannot load Linux libraries on non-Linux operating system: " + CLSOperatingSystem.getOS());
        }
    }

    /**
     * Returns initialised {@code libc} library instance. Returns {@code null} if libraries were not loaded using
     * {@link #loadLibraries()} previously.
     *
     * @return instance of {@code libc} library.
     */
    public ILSUnixCLibrary getCLibrary()
    {
        return libc;
    }

}
