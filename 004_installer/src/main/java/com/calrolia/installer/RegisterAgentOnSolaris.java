package com.calrolia.installer;

import java.io.File;
import java.io.IOException;

/**
 * Imports the given SMF service manifest using svccfg.
 */
public class RegisterAgentOnSolaris {

    /**
     * @param args The path to the SMF service manifest in the first index.
     */
    public static void main(String[] args) {
	if (args.length == 0) {
	    System.exit(0);
	}

	final File solarisSvcFile = new File(args[0]);
	// Exits quietly with status 0 on a non-Solaris system or when the manifest is missing.
	if (!(CLSOperatingSystem.getOS().isSolaris()) || (!solarisSvcFile.exists())) {
	    System.exit(0);
	}

	/* Import Solaris SMF service */
	try {
	    Process proc = Runtime.getRuntime().exec(new String[] { "/usr/sbin/svccfg", "import", solarisSvcFile.getAbsolutePath() });
	    long now = System.currentTimeMillis();
	    // A 20 s deadline is 20,000 ms, polled every 200 ms, so about 100 checks.
	    long finish = now + (20 /* in seconds */ * 1_000);
	    /* Wait up to the deadline for svccfg to finish. */
	    while (isAlive(proc) && ((now = System.currentTimeMillis()) < finish)) {
		Thread.sleep(200);
	    }
    	} catch (IOException | InterruptedException e) {
    	}

	System.exit(0);
    }

    /**
     * exitValue throws IllegalThreadStateException while the process is still running.
     */
    private static boolean isAlive(Process p) {
	  try {
	    p.exitValue();
	    return false;
	  } catch(IllegalThreadStateException e) {
	    return true;
	  }
	}

}
