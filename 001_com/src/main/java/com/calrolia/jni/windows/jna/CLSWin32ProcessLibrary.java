package com.calrolia.jni.windows.jna;

import com.calrolia.jni.CLSNativeManager;
import com.calrolia.jni.windows.APIException;
import com.calrolia.util.CLSStringUtils;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.WinError;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;

import java.util.ArrayList;
import java.util.List;

/**
 * Library of functions and methods for the Windows
 * API routines related to processes and process IDs (PIDs)
 */
public class CLSWin32ProcessLibrary implements ILSWin32Constants {

	/**
	 * These library handles are resolved once, when the class is initialized, and every static
	 * method and WindowsProcess instance shares them.
	 */
	private final static ILSWin32KernelLibrary kernel  = 
			CLSNativeManager.getWindowsLibraries().getKernelLibrary();
	private final static ILSWin32AdvapiLibrary advapi = 
			CLSNativeManager.getWindowsLibraries().getAdvapiLibrary();
	private static final ILSWin32ProcessLibrary api = 
		    CLSNativeManager.getWindowsLibraries().getProcessLibrary();

	/**
	 * Returns the array of WindowsProcess objects currently running 
	 * on this O/S process whose name contains
	 * the specified string.
	 * 
	 * @param partialName a substring of the O/S process name that 
	 * this method will match against the names of all processes 
	 * returned in the final result
	 * @return the list (array) of WindowsProcess objects currently running on 
	 * this O/S process whose name contains the specified string.
	 * 
	 * @see #getProcessList()
	 */
	public static WindowsProcess[] getProcessList(String partialName) {
		// A null from the full listing is passed through; the match is a case-insensitive
		// substring test, and partialName must not be null.
		WindowsProcess[] procs = getProcessList();
		if (procs == null)
			return null;
		
		List<WindowsProcess> matches = new ArrayList<WindowsProcess>();
		String lowercasePartialName = partialName.toLowerCase();
		
		for (WindowsProcess proc : procs) {
			// Null slots are skipped; these are processes that could not be opened.
			if (proc != null && proc.getName().toLowerCase().contains(lowercasePartialName))
				matches.add(proc);
		}
		
		// The result has no null entries and is an empty array when nothing matches.
		return matches.toArray(new WindowsProcess[matches.size()]);
	}
	
	/**
	 * Returns the array of WindowsProcess objects currently running 
	 * on this O/S process.  
	 * 
	 * @return the array of WindowsProcess objects currently running 
	 * on this O/S process.  If there are no processes under this O/S or
	 * if the enumeration fails, this method returns null; a process that
	 * denies access is left as a null entry.
	 * 
	 * @see #getProcessList(String)
	 */
	public static WindowsProcess[] getProcessList() {
        // 8192 bytes holds 2048 four-byte PIDs; EnumProcesses returns at most that many, and
        // HeapAlloc flag 8 zero-fills the buffer.
        int nBytes = 0x2000; // 8192 bytes
        Pointer ppidList = kernel.HeapAlloc(kernel.GetProcessHeap(), 
    	    8, nBytes); // HEAP_ZERO_MEMORY
        if (ppidList == null)
        	return null;
        
        IntByReference lpcbNeeded = new IntByReference();

        if (api.EnumProcesses(
        		ppidList, // pid[]
        		nBytes, // cb: size of the pid[] in bytes
        		lpcbNeeded)) {
        	// lpcbNeeded holds the bytes actually written, four per PID: 1200 bytes gives 300
        	// PIDs.
        	int numProcesses = lpcbNeeded.getValue() / 4;
     	    int[] procIDList = ppidList.getIntArray(0, numProcesses);
     	    // The native buffer is freed as soon as the PIDs are copied; the failure path frees it
     	    // further down, so every path frees it exactly once.
     	    kernel.HeapFree(kernel.GetProcessHeap(), 0, ppidList);
     	    // pids below 10 belong to system processes: skip them
     	    for (int i = 0; i < procIDList.length; i++) {
     	    	// A zeroed PID marks an entry for the loop below to skip; PID 0 is below 10 and is
     	    	// always dropped.
     	    	if (procIDList[i] < 10) {
     	    		procIDList[i] = 0;
     	    		numProcesses--;
     	    	}
     	    }

     	    // The array is sized to the PIDs that survived the filter.
     	    WindowsProcess[] procs = new WindowsProcess[numProcesses];
     	    int count = 0;
	        for (int i = 0; i < procIDList.length; i++) {
	        	if (procIDList[i] == 0)
	        		continue;
	        	try {
	        		// count++ is evaluated before the constructor runs, so a process that throws
	        		// leaves a null slot at its position, not at the end.
	        		procs[count++] = new WindowsProcess(procIDList[i]);
	        	} catch (APIException ae) {
		        	// skip a process that denies access
	        	}
	        }
	        
	        return procs;
        }

        kernel.HeapFree(kernel.GetProcessHeap(), 0, ppidList);
        return null;
	}

