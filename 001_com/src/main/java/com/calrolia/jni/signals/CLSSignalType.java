package com.calrolia.jni.signals;

import com.calrolia.installer.CLSOperatingSystem;

/**
 * The enum type listing all signal abstractions known to this library and
 * their respective numbers in the operating systems that support them.
 * 
 */
public enum CLSSignalType {
	/**
	 * Lists no OS, so isSupported always returns false for it. getByCode(0) returns it.
	 */
	DEFAULT(0, "Fake signal"), 
	SIGHUP(1, "Hangup or death of controlling process", CLSOperatingSystem.UNIX), 
	SIGINT(2, "Interrupt from keyboard", CLSOperatingSystem.UNIX, CLSOperatingSystem.WINDOWS), 
	SIGQUIT(3, "Quit potentially from keyboard", CLSOperatingSystem.UNIX), 
	SIGILL(4, "Illegal Instruction", CLSOperatingSystem.UNIX, CLSOperatingSystem.WINDOWS), 
	SIGABRT(6, "Abort signal", CLSOperatingSystem.UNIX, CLSOperatingSystem.WINDOWS), 
	SIGFPE(8, "Floating point exception", CLSOperatingSystem.UNIX, CLSOperatingSystem.WINDOWS), 
	SIGKILL(9, "Kill process signal", CLSOperatingSystem.UNIX), 
	SIGSEGV(11, "Invalid memory reference", CLSOperatingSystem.UNIX, CLSOperatingSystem.WINDOWS), 
	SIGPIPE(13, "Broken pipe: write to pipe with no readers", CLSOperatingSystem.UNIX), 
	SIGALRM(14, "Timer signaled by alarm", CLSOperatingSystem.UNIX), 
	SIGTERM(15, "Termination signal", CLSOperatingSystem.UNIX, CLSOperatingSystem.WINDOWS), 
	SIGUSR1(10, "User-defined signal 1", CLSOperatingSystem.UNIX), 
	SIGUSR2(12, "User-defined signal 2", CLSOperatingSystem.UNIX), 
	SIGCHLD(17, "Child stopped or terminated", CLSOperatingSystem.UNIX), 
	SIGCONT(18, "Continue if stopped", CLSOperatingSystem.UNIX), 
	SIGSTOP(19, "Stop process", CLSOperatingSystem.UNIX);

	public static final int MIN_SIGNAL_NUMBER = 0;
	/**
	 * Exclusive upper bound: the signal table has 33 slots, numbered 0 to 32.
	 */
	public static final int MAX_SIGNAL_NUMBER = 33;

	public final int code;
	public final int[] otherCodes;
	public final String description;
	private CLSOperatingSystem[] supportedOSs;

	CLSSignalType(int code, String description, CLSOperatingSystem... supportedOSs) {
		this.code = code;
		// Always empty, so in getByCode the first loop finds any match on the primary code.
		this.otherCodes = new int[0];
		this.description = description;
		// With no OS arguments, varargs passes an empty array rather than null.
		this.supportedOSs = supportedOSs;
	}

	public int getCode() {
		return this.code;
	}

	/**
	 * Gets this signal number as an integer. This method is a convenience alias
	 * for the {@link #getCode()} method.
	 * 
	 * @return An integer, enumerating this signal type.
	 */
	public int signalNumber() {
		return this.code;
	}

	/**
	 * Gets the primary signal code of this type. Alternate codes are available
	 * through {@link #getAlternateSignalNumbers()}.
	 * 
	 * @return The primary signal code from this type.
	 */
	public int getSignalNumber() {
		return this.code;
	}

	public int[] getAlternateSignalNumbers() {
		return this.otherCodes;
	}

	public String getDescription() {
		return this.description;
	}

	/**
	 * Passes if the current OS is an instance of any listed entry.
	 */
	public boolean isSupported() {
		for (CLSOperatingSystem supportedOS : this.supportedOSs) {
			if (CLSOperatingSystem.getOS().isInstanceOf(supportedOS))
				return true;
		}

		return false;
	}

	/**
	 * Gets this signal type and its code as a string.
	 * 
	 * @param bIncludeCode Denotes that the code associated with this signal type
	 *                     will be present too.
	 * @return The name of this signal and, possibly, its code.
	 */
	public String toString(boolean bIncludeCode) {
		if (bIncludeCode)
			return super.toString() + "(" + this.code + ")";
		else
			return super.toString();
	}

	/**
	 * Gets the signal type associated with the given signal number. This method
	 * will return the signal type whose primary code matches the given code (x.x == code),
	 * without secondary codes.<br>
	 * If no signal type can be matched to the given signal number, the method will
	 * attempt to match it to a signal type whose primary code matches the given
	 * code. Here, secondary codes are taken into consideration too (x.x other codes == code
	 * OR code == signal.code).<br>
	 * If no matching signal type can be found, this method will return
	 * <code>null</code>.
	 * 
	 * @param code The signal code.
	 * @return The matching signal type or <code>null</code>.
	 */
	public static CLSSignalType getByCode(int code) {
		// Order of lookup: first a primary-code match with no alternate codes, then any
		// primary-code match, then an alternate-code match.
		CLSSignalType[] types = CLSSignalType.values();
		for (CLSSignalType type : types) {
			if (type.code == code) {
				if (type.otherCodes == null || type.otherCodes.length == 0)
					return type;
			}
		}
		for (CLSSignalType type : types) {
			if (type.code == code) {
				return type;
			}
		}
		for (CLSSignalType type : types) {
			int[] codes = type.otherCodes;
			if (codes != null) {
				for (int j = 0; j < codes.length; j++) {
					if (codes[j] == code)
						return type;
				}
			}
		}
		return null;
	}

}
