package com.calrolia.jni.windows;

import com.calrolia.jni.CLSNativeException;
import com.calrolia.jni.CLSNativeManager;
import com.calrolia.jni.ILSPlatformLibManager;
import com.calrolia.jni.windows.jna.ILSWin32AdvapiLibrary;
import com.calrolia.jni.windows.jna.ILSWin32CryptLibrary;
import com.calrolia.jni.windows.jna.ILSWin32KernelLibrary;
import com.calrolia.jni.windows.jna.ILSWin32ProcessLibrary;
import com.calrolia.jni.windows.jna.ILSWin32ShellLibrary;
import com.calrolia.jni.windows.jna.ILSWin32UserLibrary;
import com.calrolia.jni.windows.jna.ILSWindowsCLibrary;
import com.calrolia.installer.CLSOperatingSystem;
import com.sun.jna.win32.W32APIOptions;

/**
 * Manages dynamically loaded windows libraries via JNA.
 */
public class CLSWindowsLibManager implements ILSPlatformLibManager 
{

   /**
    * Crypt32 library definiton. 
    */
   static public final CLSNativeManager.JNALibraryDescriptor<ILSWin32CryptLibrary> crypt32Desc =
         CLSNativeManager.registerJNALibrary("crypt32", ILSWin32CryptLibrary.class, W32APIOptions.DEFAULT_OPTIONS, CLSNativeManager.WINDOWS_CONDITION);


   /**
    * Kernel32 library definiton. 
    */
   static public final CLSNativeManager.JNALibraryDescriptor<ILSWin32KernelLibrary> kernel32Desc =
         CLSNativeManager.registerJNALibrary("kernel32", ILSWin32KernelLibrary.class, W32APIOptions.DEFAULT_OPTIONS, CLSNativeManager.WINDOWS_CONDITION);

   /**
    * Shell32 library definiton. 
    */
   static public final CLSNativeManager.JNALibraryDescriptor<ILSWin32ShellLibrary> shell32Desc =
         CLSNativeManager.registerJNALibrary("shell32", ILSWin32ShellLibrary.class, W32APIOptions.DEFAULT_OPTIONS, CLSNativeManager.WINDOWS_CONDITION);

   /**
    * Advapi32 library definiton. 
    */
   static public final CLSNativeManager.JNALibraryDescriptor<ILSWin32AdvapiLibrary> advapi32Desc =
         CLSNativeManager.registerJNALibrary("advapi32", ILSWin32AdvapiLibrary.class, W32APIOptions.DEFAULT_OPTIONS, CLSNativeManager.WINDOWS_CONDITION);

   /**
    * User32 library definiton.
    */
   static public final CLSNativeManager.JNALibraryDescriptor<ILSWin32UserLibrary> user32Desc =
         CLSNativeManager.registerJNALibrary("user32", ILSWin32UserLibrary.class, W32APIOptions.DEFAULT_OPTIONS, CLSNativeManager.WINDOWS_CONDITION);

   /**
    * Psapi library definiton.
    */
   static public final CLSNativeManager.JNALibraryDescriptor<ILSWin32ProcessLibrary> psapiDesc =
         CLSNativeManager.registerJNALibrary("psapi", ILSWin32ProcessLibrary.class, W32APIOptions.DEFAULT_OPTIONS, CLSNativeManager.WINDOWS_CONDITION);

   /**
    * libc library definiton.
    */
   static public final CLSNativeManager.JNALibraryDescriptor<ILSWindowsCLibrary> libcDesc =
         CLSNativeManager.registerJNALibrary("msvcrt", ILSWindowsCLibrary.class, W32APIOptions.DEFAULT_OPTIONS, CLSNativeManager.WINDOWS_CONDITION);
   
   
   /**
    * Each field stays null until loadLibraries assigns it and returns to null after freeLibraries,
    * which is why every getter may return null.
    */
   private ILSWin32CryptLibrary winCryptLib = null;
   private ILSWin32KernelLibrary winKernelLib = null;
   private ILSWin32ShellLibrary winShellLib = null;
   private ILSWin32AdvapiLibrary winAdvapiLib = null;
   private ILSWin32UserLibrary winUserLib = null;
   private ILSWin32ProcessLibrary winProcLib = null;
   private ILSWindowsCLibrary libc = null;
   /**
    * Set only when loadLibraries fails; neither a later successful load nor freeLibraries resets
    * it.
    */
   private Throwable lastError = null;
   
