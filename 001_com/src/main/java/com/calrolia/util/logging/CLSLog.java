package com.calrolia.util.logging;

import com.calrolia.installer.CLSFileLogger;

import java.io.File;
import java.io.IOException;

/** The product's log file: the installer's file logger, with format arguments and logged stacks. */
public class CLSLog extends CLSFileLogger {

	public CLSLog(File logFile) throws IOException {
		super(logFile);
	}

	/**
	 * logError("Copied %d files", 3) logs "Copied 3 files".
	 */
	public void logError(String format, Object... args) {
		logError(format(format, args));
	}

	/** Log the message followed by the stack of the cause. */
	public void logError(Throwable cause, String message) {
		// The cause's stack is written after the message.
		logErrorWithStack(cause, message);
	}

	/**
	 * Formats first, then logs the text with the cause's stack.
	 */
	public void logError(Throwable cause, String format, Object... args) {
		logErrorWithStack(cause, format(format, args));
	}

	/**
	 * Warn, diag and trace follow the same rule: text without arguments is kept as it is.
	 */
	public void logWarn(String format, Object... args) {
		logWarn(format(format, args));
	}

	public void logDiag(String format, Object... args) {
		logDiag(format(format, args));
	}

	public void logTrace(String format, Object... args) {
		logTrace(format(format, args));
	}

	/** Messages without arguments are logged as they are, so a '%' in them stays. */
	private static String format(String format, Object... args) {
		return (args == null || args.length == 0 ? format : String.format(format, args));
	}
}
