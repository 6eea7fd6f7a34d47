package com.calrolia.util;

import java.io.File;

/** Product-wide constants. */
public class CLSDefines {

	/** The installation folder: the one the property calrolia.install.dir names, else the one the program was started in. */
	public static final File INSTALLATION_DIRECTORY =
			new File(System.getProperty("calrolia.install.dir", System.getProperty("user.dir")));
}
