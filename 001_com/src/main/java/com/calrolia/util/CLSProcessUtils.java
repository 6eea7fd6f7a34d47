package com.calrolia.util;

import com.calrolia.installer.CLSOperatingSystem;
import com.calrolia.jni.windows.jna.CLSWin32ProcessLibrary;
import com.calrolia.util.logging.CLSLog;

import java.io.File;
import java.util.Optional;

/** Process helpers. */
public class CLSProcessUtils {

	/**
	 * @param name
	 *            The executable's name: on Windows a part of it, elsewhere its file name
	 * @param user
	 *            The user the processes must run as, or {@code null} for any user
	 * @param log
	 *            The log for errors, may be {@code null}
	 * @return The IDs of the running processes of that name, none if they cannot be listed.
	 */
	public static long[] listProcesses(String name, String user, CLSLog log) {
		// On Windows the process library does the matching on part of the name.
		if (CLSOperatingSystem.getOS().isWindows()) {
			CLSWin32ProcessLibrary.WindowsProcess[] procs = CLSWin32ProcessLibrary.getProcessList(name);
			// null means listing failed; callers get an empty array, the same as when nothing
			// matches.
			if (procs == null) {
				if (log != null)
					log.logError("Unable to list the processes named " + name);
				return new long[0];
			}
			long[] pids = new long[procs.length];
			for (int i = 0; i < procs.length; i++)
				pids[i] = procs[i].getProcessID();
			return pids;
		}
		// Elsewhere the file name must match exactly: "/opt/x/bin/agent" matches "agent". A
		// process whose command and command line are both unknown is dropped, and so is one whose
		// user is unknown when a user is given.
		return ProcessHandle.allProcesses()
				// another user's executable is not readable, its command line is
				.filter(p -> p.info().command().or(() -> p.info().commandLine().map(line -> line.split(" ")[0]))
						.map(cmd -> new File(cmd).getName().equals(name)).orElse(false))
				.filter(p -> user == null || p.info().user().equals(Optional.of(user)))
				.mapToLong(ProcessHandle::pid).toArray();
	}
}
