/*
 * Finds and deletes an installer JAR named after a product ID and version. It searches the
 * directories given on the command line first and CLSInstallerDefines.installDir last, and the
 * first directory holding a matching regular file wins. It exits with status 0 only when that file
 * is deleted.
 */
package com.calrolia.installer;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

public class DeleteInstallerOnExit {

    /**
     * @param args Command line arguments. [0]: ProductID, [1]: ProductVer, [2..]: directories to search
     */
    public static void main(String[] args) {
	if (args.length < 2) {
	    System.err.println("Unable to run DeleteInstallerOnExit without 2 or more parameters, requires product ID and version");
	    System.exit(1);
	}

	final String productID = args[0];
	final String productVer = args[1];
	// For ID "abc" and version "1.2" the expected name is "abc-1.2.jar"; the filter below matches
	// it ignoring case.
	final String expectedFileName = String.format("%s-%s.jar", productID, productVer);
	final List<File> dirList = new ArrayList<>();

	/* Placing baseDir last but avoid duplicates from multiple same directories */
	final File baseDir = CLSInstallerDefines.installDir;
	for (int i = 2; i < args.length; ++i) {
	    File dir = new File(args[i]);
	    // Missing paths and non-directories are skipped, and an argument equal to the base
	    // directory is dropped so that directory is searched once, at the end.
	    if (dir.exists() && dir.isDirectory() && !dir.equals(baseDir)) {
		dirList.add(dir);
	    }
	}
	dirList.add(baseDir);

	/* Attempt to locate installer JAR file */
	File upgradeKitFile = null;
	for (File dir : dirList) {
	    File[] files = dir.listFiles(new FileFilter() {
		@Override
		public boolean accept(File f) {
		    return (f.isFile() && f.getName().equalsIgnoreCase(expectedFileName));
		}
	    });
	    // listFiles returns null for a directory it cannot read, which is skipped; only the first
	    // match is used.
	    if (files != null && files.length > 0) {
		upgradeKitFile = files[0];
		System.out.println("Found installer JAR to delete: " + upgradeKitFile.getAbsolutePath());
		break;
	    }
	}

	if (upgradeKitFile == null) {
	    /* No upgrade file found */
	    final StringBuilder err = new StringBuilder("Unable to locate installer JAR file in directories: \n");
	    for (File dir : dirList) {
		err.append("\t").append(dir.getAbsolutePath());
	    }
	    System.err.println(err.toString());
	    System.exit(1);
	} else if (!upgradeKitFile.delete()) {
	    /* Delete failed */
	    System.err.println("Failed to delete upgrade JAR file: " + upgradeKitFile.getAbsolutePath());
	    System.exit(1);
	} else {
	    /* All ok */
	    System.out.println("Removed installer JAR file from " + upgradeKitFile.getAbsolutePath());
	    System.exit(0);
	}
    }

}
