/*
 * Holds an immutable four-part version and prints it dotted, so parts 1, 2, 3 and 4 print as
 * 1.2.3.4.
 */
package com.calrolia.util;

/** A four-part version number. */
public class CLSVersion {

	private final int major;
	private final int minor;
	private final int build;
	private final int revision;

	/**
	 * No range checks: a negative part prints with its minus sign.
	 */
	public CLSVersion(int major, int minor, int build, int revision) {
		this.major = major;
		this.minor = minor;
		this.build = build;
		this.revision = revision;
	}

	@Override
	public String toString() {
		return major + "." + minor + "." + build + "." + revision;
	}
}