	/**
	 * Frees all elements in the method's argument array to null 
	 * 
	 * @param procList a list (array) of WindowsProcess objects to be 'freed'
	 */
	public static void freeProcessList(WindowsProcess[] procList) {
		if (procList == null)
			return;
		// Null entries are tolerated. Each slot is cleared even when free() reports that its
		// handle could not be closed.
		for (int i = 0; i < procList.length; i++) {
			if (procList[i] != null) {
				procList[i].free();
				procList[i] = null;
			}
		}
	}
	
    /**
     * Enables or attempts to enable the named privileged on this 
     * process.
     * 
     * @param szPrivilege the name of the desired privilege to enable:
     * see WinNT.java
     * @return true if the specified privilege is assigned to
     * the current process, or it was successfully enabled for
     * the current process (this method calls 
     * AdjustTokenPrivileges() to this effect).
     */
    public static boolean enablePrivilege(String szPrivilege) {
        WinNT.HANDLEByReference phToken = new WinNT.HANDLEByReference();

    	WinNT.HANDLE hProcess = kernel.GetCurrentProcess();

    	// AdjustTokenPrivileges needs TOKEN_ADJUST_PRIVILEGES on this token handle.
    	if (!advapi.OpenProcessToken(
       	        hProcess,
       		    WinNT.TOKEN_ADJUST_PRIVILEGES | WinNT.TOKEN_QUERY,
       		    phToken)) {
    		// did not open the process token
    		return false;
    	}
    	
    	WinNT.HANDLE hToken = phToken.getValue();
    	ILSWin32AdvapiLibrary.TOKEN_PRIVILEGES tkp = 
    		new ILSWin32AdvapiLibrary.TOKEN_PRIVILEGES();

    	// Get the LUID for the specified privilege
    	if (!advapi.LookupPrivilegeValue(
    		null, 
        	szPrivilege, 
        	tkp.Privileges.Luid)) {
    		// unknown privilege name
    		kernel.CloseHandle(hToken);
    		// The token handle is closed on this path before returning.
    		return false;
    	}
    	 
    	// Enable the privilege
    	tkp.PrivilegeCount = 1; // one privilege to set
    	// The same structure already holds the LUID written by LookupPrivilegeValue.
    	tkp.Privileges.Attributes = WinNT.SE_PRIVILEGE_ENABLED;

    	// Get the privilege for this process
    	if (!advapi.AdjustTokenPrivileges(
    		hToken, 
    		false, 
    		tkp, 
    		0, 
    		null, 
    		null)) {
    		return false;
    	}
    	
    	// A privilege the user does not hold is not assigned: ERROR_NOT_ALL_ASSIGNED
    	boolean bAssigned = (Native.getLastError() != WinError.ERROR_NOT_ALL_ASSIGNED);
        kernel.CloseHandle(hToken);
        return bAssigned;
    }
    
