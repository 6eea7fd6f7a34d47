/*
 * startup opens the log, reads the config, then builds one CLSDSCommunicator that the login
 * session and resource manager share, creates the dialogs and shows the login dialog. The static
 * fields are the client's global state: other classes read them through the getters, which return
 * null until startup has run. The log comes first because CLSConnectConfig reports a failed read
 * through getLog().
 */
package com.calrolia.connect;

import com.calrolia.communicator.CLSDSCommunicator;
import com.calrolia.installer.CLSInstallerDefines;
import com.calrolia.util.CLSDefines;
import com.calrolia.util.logging.CLSLog;
import com.calrolia.util.logging.GLog;
import com.calrolia.util.ui.CLSUIManager;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.jdesktop.application.Application;

/**
 * Calrolia Connect: logs the user in to the cloud broker, lists the resources it offers and connects to them.
 * Its settings are read from lc.conf in the installation folder, its log is ~/.calrolia/CalroliaConnect.log.
 */
public class CLSConnect extends Application {

	/**
	 * Set and cleared by other classes: CLSLoginDialog assigns resDlg after a login, and
	 * CLSLoginSession.invalidate disposes manageResDlg and shows loginDlg again.
	 */
	public static CLSPolicyManager policyManager;
	public static CLSLoginSession loginSession;
	public static CLSManageResourcesDialog manageResDlg;
	public static CLSResourceDialog resDlg;
	static CLSLoginDialog loginDlg;

	private static CLSLog log;
	private static CLSConnectConfig config;
	private static CLSResourceManager resourceManager;
	private static CLSStatusDialog statusDialog;

	public static void main(String[] args) {
		launch(CLSConnect.class, args);
	}

	@Override
	protected void startup() {
		File logFile = new File(System.getProperty("user.home"), ".calrolia/CalroliaConnect.log");
		// Creates the folder on a first run, so opening the log file cannot fail for want of it.
		logFile.getParentFile().mkdirs();
		try {
			log = new CLSLog(logFile);
		} catch (IOException ex) {
			// startup cannot throw checked exceptions, so the failure is rethrown unchecked.
			throw new UncheckedIOException(ex);
		}
		GLog.setLog(log);
		config = new CLSConnectConfig(new File(CLSDefines.INSTALLATION_DIRECTORY,
				CLSInstallerDefines.CONNECT_CONFIG_FILENAME));

		// The address is empty when the config has none; CLSLoginSession.login sets the address
		// typed in the dialog before each login.
		CLSDSCommunicator broker = new CLSDSCommunicator(config.getBrokerAddress(), log, "Calrolia Connect");
		policyManager = new CLSPolicyManager();
		loginSession = new CLSLoginSession(broker);
		resourceManager = new CLSResourceManager(broker);
		statusDialog = new CLSStatusDialog();
		loginDlg = new CLSLoginDialog(config.getBrokerAddress());
		loginDlg.setVisible(true);
	}

	public static CLSConnect getInstance() {
		return getInstance(CLSConnect.class);
	}

	public static CLSConnectConfig getConfig() {
		return config;
	}

	public static CLSLog getLog() {
		return log;
	}

	public static CLSResourceManager getResourceManager() {
		return resourceManager;
	}

	public static CLSStatusDialog getStatusDialog() {
		return statusDialog;
	}

	/** Runs the task on Swing's event dispatch thread: now when called there, else later. */
	public static void invokeSwing(Runnable task) {
		// Running at once on the EDT keeps the task in order with the caller's own UI work; from
		// other threads it is queued.
		if (CLSUIManager.isEDT()) {
			task.run();
		} else {
			SwingUtilities.invokeLater(task);
		}
	}

	public static void showErrorMessage(final String message) {
		invokeSwing(new Runnable() {
			public void run() {
				// The resource dialog is the parent once it exists, otherwise the login dialog.
				JOptionPane.showMessageDialog((resDlg != null) ? resDlg : loginDlg, message, "Calrolia Connect",
						JOptionPane.ERROR_MESSAGE);
			}
		});
	}
}
