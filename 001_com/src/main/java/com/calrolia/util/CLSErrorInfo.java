package com.calrolia.util;

/** The error a call reports: its code, its text and the exception that caused it, if any. */
public class CLSErrorInfo {

	public int errorCode;
	public String errorText;
	public Throwable error;

	/** @return The code and text, followed by the cause and its message when there is one. */
	public String toVerboseString() {
		// The code is always printed, even 0, as in "Error(5): Access denied, caused by
		// java.io.IOException: x".
		StringBuilder buf = new StringBuilder("Error(" + errorCode + ")");
		if (errorText != null)
			buf.append(": ").append(errorText);
		if (error != null)
			buf.append(", caused by ").append(error);
		return buf.toString();
	}
}