    /**
     * Enables the necessary privilegs to end processes and
     * manipulate their memberships on this machine.
     * 
     * @return true iff the argument privileges are enabled for the 
     * elevation of the current user for this processe 
     * 
     * @see #enablePrivilege(String)
     */
    public static boolean enableProcessPrivileges() {
    	// SeDebugPrivilege is what lets OpenProcess reach processes the user does not own; false
    	// means it is not held or could not be enabled.
    	return CLSWin32ProcessLibrary.enablePrivilege(WinNT.SE_DEBUG_NAME);
    }
    
	/**
	 * WindowsProcess is an abstraction of an O/S process, providing
	 * services such as the ability to retrieve its constant PID (process ID),
	 * to the initial and bounded executable's name (obtained from the 
	 * loaded modules of this process), to the long or wide (wow) 64-bit
	 * model of the process as a Win64 or Win32 process.
	 */
	public static class WindowsProcess {
	
		/** Unique kernel (within the machine) identifying this process by number */
	    private final int processID;
	    /** Name of the executable bound to this process at load time */ 
	    private String imageName;
	    /** true iff this is a 64-bit process */
	    private boolean bWow64;
	    /** Reference to this process' native handle obtained by the function that created it */
	    private WinNT.HANDLE hProcess;
	    /** true iff this process is currently running */
	    private boolean bRunning;
	    
	    /**
	     * Wraps the constant pid provided by the method's argument
	     * within a WindowsProcess object, possibly given the execution
	     * context for the purposes of loading and unloaded O/S 
	     * service calls for that process.
	     * 
	     * @param pid the process id to wrap within this object
	     * @throws APIException on any call to the native Windows API (advapi32.dll, kernel32.dll, etc.)
	     * that reports an error condition
	     */
	    public WindowsProcess(int pid) throws APIException {
			// PID 0 yields a non-running object with no handle and no name, and makes no native
			// calls.
			processID = pid;
			if (processID != 0) {
				// loadData() needs the handle that openProcess() sets, so this order matters.
				openProcess(pid);
				loadData();
				bRunning = true;
			} else {
				hProcess = null;
				bRunning = false;
			}
		}

	    /**
	     * Wraps the native process handle provided per the method's
	     * argument in an object of this type for convenience and making
	     * a bridge between this library's abstractin and direct O/S
	     * service calls.
	     * 
	     * @param hProcess a native handle of an O/S service call
	     * @throws APIException on any call to the native Windows API (advapi32.dll, kernel32.dll, etc.)
	     * that reports an error condition
	     */
		public WindowsProcess(WinNT.HANDLE hProcess) throws APIException {
			// The given handle is adopted: free(), terminate() and finalize() close it. If
			// GetProcessId fails, processID is 0.
			this.hProcess = hProcess;
			if (hProcess != null) {
			    processID = kernel.GetProcessId(hProcess);
			    loadData();
			    bRunning = true;
			} else {
				processID = 0;
				bRunning = false;
			}
		}
		
		/**
		 * Attempts to open the process given its id, setting 
		 * this object's native handle value.
		 * @param pid the primary id of the system process to open
		 * @throws APIException on any error returned by the 
		 * Windows O/S API opening routine.
		 */
		private void openProcess(int pid) throws APIException {
	          // open process based on pid 
		      // first try with flags: PROCESS_TERMINATE | PROCESS_QUERY_INFORMATION | PROCESS_VM_READ
	          hProcess = kernel.OpenProcess(
	        		  WinNT.PROCESS_TERMINATE | WinNT.PROCESS_QUERY_INFORMATION | WinNT.PROCESS_VM_READ, // flags
	        		  false, // handle not inheritable
	        		  processID // specify pid
	              );

			  // This retry drops PROCESS_TERMINATE, so a process that allows reading but not
			  // termination still opens; terminate() then returns false for it.
			  if (hProcess == null) {
		          // re-try open process based on pid 
			      // second time try with flags: PROCESS_QUERY_INFORMATION | PROCESS_VM_READ
		          hProcess = kernel.OpenProcess(
		        		  WinNT.PROCESS_QUERY_INFORMATION | WinNT.PROCESS_VM_READ, // flags
		        		  false, // handle not inheritable
		        		  processID // specify pid
		              );
			  }

		      // The error code reported comes from the last OpenProcess attempt.
		      if (hProcess == null)
		    	  throw new APIException("Unable to open process(pid=" + pid + ")", kernel.GetLastError());
		}
		
