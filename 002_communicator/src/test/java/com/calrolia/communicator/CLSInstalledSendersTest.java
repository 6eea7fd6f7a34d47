/*
 * Checks that getList turns each added sender into a map of TYPE and VERSION, in the order added,
 * with the version written as its four dotted parts.
 */
package com.calrolia.communicator;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.calrolia.util.CLSVersion;

/**
 * The installed senders' list, as it is passed to the cloud broker.
 */
public class CLSInstalledSendersTest {
	@Test
	public void installedSendersAreListedAsStructs() {
		final CLSInstalledSenders senders = new CLSInstalledSenders();
		senders.addSender("RDP", new CLSVersion(10, 0, 19041, 1));
		senders.addSender("PCOIP", new CLSVersion(2, 1, 0, 0));
		assertArrayEquals(new Map[] { Map.of("TYPE", "RDP", "VERSION", "10.0.19041.1"), Map.of("TYPE", "PCOIP", "VERSION", "2.1.0.0") },
				senders.getList());
	}
}
