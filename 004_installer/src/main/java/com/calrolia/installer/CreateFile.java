/*
 * Creates a file at the given path if it does not yet exist, then applies the given permission
 * string to it by running /bin/chmod. Each outcome is reported on standard output or standard
 * error, and every path ends with exit status 0.
 */
package com.calrolia.installer;

import java.io.File;
import java.io.IOException;

public class CreateFile {

    /**
     * @param args filePath in first index and permission in second index
     */
    public static void main(String[] args) {
	// Fewer than two arguments cannot supply both the path and the permissions, so the program
	// stops here; extra arguments are ignored.
	if (args.length < 2) {
	    System.out.println("Unable to create file, invalid number of arguments.");
	    System.exit(0);
	}

	final File file = new File(args[0]);
	final String permissions = args[1];

	/* Create file if not existing yet */
	if (!file.exists()) {
	    try {
		file.createNewFile();
		System.out.println("Created file: " + file.getAbsolutePath());
	    } catch (IOException ex) {
		System.err.println("Failed to create file(" + file.getAbsolutePath() + "), " + ex.getMessage());
		System.exit(0);
	    }
	}

	/* Fix permissions */
	final File chmod = new File("/bin/chmod");
	if (chmod.exists()) {
	    try {
		// The permission string goes to chmod unchanged as its mode argument, such as "755".
		final Process proc = Runtime.getRuntime().exec(new String[]{ chmod.getAbsolutePath(), permissions, file.getAbsolutePath() });
		int exitCode = proc.waitFor();
		proc.destroy();
		if (exitCode != 0) {
		    System.err.println("Failed to set file(" + file.getAbsolutePath() + ") permissions, exit code: " + Integer.toString(exitCode));
		} else {
		    System.out.println("Set file(" + file.getAbsolutePath() + ") permissions to: " + permissions);
		}
	    } catch (InterruptedException | IOException ex) {
		System.err.println("Failed to set file(" + file.getAbsolutePath() + ") permissions, " + ex.getMessage());
		System.exit(0);
	    }
	} else {
	    System.err.println("Failed to change file(" + file.getAbsolutePath() + ") permissions, chmod not found");
	}

	System.exit(0);
    }
}
