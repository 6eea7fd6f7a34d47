package com.calrolia.connect;

import com.calrolia.communicator.CLSBrokerCommunicator.SessionInformation;
import com.calrolia.communicator.CLSDSCommunicator;
import com.calrolia.util.CLSErrorInfo;

/** The user's session at the broker: opened by the login dialog, ended by invalidate(). */
public class CLSLoginSession {

	/** The session's id and the user's id at the broker, null while logged out */
	public final SessionInformation sessionInfo = new SessionInformation();

	private final CLSDSCommunicator broker;
	private String username;

	public CLSLoginSession(CLSDSCommunicator broker) {
		this.broker = broker;
	}

	public boolean login(String address, String username, String password, CLSErrorInfo errorInfo) {
		// The address typed at login goes to the shared communicator before the login is sent.
		broker.setAddress(address);
		if (!broker.Login(username, password, sessionInfo, errorInfo)) {
			return false;
		}
		// The user name is kept only for a session that opened.
		this.username = username;
		return true;
	}

	public String getUsername() {
		return username;
	}

	/** The cloud broker's users have no domain. */
	public String getDomain() {
		return null;
	}

	/** Logs out at the broker, closes the resource dialogs and shows the login dialog again. */
	public void invalidate() {
		// Logout is sent only for an open session. A failed logout is only logged, and the local
		// state is cleared anyway.
		if (sessionInfo.sessionID != null) {
			CLSErrorInfo errorInfo = new CLSErrorInfo();
			if (!broker.Logout(sessionInfo.sessionID, errorInfo)) {
				CLSConnect.getLog().logWarn("Logout failed, " + errorInfo.toVerboseString());
			}
		}
		sessionInfo.sessionID = null;
		sessionInfo.userId = null;
		username = null;

		if (CLSConnect.manageResDlg != null) {
			CLSConnect.manageResDlg.dispose();
			CLSConnect.manageResDlg = null;
		}
		if (CLSConnect.resDlg != null) {
			CLSConnect.resDlg.hideUI();
		}
		CLSConnect.loginDlg.setVisible(true);
	}
}
