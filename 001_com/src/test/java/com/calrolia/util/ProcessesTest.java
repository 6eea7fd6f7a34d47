/*
 * Checks CLSProcessUtils.listProcesses against a sleep child the test starts, and
 * CLSCommand.executeAndReadList on output lines, a nonzero exit and a missing program.
 */
package com.calrolia.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Finding processes and reading what a command prints.
 */
public class ProcessesTest {
	@Test
	public void listsAChildByItsName() throws Exception {
		final Process child = new ProcessBuilder("sleep", "30").start();
		try {
			assertTrue(Arrays.stream(CLSProcessUtils.listProcesses("sleep", null, null)).anyMatch(pid -> pid == child.pid()));
			// A user filter with no matching user finds nothing, and "slee" finds nothing, so the
			// name is not matched as a prefix.
			assertEquals(0, CLSProcessUtils.listProcesses("sleep", "no-such-user", null).length);
			assertEquals(0, CLSProcessUtils.listProcesses("slee", null, null).length);
		} finally {
			child.destroy();
		}
	}

	@Test
	public void commandReturnsItsLinesOrNullOnFailure() {
		final CLSCommand command = new CLSCommand(null);
		// The Java string passes a backslash and n, which printf turns into line breaks, giving
		// two lines.
		assertEquals(List.of("first", "second"), command.executeAndReadList("printf", "first\\nsecond\\n"));
		// The nonzero exit status 3 gives null even though a line was printed.
		assertNull(command.executeAndReadList("sh", "-c", "echo partial; exit 3"));
		assertNull(command.executeAndReadList("no-such-program"));
	}
}
