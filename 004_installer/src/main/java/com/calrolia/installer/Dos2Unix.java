package com.calrolia.installer;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

/**
 * This utility converts a DOS text file to a UNIX one by changing the line endings.
 * This is done by reading in the entire file and outputting it again with
 * the new line endings.
 */
public class Dos2Unix {

    /**
     * The main method.
     *
     * @param args the command line arguments.
     */
    public static void main(String[] args) {
	if (args.length == 0) {
	    System.exit(0);
	}

	int numSuccesses = 0;
	int numFiles = 0;

	// numFiles counts only existing files, so missing ones don't lower the success ratio; the exit
	// status is always 0.
	for (String filename : args) {
	    File textFile = new File(filename);
	    try {
		if (textFile.exists()) {
		    ++numFiles;
		    convert(textFile);
		    ++numSuccesses;
		} else {
		    System.out.println("Unable to convert text file (" + textFile + ") because it does not exist.");
		}
	    } catch (IOException ioe) {
		System.err.println("Unable to convert text file (" + textFile + ") due to exception: " + ioe.getMessage());
	    }
	}

	System.out.println("Converted " + numSuccesses + " out of " + numFiles + " files.");
	System.exit(0);
    }

    public static void convert(File textFile) throws IOException {
	if (!textFile.exists()) {
	    throw new IOException("Cannot find file to convert: " + textFile);
	}

	// The whole file is read before FileWriter truncates it; reversing this order would lose the
	// contents.
	List<String> lines = CLSInstallUtils.getFileContents(textFile);

	try (PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(textFile)))) {
	    for (String line : lines) {
		// println writes the running platform's line separator.
		pw.println(line);
	    }

	    /* Add an empty line to the end of the file. */
	    pw.println();
	    // PrintWriter swallows write errors, so checkError is the only way to detect them; it also
	    // flushes first.
	    if (pw.checkError()) {
		throw new IOException("Unable to write converted file: " + textFile);
	    }
	}
    }
}