    @Override
    public void loadLibraries() throws CLSNativeException {
        //
        // load windows JNA libraries
        //
        try
        {

            // Libraries load one by one in this order. If one fails, the ones before it are
            // already assigned and the rest keep their previous values, so a failed load can leave
            // the fields partly filled.
            winCryptLib =
                (ILSWin32CryptLibrary) CLSNativeManager.loadJNALibrary(crypt32Desc).getLibraryInstance();
            winKernelLib =
                (ILSWin32KernelLibrary) CLSNativeManager.loadJNALibrary(kernel32Desc).getLibraryInstance();
            winShellLib =
                (ILSWin32ShellLibrary) CLSNativeManager.loadJNALibrary(shell32Desc).getLibraryInstance();
            winAdvapiLib = 
                (ILSWin32AdvapiLibrary) CLSNativeManager.loadJNALibrary(advapi32Desc).getLibraryInstance();
            winUserLib =
                (ILSWin32UserLibrary) CLSNativeManager.loadJNALibrary(user32Desc).getLibraryInstance();
            winProcLib =
                (ILSWin32ProcessLibrary) CLSNativeManager.loadJNALibrary(psapiDesc).getLibraryInstance();
            libc = 
                (ILSWindowsCLibrary) CLSNativeManager.loadJNALibrary(libcDesc).getLibraryInstance();
         }
      catch(CLSNativeManager.UnsupportedLibraryException ule)
      {
          // Stored before the wrapping exception is thrown, so callers that catch or ignore it can
          // still fetch the original cause through getLastJavaError.
          lastError = ule;
         // This branch passes true as the last argument to CLSNativeException and the branch below
         // passes false, so the two kinds of failure stay distinguishable.
         throw 
                new CLSNativeException("Unable to load Windows library bindings for the current OS: " + CLSOperatingSystem.getOS(), ule, true);
      }
      catch(IllegalArgumentException | CLSNativeManager.LibraryNotFoundException | CLSNativeManager.DependencyException ex )
      {
          lastError = ex;
         throw new CLSNativeException("Error loading native libraries", ex, false);
      }
   }


    /**
     * Only the references are dropped here, and the descriptors registered in the static fields
     * are left as they are. Calling this before loadLibraries or more than once does nothing
     * further.
     */
    @Override
    public void freeLibraries() throws CLSNativeException {
        // free windows libraries
        winCryptLib = null;
        winKernelLib = null;
        winShellLib = null;
        winAdvapiLib = null;
        winUserLib = null;
        winProcLib = null;            
        libc = null;
    }

    /**
     * Return the last java error caught. 
     * @return the last java error caught or null if none. 
     */
    public Throwable getLastJavaError() {
        // This can be a stale error from an earlier failed load, even when the most recent call
        // succeeded.
        return lastError;
    }
   /**
     * Get the ILSWin32ProcessLibrary instance.
     * Returns null if load not called successfully. 
     * @return ILSWin32ProcessLibrary
     */
    public ILSWin32ProcessLibrary getProcessLibrary()
    {
        return winProcLib;
    }
   
     /**
     * Get the ILSWin32UserLibrary instance.
     * Returns null if load not called successfully. 
     * @return ILSWin32UserLibrary
     */
    public ILSWin32UserLibrary getUserLibrary()
    {
        return winUserLib;
    }

    /**
     * Get the ILSWin32CryptLibrary instance.
     * Returns null if load not called successfully. 
     * @return ILSWin32CryptLibrary
     */
    public ILSWin32CryptLibrary getCryptLibrary()
    {
        return winCryptLib;
    }
    
    
    /**
     * Get the ILSWin32KernelLibrary instance.
     * Returns null if load not called successfully. 
     * @return ILSWin32KernelLibrary
     */
    public ILSWin32KernelLibrary getKernelLibrary()
    {
        return winKernelLib;
    }

    /**
     * Get the ILSWin32AdvapiLibrary instance.
     * Returns null if load not called successfully. 
     * @return ILSWin32AdvapiLibrary
     */
    public ILSWin32AdvapiLibrary getAdvapiLibrary()
    {
        return winAdvapiLib;
    }

    /**
     * Get the ILSWin32ShellLibrary instance.
     * Returns null if load not called successfully. 
     * @return ILSWin32ShellLibrary
     */
    public ILSWin32ShellLibrary getShellLibrary()
    {
        return winShellLib;
    }
    
    /**
     * Get the ILSWindowsCLibrary instance.
     * Returns null if load not called successfully. 
     * @return ILSWindowsCLibrary
     */
    public ILSWindowsCLibrary getCLibrary()
    {
        return libc;
    }
    
    
}
