package com.calrolia.connect;

/** The errors the client reports to the user. */
public class CLSClientErrors {

	/** An error whose message is shown to the user. */
	public static class CLSClientException extends Exception {
		public CLSClientException(String message) {
			super(message);
		}
	}

	/** The broker no longer knows the login session. */
	public static class InvalidSessionException extends CLSClientException {
		public InvalidSessionException() {
			// The text comes from the key session.invalid; a missing key throws
			// MissingResourceException here.
			super(CLSConnectLocalization.getString("session.invalid"));
		}
	}

	/** An error already logged, shown to the user with the text of its localization key. */
	public static class HandledClientException extends CLSClientException {
		/**
		 * A key missing from the bundle throws MissingResourceException when the exception is
		 * built.
		 */
		public HandledClientException(String key) {
			super(CLSConnectLocalization.getString(key));
		}
	}
}
