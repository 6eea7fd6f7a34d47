package com.calrolia.util;

import java.io.File;

/** Product-wide constants. */
public class CLSDefines {

	/** The property that names the installation folder. */
	public static final String INSTALLATION_DIRECTORY_PROPERTY = "calrolia.install.dir";

	/** The installation folder: the folder the property names, else the one the program was started in. */
	public static final File INSTALLATION_DIRECTORY =
			new File(System.getProperty(INSTALLATION_DIRECTORY_PROPERTY, System.getProperty("user.dir")));
}
