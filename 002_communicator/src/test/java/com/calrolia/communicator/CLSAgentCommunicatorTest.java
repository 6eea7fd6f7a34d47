/*
 * Runs the agent communicator against a CLSAgentStandIn started for each test on port 0, so that a
 * free port is chosen and getPort reports it. Each test gets a new agent and communicator, and the
 * agent is stopped after each test through agentStop. Calls return a boolean or an object, and
 * failures leave their code and text in the shared CLSErrorInfo.
 */
package com.calrolia.communicator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.calrolia.stubs.CLSAgentStandIn;
import com.calrolia.util.CLSErrorInfo;
import com.calrolia.util.CLSRefPtr;
import com.calrolia.xmlrpc.CLSXmlRpcStruct;

/**
 * The agent communicator's calls against the stand-in agent on a free loopback port.
 */
public class CLSAgentCommunicatorTest {
	private CLSAgentStandIn agent;
	private CLSAgentCommunicator communicator;
	private final CLSErrorInfo errorInfo = new CLSErrorInfo();

	@BeforeEach
	public void startAgent() throws Exception {
		agent = new CLSAgentStandIn(0);
		communicator = new CLSAgentCommunicator("127.0.0.1", agent.getPort(), null);
	}

	@AfterEach
	public void stopAgent() {
		// Passes null for the error info, since the result of the stop is not checked here.
		communicator.agentStop(false, null);
	}

	private int register(String username) {
		// CLSRefPtr is the out-parameter through which registerDesktop returns the port.
		final CLSRefPtr<Integer> ipcPort = new CLSRefPtr<>();
		assertTrue(communicator.registerDesktop(username, ipcPort, errorInfo));
		return ipcPort.get();
	}

	@Test
	public void agentStatus() {
		// Preset to 99, so the assertion shows that a successful call overwrites the code with
		// ERROR_SUCCESS.
		errorInfo.errorCode = 99;
		assertTrue(communicator.agentStatus(true, errorInfo));
		assertEquals(CLSAgentCommunicator.ERROR_SUCCESS, errorInfo.errorCode);
	}

	@Test
	public void agentStopEndsTheAgentAndALaterCallIsRefused() {
		assertTrue(communicator.agentStop(true, errorInfo));
		assertFalse(communicator.agentStatus(true, errorInfo));
		assertEquals(CLSAgentCommunicator.ERROR_NETWORK_ERROR, errorInfo.errorCode);
		assertTrue(errorInfo.errorText.startsWith("Agent.Status failed, agent(http://127.0.0.1:" + agent.getPort() + "/RPC2)"));
		assertTrue(errorInfo.errorText.contains("Connection refused"), errorInfo.errorText);
	}

	@Test
	public void registerDesktopGivesEachUserAnIpcPort() {
		// Ports are handed out in sequence to new users, and a repeated registration gets the same
		// port: the first user gets p, the second p+1, and the first again p.
		final int carol = register("carol");
		assertTrue(carol > 0);
		assertEquals(carol + 1, register("dave"));
		assertEquals(carol, register("carol"));
	}

	@Test
	public void unregisterDesktopAndThenAnErrorReplyForTheUnregisteredUser() {
		register("carol");
		assertTrue(communicator.unregisterDesktop("carol", errorInfo));
		// The second unregister fails with the code and text from the reply's ERROR and ERROR_TEXT
		// members.
		assertFalse(communicator.unregisterDesktop("carol", errorInfo));
		assertEquals(CLSAgentStandIn.ERROR_NOT_REGISTERED, errorInfo.errorCode);
		assertEquals("User(carol) has no desktop registered", errorInfo.errorText);
		assertNull(communicator.getUserSettings("carol", errorInfo));
		assertEquals(CLSAgentStandIn.ERROR_NOT_REGISTERED, errorInfo.errorCode);
	}

	@Test
	public void getUserSettingsAfterServerConfigSet() {
		register("carol");
		CLSAgentCommunicator.CLSUserSettings settings = communicator.getUserSettings("carol", errorInfo);
		// Before any configuration, idleTimeout is null and sendMessage is empty.
		assertNull(settings.idleTimeout);
		assertEquals("", settings.sendMessage);

		// the high threshold has no duration: only the low one is sent
		assertTrue(communicator.serverConfigSet("carol", 30, 10, 60, 90, 0, errorInfo));
		settings = communicator.getUserSettings("carol", errorInfo);
		assertEquals("carol", settings.username);
		// The 30 passed above comes back as idleTimeout, and 10 and 60 come back as LOW_PERCENT
		// and LOW_DURATION below.
		assertEquals(30, settings.idleTimeout);

		final CLSXmlRpcStruct params = new CLSXmlRpcStruct();
		params.setArgument("USERNAME", "carol");
		// A raw call through executeXmlRpcMethod shows the nested CPU_UTILIZATION struct that
		// CLSUserSettings does not expose.
		final CLSXmlRpcStruct reply = communicator.executeXmlRpcMethod("Agent.userSettings", params, errorInfo, "");
		assertEquals(Map.of("LOW_PERCENT", 10, "LOW_DURATION", 60), reply.getArgument("CPU_UTILIZATION").structValue().getData());
	}

	@Test
	public void sessionNotification() {
		register("carol");
		assertTrue(communicator.sessionNotification("carol", CLSSessionNotification.LOCK, errorInfo));
		assertTrue(communicator.sessionNotification("carol", CLSSessionNotification.UNLOCK, errorInfo));
		// The agent records each notification as the user and the event name, in the order
		// received.
		assertEquals(List.of("carol LOCK", "carol UNLOCK"), agent.notifications);
	}

	@Test
	public void anUnknownMethodIsMethodNotFound() {
		final CLSXmlRpcStruct params = new CLSXmlRpcStruct();
		params.setArgument("USERNAME", "carol");
		// An unknown method gives null, with ERROR_METHOD_NOT_FOUND and the server's "No such
		// method" text.
		assertNull(communicator.executeXmlRpcMethod("Agent.Restart", params, errorInfo, ""));
		assertEquals(CLSAgentCommunicator.ERROR_METHOD_NOT_FOUND, errorInfo.errorCode);
		assertTrue(errorInfo.errorText.contains("No such method: Agent.Restart"), errorInfo.errorText);
	}
}