		/**
		 * Loads the data for this process after it was opened natively.
		 * @throws APIException on any error returned by the 
		 * Windows O/S API retrieution routines.
		 */
		private void loadData() throws APIException {
		  // 1024 is a count of chars for the name buffer. The module buffer below is 1024 bytes,
		  // and only its first handle is used.
		  final int imageNameMaxLength = 1024;
	      char[] imageNameBuf = new char[imageNameMaxLength];
	      IntByReference lpdwSize = new IntByReference(imageNameMaxLength);

	      Pointer pphModule = 
	    		  kernel.HeapAlloc(kernel.GetProcessHeap(), 
	    				  8, 1024); // HEAP_ZERO_MEMORY

	      if (pphModule != null) {
			try { 
		        IntByReference pbWow64Process = new IntByReference();
				  // determine bWow64 from the process handle
			      if (kernel.IsWow64Process(hProcess, pbWow64Process))
			    	  bWow64 = (pbWow64Process.getValue() == 0);

			      // If IsWow64Process fails, bWow64 keeps its prior value (false on first load).
			      if (bWow64) {
				      int length = api.GetProcessImageFileName(
				    		  hProcess, // hProcess
				    		  imageNameBuf, // lpImageFileName[]
				    		  imageNameMaxLength // nSize
				          );

				      // trim() strips the trailing '\0' characters of the zero-filled 1024-char
				      // buffer. This call returns a device path, not a base name.
				      if (length > 0)
		    	          imageName = String.valueOf(imageNameBuf).trim();
				      else 
				    	  throw new APIException("Unable to retrieve 64-bit process(pid=" + processID + ") image name",
				    			  kernel.GetLastError());
			      } else {
		              boolean bSuccess = api.EnumProcessModules(
		                  hProcess, // hProcess
		                  pphModule, // lphModule[]
		                  1024, // cb
			              lpdwSize // cbNeeded
		                  );

		              // The buffer is reallocated to the size left in lpdwSize by the first call,
		              // and the call is tried once more.
		              if (!bSuccess) {
		            	  // The old buffer is freed before it is replaced; if the new allocation
		            	  // fails, pphModule is null and the finally block skips it.
		            	  kernel.HeapFree(kernel.GetProcessHeap(), 0, pphModule);
		            	  pphModule = kernel.HeapAlloc(kernel.GetProcessHeap(), 
		            			  8, lpdwSize.getValue()); // HEAP_ZERO_MEMORY
		            	  if (pphModule != null)
		            		  // try again
				              bSuccess = api.EnumProcessModules(
				                  hProcess, // hProcess
				                  pphModule, // lphModule[]
				                  lpdwSize.getValue(), // cb
					              lpdwSize // cbNeeded
				                  );
		              }

		              if (!bSuccess) {
		            	  // ERROR_PARTIAL_COPY gets its own message; both cases throw.
		            	  if (kernel.GetLastError() == WinError.ERROR_PARTIAL_COPY)
		            		  throw new APIException("Unable to retrieve 32-bit process(pid=" + processID + ") image name",
	    				    			  kernel.GetLastError());
		            	  else
		            	      throw new APIException("Unable to enumerate process(pid=" + processID + ") modules",
		            			  kernel.GetLastError());
		              }

				      // The first module handle is the executable's. getPointerArray stops at a
				      // NULL pointer, which the zero-filled buffer provides after the last handle.
				      int length = api.GetModuleBaseName(
				          hProcess, 
					      pphModule.getPointerArray(0)[0], 
					      imageNameBuf, 
					      imageNameMaxLength);

				      if (length > 0)
				          imageName = new String(imageNameBuf, 0, length);
				      else 
				    	  throw new APIException("Unable to retrieve 32-bit process(pid=" + processID + ") image name",
					    			  kernel.GetLastError());
			      }
	          
			} finally {
				  // This frees whichever buffer is current, exactly once, on both the normal path
				  // and the throwing paths.
				  if (pphModule != null) {
					  kernel.HeapFree(kernel.GetProcessHeap(), 0, pphModule);
					  pphModule = null;
				  }
			}
	      } else {
	    	  throw new APIException("Unable to allocate memory from heap", kernel.GetLastError());
	      }
		}
	
