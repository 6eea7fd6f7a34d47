package com.calrolia.installer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.PrintWriter;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * This class manages the Calrolia Connect upgrade process. It launches a
 * separate JRE process to perform the acutal upgrade.
 */
public final class CLSUpgradeLauncher implements Runnable {
	/* Specifies a variable that should be set using System.setProperty when */
	/* launching the uipgrade kit. */
	private static final String UPGRADE_PREFIX = "upgrade:";

	/* Specifies the directory where the install should be performed. */
	private final File installDir;
	/* Specifies the path to the upgrade kit. */
	private File upgradeKit;
	/* Specifies the path to the XML file describing the upgrade kit. */
	private File upgradeXMLFile;
	/* Specifies the log file. */
	private File logFile;
	/* Specifies the path to the application JAR. */
	private File appJAR;
	/* Specifies the process builder used for launching the upgrade. */
	private final ProcessBuilder pb = new ProcessBuilder();

	/* Specifies the log stream. */
	private PrintWriter log;

	/**
	 * Creates a new instance.
	 */
	public CLSUpgradeLauncher() {
		// The install path must be set, either in the environment or as a system property; it
		// becomes the working directory of the upgrade process.
		installDir = new File(getenv(CLSInstallerDefines.ENV_INSTALL_PATH));

		// The log is opened before the other setters so they can record a missing path.
		setLog(getenv(CLSInstallerDefines.ENV_LOG_FILE));
		setUpgradeKit(getenv(CLSInstallerDefines.ENV_UPGRADE_KIT));
		setUpgradeXMLFile(getenv(CLSInstallerDefines.ENV_UPGRADE_XML));
		setApplicationJAR(getenv(CLSInstallerDefines.ENV_APPLICATION_JAR));

		// Fills pb's environment before launchUpgrade starts the upgrade process.
		setupEnvironment();
	}

	/**
	 * Returns a string representing an environment variable from either
	 * the actual environment or from a defined property in the system properties
	 * set.
	 * @param name The name of the value to retreive.
	 * @return the value of the variable (from either the system environment or
	 * the system properties).
	 */
	private String getenv(String name) {
		// An environment variable wins over a system property of the same name; null only when
		// neither is set.
		String value = System.getenv(name);
		if (value == null) {
			value = System.getProperty(name);
		}
		return value;
	}

	/**
	 * Add all environment variables to the JVM hosting this launcher to the
	 * process builder for launching the upgrade script. Also, check for any
	 * variables that need to be propertized into the upgrade JVM environment.
	 */
	private void setupEnvironment() {
		Map<String, String> env = pb.environment();
		Map<String, String> sysEnv = System.getenv();

		for (Map.Entry<String, String> entry : sysEnv.entrySet()) {
			String key = entry.getKey();
			// The prefix match ignores case. For example, "UPGRADE:foo" adds variable "foo" for
			// the child and property "foo" here. ProcessBuilder's environment starts as a copy of
			// this process's environment, so the prefixed key is passed on as well.
			if (key.toLowerCase().startsWith(UPGRADE_PREFIX)) {
				key = key.substring(UPGRADE_PREFIX.length());
				env.put(key, entry.getValue());
				System.setProperty(key, entry.getValue());
			} else {
				env.put(key, entry.getValue());
			}
		}
	}

	/**
	 * Determines whether a log file has been defined.
	 * @return true if a log file has been defined, false otherwise.
	 */
	public boolean hasLog() {
		return logFile != null;
	}

	/**
	 * Establishes the log file path.
	 * @param path The path to the log file.
	 */
	public void setLog(String path) {
		if (path == null) {
			return;
		}
		logFile = new File(path);
		startLog();
	}

	/**
	 * Start the log printwriter using the currently defined logFile path.
	 */
	private void startLog() {
		// The writer is opened only once; a later setLog changes logFile but keeps writing to the
		// first file.
		if (log != null) {
			return;
		}
		try {
			// Opens in append mode, so earlier runs' entries are kept.
			log = new PrintWriter(new FileWriter(logFile, true));
		} catch (IOException ex) {
			log(ex.toString());
		}
	}

	/**
	 * Logs the given string to the current open log file.
	 * @param message The message to log.
	 */
	private void log(String message) {
		// Messages are dropped when no log is open; each line is flushed so it survives
		// System.exit.
		if (log != null) {
			log.println(message);
			log.flush();
		}
	}

	/**
	 * Sets the path to the Calrolia Connect upgrade kit.
	 * @param path The path to the Calrolia Connect upgrade jar.
	 */
	public void setUpgradeKit(String path) {
		if (path != null) {
			upgradeKit = new File(path);
		} else {
			log("Upgrade JAR file path is null");
		}
	}

	/**
	 * Sets the path to the Calrolia Connect upgrade XML file.
	 * @param path The path to the Calrolia Connect upgrade XML file.
	 */
	public void setUpgradeXMLFile(String path) {
		if (path != null) {
			upgradeXMLFile = new File(path);
		} else {
			log("Upgrade XML file path is null");
		}
	}

	/**
	 * Sets the path to the Calrolia Connect application jar.
	 * @param path The path to the Calrolia Connect application jar.
	 */
	public void setApplicationJAR(String path) {
		if (path != null) {
			appJAR = new File(path);
		} else {
			log("Application JAR path is null");
		}
	}

