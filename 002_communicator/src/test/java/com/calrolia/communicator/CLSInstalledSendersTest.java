package com.calrolia.communicator;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.calrolia.communicator.CLSBrokerCommunicator.ResourceState;
import com.calrolia.util.CLSVersion;

/**
 * The broker's REST requests and states, and the installed senders' list, as the communicators build and read them.
 */
public class RequestsAndRepliesTest {
	@Test
	public void aRestRequestIsBuiltAsTheBrokerCommunicatorBuildsIt() {
		final CLSRestURL login = new CLSRestURL("/session/login");
		login.addParameter("user_name", "alice");
		login.addParameter("password", "p@ss word&more");
		assertEquals("/session/login", login.getCommand());
		assertEquals("user_name=alice&password=p%40ss+word%26more", login.getParameters());

		final CLSRestURL url = new CLSRestURL("/vm/get");
		url.addParameter("sid", "s1");
		assertEquals("/vm/get?sid=s1", url.toString());
		url.setCommand("/vm/view");
		assertEquals("/vm/view", url.toString());
		url.addParameter("sid", "s1");
		url.addParameter("teradici", false);
		url.addParameter("width", 1920);
		assertEquals("/vm/view?sid=s1&teradici=false&width=1920", url.toString());
	}

	@Test
	public void brokerStatesAreReadInAnyCase() {
		assertEquals(ResourceState.RUNNING, ResourceState.toEnum("running"));
		assertEquals(ResourceState.STOPPED, ResourceState.toEnum("STOPPED"));
		assertEquals(ResourceState.UNKNOWN, ResourceState.toEnum("hibernating"));
		assertEquals(ResourceState.UNKNOWN, ResourceState.toEnum(null));
	}

	@Test
	public void installedSendersAreListedAsStructs() {
		final CLSInstalledSenders senders = new CLSInstalledSenders();
		senders.addSender("RDP", new CLSVersion(10, 0, 19041, 1));
		senders.addSender("PCOIP", new CLSVersion(2, 1, 0, 0));
		assertArrayEquals(new Map[] { Map.of("TYPE", "RDP", "VERSION", "10.0.19041.1"), Map.of("TYPE", "PCOIP", "VERSION", "2.1.0.0") },
				senders.getList());
	}
}
