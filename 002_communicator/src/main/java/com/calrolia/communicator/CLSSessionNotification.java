package com.calrolia.communicator;

/**
 * Session events of a user's desktop that the agent is notified of, sent by name
 */
public enum CLSSessionNotification
{
	/**
	 * Constants are sent by name, so renaming one changes what the agent receives.
	 */
	LOGON,
	LOGOFF,
	LOCK,
	UNLOCK,
	CONNECT,
	DISCONNECT
}
