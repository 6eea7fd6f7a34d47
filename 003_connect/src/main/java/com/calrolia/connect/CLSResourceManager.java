package com.calrolia.connect;

import com.calrolia.communicator.CLSBrokerCommunicator.ConnectionContext;
import com.calrolia.communicator.CLSBrokerCommunicator.ConnectionInfo;
import com.calrolia.communicator.CLSBrokerCommunicator.ConnectionType;
import com.calrolia.communicator.CLSBrokerCommunicator.ResourceState;
import com.calrolia.communicator.CLSDSCommunicator;
import com.calrolia.communicator.CLSRestURL;
import com.calrolia.util.CLSErrorInfo;
import com.calrolia.util.CLSRefPtr;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The resources the broker offers the logged in user, and the connections to them: a resource is started at
 * the broker, and once it runs its viewer (the config's command for the connection type) is opened on the
 * connection the broker gives. The broker's stop and start are its power control.
 */
public class CLSResourceManager {

	/**
	 * Milliseconds between two state requests in waitForState.
	 */
	private static final long STATE_POLL_INTERVAL = 500;

	/** Invitations waiting for the user; the cloud broker sends none */
	public final AtomicInteger invitationCount = new AtomicInteger();

	private final CLSDSCommunicator broker;
	/**
	 * Copy-on-write, since the starting thread and viewer exit callbacks walk this list while
	 * listeners may still be added.
	 */
	private final List<ILSResourceListener> listeners = new CopyOnWriteArrayList<>();

	public CLSResourceManager(CLSDSCommunicator broker) {
		this.broker = broker;
	}

	public void addResourceListener(ILSResourceListener listener) {
		listeners.add(listener);
	}

	/**
	 * Gets the resources the broker offers.
	 * @param o_resourceList Filled with the resources, each allowed power control.
	 * @param bRefresh Whether the user asked for the list again.
	 * @param i_sessionID The session to list for; null for the login session's.
	 * @param i_userID The user to list for; null for the login session's.
	 * @param i_address The broker to ask; null for the one logged in to.
	 * @param o_errorInfo The broker's error when the list could not be had.
	 * @return true when the list was had.
	 */
	public boolean updateResourceOfferList(List<ConnectionContext> o_resourceList, boolean bRefresh,
			String i_sessionID, String i_userID, String i_address, CLSErrorInfo o_errorInfo) {
		CLSConnect.getLog().logDiag((bRefresh ? "Refreshing" : "Getting") + " the resource list");
		if (i_address != null) {
			broker.setAddress(i_address);
		}
		// A null session or user falls back to the login session's. A failed request returns
		// before power control is set on anything.
		if (!broker.getResourceList((i_sessionID != null) ? i_sessionID : CLSConnect.loginSession.sessionInfo.sessionID,
				(i_userID != null) ? i_userID : CLSConnect.loginSession.sessionInfo.userId, o_resourceList, o_errorInfo)) {
			return false;
		}
		// Every listed resource gets power control, whatever the broker said.
		for (ConnectionContext ctx : o_resourceList) {
			ctx.policy.bPowerControlEnabled = true;
		}
		return true;
	}

	/**
	 * Starts each resource in the background and opens its viewer, telling the listeners.
	 * @param bRestart Whether each resource is stopped first.
	 * @return false when there is no resource to start.
	 */
	public boolean startConnections(ConnectionContext[] contexts, boolean bRestart) {
		// An empty array starts no thread, so no listener hears anything and the dialog's controls
		// are not re-enabled by this call.
		if (contexts.length == 0) {
			return false;
		}
		start(contexts, bRestart, true);
		return true;
	}

	/** Power cycles the resource through the broker's stop and start, in the background. */
	public void ipmiHardReset(ConnectionContext ctx) {
		// Stop then start with no viewer, so listeners hear resourceFinished as soon as the start
		// succeeds.
		start(new ConnectionContext[] { ctx }, true, false);
	}

	/**
	 * Starts (with bRestart, stops and starts) each resource in the background and with bConnect opens its
	 * viewer; the listeners hear of each step, and the resource dialog's controls are enabled at the end.
	 */
	private void start(final ConnectionContext[] contexts, final boolean bRestart, final boolean bConnect) {
		new Thread(new Runnable() {
			public void run() {
				// Keyed by resource id in start order. A repeated id keeps its first position but
				// holds the later context.
				Map<String, ConnectionContext> started = new LinkedHashMap<>();
				Map<ConnectionContext, CLSErrorInfo> failed = new LinkedHashMap<>();
				for (ConnectionContext ctx : contexts) {
					for (ILSResourceListener listener : listeners) {
						listener.resourceStarting(ctx);
					}
					CLSErrorInfo errorInfo = new CLSErrorInfo();
					// The steps run in order (stop only on restart, then start, then the viewer
					// only with bConnect). The first failing step ends the chain and leaves its
					// error in errorInfo.
					if ((!bRestart || powerOff(ctx, errorInfo)) && powerOn(ctx, errorInfo)
							&& (!bConnect || openViewer(ctx, errorInfo))) {
						started.put(ctx.resourceID, ctx);
						// With bConnect, resourceFinished comes later, when the viewer exits.
						if (!bConnect) {
							for (ILSResourceListener listener : listeners) {
								listener.resourceFinished(ctx, ctx.getState());
							}
						}
					} else {
						failed.put(ctx, errorInfo);
						reportFailure(ctx, errorInfo);
					}
				}
				// Heard once after every context has been tried, even when all of them failed.
				for (ILSResourceListener listener : listeners) {
					listener.resourcesStarted(started, failed);
				}
				if (CLSConnect.resDlg != null) {
					CLSConnect.resDlg.enableControls(true);
				}
			}
		}, "CLSResourceManager").start();
	}

	public void configureResource(String resourceID, CLSResourceDialog dialog) {
		openPage("/vm/configure", resourceID, "Configure", dialog);
	}

	public void inviteUser(String resourceID, CLSResourceDialog dialog) {
		openPage("/vm/invite", resourceID, "Invite", dialog);
	}

	public void viewInvitations(CLSResourceDialog dialog) {
		openPage("/us/invitations", null, "Invitations", dialog);
	}

	/** Shows the broker's page of the resource, or of the user when no resource is given. */
	private void openPage(String command, String resourceID, String title, CLSResourceDialog dialog) {
		CLSRestURL url = new CLSRestURL(command);
		url.addParameter("sid", CLSConnect.loginSession.sessionInfo.sessionID);
		// With a resource id the page is the resource's; without one it is the user's.
		if (resourceID != null) {
			url.addParameter("uuid", resourceID);
		} else {
			url.addParameter("user_id", CLSConnect.loginSession.sessionInfo.userId);
		}
		try {
			// The broker's own host and port over https, with the REST path and query as the file
			// part.
			new CLSBrowserDialog(dialog, title, new URL("https", broker.getAddress(), broker.getPort(),
					url.toString()), dialog).setVisible(true);
		} catch (MalformedURLException ex) {
			CLSConnect.getLog().logError(ex, "Unable to form the URL of " + command);
		}
	}

	private boolean powerOff(ConnectionContext ctx, CLSErrorInfo errorInfo) {
		// The wait for STOPPED runs only if the broker accepted the stop.
		return broker.StopResource(CLSConnect.loginSession.sessionInfo.sessionID, ctx.resourceID, errorInfo)
				&& waitForState(ctx, ResourceState.STOPPED, errorInfo);
	}

	private boolean powerOn(ConnectionContext ctx, CLSErrorInfo errorInfo) {
		// The wait for RUNNING runs only if the broker accepted the start.
		return broker.StartResource(CLSConnect.loginSession.sessionInfo.sessionID, ctx.resourceID, errorInfo)
				&& waitForState(ctx, ResourceState.RUNNING, errorInfo);
	}

	/** Asks the broker for the resource's state until it is the one wanted, or an error. */
	private boolean waitForState(ConnectionContext ctx, ResourceState wanted, CLSErrorInfo errorInfo) {
		ResourceState state;
		// There is no time limit: only the wanted state, ERROR or an interrupt ends the loop.
		while ((state = broker.getResourceState(CLSConnect.loginSession.sessionInfo.sessionID, ctx.resourceID,
				new CLSRefPtr<String>(), errorInfo)) != wanted) {
			if (state == ResourceState.ERROR) {
				return false;
			}
			try {
				Thread.sleep(STATE_POLL_INTERVAL);
			} catch (InterruptedException ex) {
				// An interrupt ends the wait as a failure, with the exception as its error.
				errorInfo.error = ex;
				return false;
			}
		}
		// The context's status is updated only once the wanted state is reached.
		ctx.setStatus(state);
		return true;
	}

	/**
	 * Opens the viewer on the resource's connection: an RDP file, or the PCoIP client's command line. The
	 * listeners hear it started, and finished when the viewer ends.
	 */
	private boolean openViewer(final ConnectionContext ctx, CLSErrorInfo errorInfo) {
		ConnectionInfo info = new ConnectionInfo();
		if (!broker.getResourceConfiguration(CLSConnect.loginSession.sessionInfo.sessionID, ctx.resourceID, info,
				errorInfo)) {
			return false;
		}
		// A connection type with no viewer configured fails with a message rather than an
		// exception.
		String command = CLSConnect.getConfig().getViewerCommand(info.type);
		if (command == null) {
			errorInfo.errorText = "No viewer is set for " + info.type;
			return false;
		}
		// Trimmed, then split on runs of whitespace, with no quoting honoured. For example, "java
		// -cp x Main" gives four arguments, so no single argument can hold a space.
		List<String> commandLine = new ArrayList<>(Arrays.asList(command.trim().split("\\s+")));
		final Process viewer;
		final File rdpFile;
		try {
			// RDP gets the broker's config written to a temp file, passed as the last argument.
			// Other types get the broker's command parameters, split on whitespace.
			rdpFile = (info.type == ConnectionType.RDP) ? File.createTempFile("connect", ".rdp") : null;
			if (rdpFile != null) {
				Files.writeString(rdpFile.toPath(), info.configContents);
				commandLine.add(rdpFile.getPath());
			} else {
				commandLine.addAll(Arrays.asList(info.commandParams.split("\\s+")));
			}
			// inheritIO sends the viewer's output to this client's console.
			viewer = new ProcessBuilder(commandLine).inheritIO().start();
		} catch (IOException ex) {
			errorInfo.errorText = "Unable to start the viewer " + command;
			errorInfo.error = ex;
			return false;
		}
		for (ILSResourceListener listener : listeners) {
			listener.resourceStarted(ctx);
		}
		// When the viewer ends, its RDP file is removed and listeners hear resourceFinished with
		// the context's state at that moment.
		viewer.onExit().thenRun(new Runnable() {
			public void run() {
				if (rdpFile != null) {
					rdpFile.delete();
				}
				for (ILSResourceListener listener : listeners) {
					listener.resourceFinished(ctx, ctx.getState());
				}
			}
		});
		return true;
	}

	/**
	 * Logs the verbose error, tells the listeners, then shows the short error text to the user.
	 */
	private void reportFailure(ConnectionContext ctx, CLSErrorInfo errorInfo) {
		CLSConnect.getLog().logError("Unable to connect to " + ctx.displayName + ", " + errorInfo.toVerboseString());
		for (ILSResourceListener listener : listeners) {
			listener.resourceFailed(ctx, ctx.getState(), errorInfo);
		}
		CLSConnect.showErrorMessage(CLSConnectLocalization.getString("connect.error") + " " + ctx.displayName
				+ ": " + errorInfo.errorText);
	}
}