	/**
	 * Launches the upgrade process.
	 */
	public void launchUpgrade() {
		final JFrame parent = new JFrame();
		// Requires upgradeKit and upgradeXMLFile to have been set; the dialog is built before the
		// process starts.
		final CLSUpgradeStatusDialog dlg = new CLSUpgradeStatusDialog(parent, upgradeKit.getAbsolutePath());

		log("Launching upgrade process and dialog");
		try {
			// Uses the java binary of the running JRE, so the upgrade runs on the same runtime.
			String javaBinPath = System.getProperty("java.home") + File.separatorChar + "bin" + File.separatorChar + (CLSOperatingSystem.getOS().isWindows() ? "java.exe" : "java");
			File javaBin = new File(javaBinPath);
			if (!javaBin.exists()) {
				log("Unable to locate Java binary file at " + javaBinPath);
				throw new FileNotFoundException("Unable to locate Java binary file at "	+ javaBinPath);
			}

			// The upgrade kit gets the XML file path as its only argument.
			pb.command(javaBin.getAbsolutePath(), "-jar", upgradeKit.getAbsolutePath(), upgradeXMLFile.getAbsolutePath());
			pb.directory(installDir);

			Process proc = pb.start();

			/* Start a new pump thread to siphon off any output from the */
			/* upgrade kit running in the other process. */
			CLSThreadedStreamPumper pumper = new CLSThreadedStreamPumper(proc);
			// The pumper starts before waitFor so a full output pipe cannot block the child and
			// this wait.
			pumper.start();

			/* Show the status dialog on the event dispatch thread. */
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					// The dialog is modal, so this call blocks the event thread, not the thread
					// waiting for the process.
					dlg.setVisible(true);
				}
			});

			boolean bUpgraded = false;
			try {
				// A nonzero exit status becomes an IOException so it reaches the error dialog
				// below.
				int res = proc.waitFor();
				if (res != 0) {
					log("Upgrade process exited with code " + res);
					throw new IOException("Upgrade process exited with exit status: " + res);
				}
				bUpgraded = true;
			} catch (InterruptedException e) {
				throw new InterruptedIOException("Interrupted while waiting for the upgrade process");
			} finally {
				// Only registers a shutdown hook; the kit and XML are deleted when the JVM exits,
				// whether or not the upgrade succeeded.
				cleanupUpgrade();
				dlg.setVisible(false);

				/* Launch the application once upgraded; a failure is reported below */
				if (appJAR != null && bUpgraded) {
					// launchApplication exits the JVM on success, so done(true) below is reached
					// only when appJAR is null.
					if (!launchApplication()) {
						log("Failed to launch application after finishing upgrade process");
						done(false);
					}
				}

				if (bUpgraded) {
					done(true);
				}
			}
		} catch (IOException ioe) {
			// Also reached on interruption, since InterruptedIOException is an IOException; the
			// finally block has already run.
			dlg.error("Unable to perform upgrade to an error. Please contact your Administrator.");
			done(false);
		}
	}

	/**
	 * Handles any end processing and then exits with zero for success and
	 * one for failure.
	 * @param bResult true for success, false for failure.
	 */
	public void done(boolean bResult) {
		// The log is closed before System.exit; the cleanup hook then runs during shutdown.
		if (log != null) {
			log.close();
			log = null;
		}
		System.exit(bResult ? 0 : 1);
	}

	/**
	 * Cleanup the downloaded upgrade jar.
	 */
	@Override
	public void run() {
		// Runs as the shutdown hook; delete results are ignored.
		if (upgradeKit != null) {
			upgradeKit.delete();
		}
		if (upgradeXMLFile != null) {
			upgradeXMLFile.delete();
		}
	}

	/**
	 * Prepare the upgrade process for cleanup.
	 */
	public void cleanupUpgrade() {
		// Each call adds one more hook.
		Runtime.getRuntime().addShutdownHook(new Thread(this));
	}

	/**
	 * @return True if successful and this method will call System.exit, false if not successful.
	 */
	public boolean launchApplication() {
		if (appJAR == null) {
			return false;
		}

		try {
			String javaBinPath = System.getProperty("java.home") + File.separatorChar + "bin" + File.separatorChar + (CLSOperatingSystem.getOS().isWindows() ? "java.exe" : "java");
			File javaBin = new File(javaBinPath);
			if (!javaBin.exists()) {
				throw new FileNotFoundException("Unable to locate Java binary file at "	+ javaBinPath);
			}

			// The application inherits pb's environment, including the names stripped of the
			// upgrade prefix.
			ProcessBuilder pbApp = new ProcessBuilder(javaBin.getAbsolutePath(), "-DKillRunningInstance=true", "-jar", appJAR.getAbsolutePath());
			pbApp.environment().putAll(pb.environment());
			pbApp.start();
		} catch (IOException e) {
			return false;
		}
		// Exits without waiting; the started application keeps running and the shutdown hook still
		// deletes the upgrade files.
		System.exit(0);

		return true;
	}

	/**
	 * The main method. Creates a new instance and launches the upgrade.
	 * @param args The command line arguments.
	 */
	public static void main(String[] args) {
		CLSUpgradeLauncher launcher = new CLSUpgradeLauncher();
		launcher.launchUpgrade();
	}
}
