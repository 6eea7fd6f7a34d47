package com.calrolia.util;

import com.calrolia.installer.CLSInstallUtils;
import com.calrolia.util.logging.CLSLog;

import java.util.List;
import java.util.stream.Collectors;

/** Runs a command and reads its output. */
public class CLSCommand {

	private final CLSLog log;

	public CLSCommand(CLSLog log) {
		this.log = log;
	}

	/** @return The lines the command printed, or {@code null} if it failed. */
	public List<String> executeAndReadList(String command, String... args) {
		CLSInstallUtils.CommandResult result = CLSInstallUtils.executeCommand(command, args);
		// null means failure; an empty list means the command succeeded and printed nothing.
		if (!result.success()) {
			// With no log, a failure is reported only by the null result.
			if (log != null)
				log.logError("Command(" + command + ") failed with status " + result.exitStatus + ": " + result.errout);
			return null;
		}
		// Line ends are dropped, and a final line end adds no empty line.
		return result.stdout.lines().collect(Collectors.toList());
	}
}
