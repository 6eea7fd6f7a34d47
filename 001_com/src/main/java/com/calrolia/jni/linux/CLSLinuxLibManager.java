/*
 * Manages the Linux C library. The static descriptor registers libc.so.6 with CLSNativeManager
 * under a Linux-only condition, loadLibraries resolves it into the libc field, and the helper
 * methods call chmod and getpwnam through that field. loadLibraries must succeed before any helper
 * runs, because libc starts as null and freeLibraries sets it back to null, so a helper called
 * then throws NullPointerException.
 */
package com.calrolia.jni.linux;

import com.calrolia.jni.CLSNativeException;
import com.calrolia.jni.CLSNativeManager;
import com.calrolia.jni.ILSPlatformLibManager;
import com.calrolia.installer.CLSOperatingSystem;
import com.sun.jna.Pointer;

import java.io.File;

/**
 * The library manager for Linux-specific native libraries.
 * 
 */
public class CLSLinuxLibManager implements ILSPlatformLibManager {
    public static CLSNativeManager.JNALibraryDescriptor<ILSLinuxLibC> LINUX_LIBC =
	    CLSNativeManager.registerJNALibrary(
		    "libc.so.6", ILSLinuxLibC.class,
		    CLSNativeManager.LibraryCondition.newPlatformCondition(CLSOperatingSystem.LINUX));

    private ILSLinuxLibC libc = null;

    @Override
    public void loadLibraries() throws CLSNativeException {
	if (CLSOperatingSystem.getOS().isLinux())
	    try {
		this.libc = (ILSLinuxLibC) CLSNativeManager.loadJNALibrary(LINUX_LIBC).getLibraryInstance();
	    } catch (IllegalArgumentException | CLSNativeManager.LibraryNotFoundException
		    | CLSNativeManager.DependencyException
		    | CLSNativeManager.UnsupportedLibraryException exc) {
		throw new CLSNativeException(exc, true);
	    }
	else {
	    throw new CLSNativeException(
		    "Cannot load Linux libraries on non-Linux operating system: " + CLSOperatingSystem.getOS());
	}
    }

    @Override
    public void freeLibraries() throws CLSNativeException {
	this.libc = null;
    }

    public ILSLinuxLibC getCLibrary() {
	return this.libc;
    }

    public boolean setFileAccessMode(File f, int mode) {
	// Returns true only when chmod returns 0; a -1 failure gives false.
	return this.libc.chmod(f.getAbsolutePath(), mode) == 0;
    }

    public boolean setExecutable(File f) {
	// 0755 is octal (493 decimal): the owner gets read, write and execute, and the group and
	// others get read and execute.
	return setFileAccessMode(f, 0755);
    }
    
    public UserInfo getUserInfo(String username) {
    	Pointer pUserInfo = this.libc.getpwnam(username);
    	
    	// getpwnam yields NULL for an unknown user, so the caller gets null rather than an
    	// exception.
    	if (pUserInfo == null) {
    		return null;
    	}
    	
    	// The passwd constructor reads the native record at once, and UserInfo copies its fields,
    	// so the result keeps no native pointer.
    	ILSLinuxLibC.passwd pwi = new ILSLinuxLibC.passwd(pUserInfo);
    	
    	return new UserInfo(pwi);
    }

    /**
     * The Java representation of Linux <code>struct passwd</code> data structure.
     * 
     */
    public static class UserInfo {
    	
    	public final String username;
    	public final int uid;
    	public final int gid;
    	public final String userDir;
    	public final String shellPath;
    	
    	private UserInfo(ILSLinuxLibC.passwd pwi) {
    		this.username = pwi.pw_name;
    		this.uid = pwi.pw_uid;
    		this.gid = pwi.pw_gid;
    		this.userDir = pwi.pw_dir;
    		this.shellPath = pwi.pw_shell;
    	}
    	
    }

}
