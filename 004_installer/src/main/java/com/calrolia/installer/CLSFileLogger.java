/*
 * Appends timestamped, level-tagged lines to one log file through a RandomAccessFile opened
 * read-write in the constructor, which keeps any existing content. Every level method funnels into
 * logMessage. logMessage builds "T:<thread id in hex> <timestamp> <PREFIX>: message" and writes it
 * as UTF-8 at the current end of the file. Once close() succeeds, later messages are refused and
 * counted instead of written. Write and close failures are stored in lastError rather than thrown,
 * so callers have to poll hasError and getLastException.
 */
package com.calrolia.installer;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CLSFileLogger implements ILSLogger {
	private static final String LINE_SEPARATOR = System.getProperty("line.separator");
	private final File logFile;
	private RandomAccessFile raf;
	/**
	 * SimpleDateFormat is not thread-safe, and here it is only used inside the synchronized
	 * logMessage.
	 */
	protected final DateFormat timestampFormatter = new SimpleDateFormat("MM/dd/yy HH:mm:ss:SSS");
	private boolean bClosed;
	/**
	 * Counts messages dropped because they arrived after the logger was closed.
	 */
	private int nClosedErrorCount;
	private IOException lastError;

	public CLSFileLogger(File logFile) throws IOException {
		this.logFile = logFile;
		try {
			this.raf = new RandomAccessFile(logFile, "rw"); 
		} catch (SecurityException se) {
			throw new IOException("Unable to write to log file: " + logFile.getAbsolutePath(), se);
		}
	}

	public File getLogFile() {
		return this.logFile;
	}

	public RandomAccessFile getAccessibleFile() {
		return raf;
	}

	public synchronized boolean isOpen() {
		return (!bClosed);
	}

	public synchronized boolean isClosed() {
		return bClosed;
	}

	/**
	 * If raf.close() throws, bClosed stays false, so the call returns false and a later call tries
	 * again.
	 */
	public synchronized boolean close() {
		if (bClosed) {
			return true;
		}
		try {
			raf.close();
			bClosed = true;
		} catch (IOException ioe) {
			lastError = ioe;
		}
		return bClosed;
	}

	@Override
	public void logDiag(String message) {
		logMessage("DIG", message);
	}

	@Override
	public void logError(String message) {
		logMessage("ERR", message);
	}

	@Override
	public void logErrorWithStack(Throwable cause, String message) {
		// With both arguments null the message is empty, and the line still gets its header and a
		// line separator.
		StringBuilder msgbuf = new StringBuilder();
		if (message != null) {
			msgbuf.append(message);
		}
		if (cause != null) {
			if (message != null) {
				msgbuf.append(LINE_SEPARATOR);
			}
			StringWriter sw = new StringWriter();
			try (PrintWriter pw = new PrintWriter(sw)) {
				cause.printStackTrace(pw);
			}
			msgbuf.append(sw.toString());
		}
		logMessage("ERR", msgbuf.toString());
	}

	@Override
	public void logInfo(String message) {
		logMessage("INF", message);
	}

	@Override
	public void logWarn(String message) {
		logMessage("WRN", message);
	}

	@Override
	public void logTrace(String message) {
		logMessage("TRC", message);
	}

	protected synchronized boolean logMessage(String prefix, String message) {
		if (bClosed) {
			nClosedErrorCount++;
			return false;
		}
		final StringWriter strMessage = new StringWriter();
		strMessage.append("T:" + Long.toHexString(Thread.currentThread().getId()) + " ");
		strMessage.append(timestampFormatter.format(new Date()));
		strMessage.append(' ');
		strMessage.append(prefix.toUpperCase());
		strMessage.append(": ");
		strMessage.append(message);
		// Stack traces from printStackTrace already end in a line break, so no second separator is
		// added to them.
		if (!message.endsWith("\r") && !message.endsWith("\n")) {
			strMessage.append(LINE_SEPARATOR);
		}

		try {
			// Seeking to the length before each write puts new lines after existing content,
			// including anything written through getAccessibleFile.
			raf.seek(raf.length());
			raf.write(strMessage.toString().getBytes("UTF-8"));
			return true;
		} catch (IOException ioe) {
			lastError = ioe;
		}

		return false;
	}

	public boolean hasError() {
		return lastError != null || nClosedErrorCount > 0;
	}

	/**
	 * Passing true returns the stored error and also resets it, but hasError can still be true
	 * while nClosedErrorCount is above zero.
	 */
	public IOException getLastException(boolean bClear) {
		final IOException last = lastError;
		if (bClear) {
			lastError = null;
		}
		return last;
	}

	public IOException getLastException() {
		return lastError;
	}

	public int getClosedErrorCount() {
		return nClosedErrorCount;
	}
}
