package com.calrolia.util.logging;

/** Base of the classes that write to the {@link CLSLog} they are given, if any. */
public class CLSLogHolder {

	/**
	 * May be null; every method then drops its message.
	 */
	private final CLSLog log;

	public CLSLogHolder(CLSLog log) {
		this.log = log;
	}

	protected void logTrace(String message) {
		if (log != null)
			log.logTrace(message);
	}

	protected void logDiag(String message) {
		if (log != null)
			log.logDiag(message);
	}

	protected void logWarn(String message) {
		if (log != null)
			log.logWarn(message);
	}

	protected void logError(String message) {
		if (log != null)
			log.logError(message);
	}

	protected void logError(Throwable cause, String message) {
		if (log != null)
			log.logError(cause, message);
	}
}
