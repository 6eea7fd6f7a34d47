package com.calrolia.util.logging;

/** The global log: the {@link CLSLog} set by the program, or standard error while none is set. */
public class GLog {

	/**
	 * null until setLog is called. Setting null again sends messages to standard error.
	 */
	private static CLSLog log;

	/**
	 * Every method locks the class, so messages are written one at a time and never to a log while
	 * it is being swapped.
	 */
	public static synchronized void setLog(CLSLog newLog) {
		log = newLog;
	}

	public static synchronized void logDiag(String format, Object... args) {
		if (log != null)
			log.logDiag(format, args);
		else
			System.err.println("DIG: " + String.format(format, args));
	}

	public static synchronized void logError(String format, Object... args) {
		if (log != null)
			log.logError(format, args);
		else
			System.err.println("ERR: " + String.format(format, args));
	}
}
