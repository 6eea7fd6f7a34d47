package com.calrolia.installer;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

public class SetupX11SymbolicLinks {

	public static void main(String[] args) {
		String jreLibPath;
		String libRoot;
		// Every early exit uses status 0, so callers cannot tell a skipped run from a completed
		// one.
		if (args.length == 0) {
			System.exit(0);
		}
		if (CLSOperatingSystem.getOS().isLinux() == false) {
			System.exit(0);
		}
		jreLibPath = args[0];
		if ((new File(jreLibPath)).isDirectory() == false) {
			System.exit(0);
		}

		/**
		 * Prefer /usr/lib64 on 64 bit systems when it exists, otherwise use /usr/lib.
		 */
		libRoot = "/usr/lib";
		if (CLSOperatingSystem.is64Bit() == true) {
			File f = new File(libRoot + "64");
			if (f.isDirectory() == true) {
				libRoot += "64";
			}
		}
		createSymbolicLink(libRoot, jreLibPath, "libX11.so");
		createSymbolicLink(libRoot, jreLibPath, "libXss.so");
		System.exit(0);
	}

	protected static void createSymbolicLink(String libRoot, String jreLibPath, String libName) {

		File libFile = new File(libRoot, libName);
		/**
		 * Use the lib root file if it exists, otherwise look in the JRE lib path.
		 */
		if (libFile.exists() == false) {
			libFile = new File(jreLibPath, libName);
			/**
			 * If the JRE lib path has no exact libName, search for a versioned file.
			 */
			if (libFile.exists() == false) {
				/**
				 * Create the filter for files that start with the libName
				 */
				FilenameFilter filter = new FilenameFilter() {
					String searchName = libName;

					@Override
					public boolean accept(File dir, String name) {
						if (name.startsWith(this.searchName) == true) {
							return true;
						}
						return false;
					}
				};
				/**
				 * List all the files in the JRE lib directory that starts with libname and find the newest file.
				 */
				int currentMaj = 0;
				int currentMin = 0;
				File dir = new File(jreLibPath);
				String[] files = dir.list(filter);
				for (String file : files) {
					File newFile = new File(dir, file);
					if (newFile.isFile() == true) {
						int maj = 0;
						int min = 0;
						String version = newFile.getName().replace(libName, "");
						if (version.length() > 0) {
							try {
								String[] value = version.split("\\.|\\_|\\-");
								// Index 0 is skipped because the remainder starts with a
								// separator, e.g. "libX11.so.6.3.0" leaves ".6.3.0", which splits
								// to "", "6", "3", "0", giving major 6 and minor 3.
								for (int i = 1; i < value.length && i <= 2; i++) {
									if (i == 1) {
										maj = Integer.parseInt(value[i].trim());
									} else if (i == 2) {
										min = Integer.parseInt(value[i].trim());
									}
								}
							} catch (NumberFormatException ex) {
								/**
								 * Keep the version parts parsed so far.
								 */
							}
						}
						/**
						 * Keep the file with the highest version.
						 */
						if (maj > currentMaj) {
							currentMaj = maj;
							currentMin = min;
							libFile = newFile;
						} else if (maj == currentMaj) {
							if (min > currentMin) {
								currentMin = min;
								libFile = newFile;
							}
						}
					}
				}
			}
		}
		/**
		 * Did we find a file.
		 */
		if (libFile.exists() == true) {
			try {
				/**
				 * Create a symlink from libRoot/libName to the found file.
				 */
				Process proc = Runtime.getRuntime().exec(
						new String[] { "ln", "-s", libFile.getAbsolutePath(), libRoot + "/" + libName });
				// Waits so each link is finished before the next call and before System.exit.
				proc.waitFor();
				proc.destroy();
			} catch (InterruptedException | IOException e) {
				/**
				 * Nothing to do, if the command failed then nothing happened.
				 */
			}
		}
	}
}