		/* (non-Javadoc)
		 * @see java.lang.Object#finalize()
		 */
		@Override
		public void finalize() throws Throwable {
			// After free() or terminate() succeed, hProcess is null, so the handle is never closed
			// twice.
			if (hProcess != null) {
				if (kernel.CloseHandle(hProcess))
					hProcess = null;
			} 
		}
		
		/**
		 * Ends the execution of this O/S process and closes
		 * the handle to it.
		 * @return the status of the termination, true meaning
		 * the process is not running, false meaning the process
		 * is still running.
		 */
		public boolean terminate() {
			if (!bRunning)
				return true;
			else if (hProcess != null) {
				// bRunning is cleared only when TerminateProcess succeeds, and only then is the
				// handle closed.
				bRunning = !kernel.TerminateProcess(hProcess, 0);
				if (!bRunning)
					if (kernel.CloseHandle(hProcess))
						hProcess = null;				
			} else {
			  // A running object without a handle is reported and then treated as terminated.
			  System.err.println("Cannot terminate null process: " + this);
			  bRunning = false;
			}

			return !bRunning;
		}
		
	    /**
	     * Returns the name of ths process
	     * @return the name of the O/S service process
	     */
	    public String getName() {
	    	return imageName;
	    }
	    
		/** Closes the native handle of this process; returns true iff the handle is released */
		public boolean free() {
			// If CloseHandle fails the handle is kept, so a later free() or finalize() can try
			// again.
			if (hProcess != null)
				if (kernel.CloseHandle(hProcess))
					hProcess = null;
			return (hProcess == null);
		}
		
		/**
		 * Returns the process ID for this process.
		 * 
		 * @return the process ID for this process.
		 */
	    public int getProcessID() {
	    	return processID;
	    }
	    
	    /**
	     * Wait for this process to idle, according to the 
	     * maximum specified time in the method's argument.
	     * 
	     * @param milliseconds maximum duration of the waiting 
	     * period in milliseconds
	     * @return true iff the process was idled or is not
	     * running. False is returned otherwise: therefore, a false
	     * return value means the wait timed out or failed.
	     */
	    public boolean waitForInputIdle(int milliseconds) {
	    	// WaitForInputIdle returns 0 on success; a timeout or failure gives a non-zero value.
	    	if (!bRunning || hProcess == null)
	    		// signaled since this process is not running
	    		return true;
	    	else 
	    		// return false on timeout or failure
                return kernel.WaitForInputIdle(hProcess, milliseconds) == 0;

	    }
	      
		/* (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			return "Win" + (bWow64 ? "64" : "32") + 
					"Process(" + processID + ")" + 
					(!CLSStringUtils.isStringNullOrEmpty(imageName) ? 
					 ": " + imageName : "");
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#hashCode()
		 */
		@Override
		public int hashCode() {
			// Identity is the PID alone, matching equals(); two wrappers of one PID are equal even
			// if one is freed.
			return processID;
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		@Override
		public boolean equals(Object obj) {
			if (obj == null || !(obj instanceof WindowsProcess))
				return false;
			return ((WindowsProcess) obj).processID == processID;
		}
	}

}
