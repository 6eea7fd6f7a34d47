/*
 * Drives CLSDSCommunicator's login, resource listing, start and stop, configuration and logout
 * against the broker that CLSBrokerStandIn runs for the whole class, checking results and the
 * error code and text left in CLSErrorInfo. startBroker has that broker write its PKCS12 key store
 * into the shared temp folder, then makes that file the JVM's trust store so the communicator's
 * TLS calls accept the broker. Each test logs in afresh through login(). Resource states persist
 * in the one broker, and startAndStop ends by seeing vm-office STOPPED again, the state the
 * listing test expects.
 */
package com.calrolia.communicator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.DisplayMode;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calrolia.communicator.CLSBrokerCommunicator.ConnectionContext;
import com.calrolia.communicator.CLSBrokerCommunicator.ConnectionInfo;
import com.calrolia.communicator.CLSBrokerCommunicator.ConnectionType;
import com.calrolia.communicator.CLSBrokerCommunicator.ResourceState;
import com.calrolia.communicator.CLSBrokerCommunicator.SessionInformation;
import com.calrolia.communicator.CLSDSCommunicator.BROKERERROR;
import com.calrolia.stubs.CLSBrokerStandIn;
import com.calrolia.util.CLSErrorInfo;
import com.calrolia.util.CLSRefPtr;

/**
 * The broker communicator's calls against the stand-in broker on localhost:443, with its users from
 * stubs/broker/users.json. Reading a desktop's configuration needs a display.
 */
public class CLSDSCommunicatorTest {
	/**
	 * Static so JUnit creates it once, before startBroker runs, and the key store stays in place
	 * for every test.
	 */
	@TempDir
	static Path folder;
	private static CLSBrokerStandIn broker;

	/**
	 * Each test gets its own communicator, because JUnit makes a new instance per test method; it
	 * is built with no log.
	 */
	private final CLSDSCommunicator communicator = new CLSDSCommunicator("localhost", null, "CalroliaConnect");
	/**
	 * Each communicator call overwrites the code and text here, so each assertion on it reads the
	 * latest call's outcome.
	 */
	private final CLSErrorInfo errorInfo = new CLSErrorInfo();

	@BeforeAll
	public static void startBroker() throws Exception {
		final File keyStore = folder.resolve("broker.p12").toFile();
		broker = new CLSBrokerStandIn(new File("../stubs/broker/users.json"), keyStore);
		// Set before any connection is opened, because the JSSE default context reads these
		// properties when it is first built.
		System.setProperty("javax.net.ssl.trustStore", keyStore.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", CLSBrokerStandIn.KEYSTORE_PASSWORD);
	}

	@AfterAll
	public static void stopBroker() {
		broker.stop();
	}

	private SessionInformation login() {
		final SessionInformation session = new SessionInformation();
		// The error text is the failure message, so a refused login shows the broker's reason.
		assertTrue(communicator.Login("carol", "carol p@ss&word", session, errorInfo), errorInfo.errorText);
		return session;
	}

	private ResourceState state(SessionInformation session, String resourceID) {
		// A status text holder is passed and discarded; only the returned state is checked.
		return communicator.getResourceState(session.sessionID, resourceID, new CLSRefPtr<>(), errorInfo);
	}

	@Test
	public void loginAndAWrongPassword() {
		final SessionInformation session = login();
		assertEquals("u-carol", session.userId);
		// errorCode is an int, so the codes are compared by their enum ordinal.
		assertEquals(BROKERERROR.LS_SUCCESS.ordinal(), errorInfo.errorCode);

		assertFalse(communicator.Login("carol", "dave-secret", new SessionInformation(), errorInfo));
		assertEquals(BROKERERROR.LS_INVALID_CREDENTIALS.ordinal(), errorInfo.errorCode);
		assertEquals("Request failed with status 'ERROR', error 'INVALID_CREDENTIALS'", errorInfo.errorText);
	}

	@Test
	public void getResourceListListsTheUsersDesktops() {
		final SessionInformation session = login();
		final List<ConnectionContext> desktops = new ArrayList<>();
		assertTrue(communicator.getResourceList(session.sessionID, session.userId, desktops, errorInfo));
		assertEquals(2, desktops.size());
		assertEquals("vm-office", desktops.get(0).resourceID);
		assertEquals("Office", desktops.get(0).displayName);
		assertEquals(session.sessionID, desktops.get(0).sessionID);
		assertEquals(ResourceState.STOPPED, desktops.get(0).getState());
		assertEquals(ResourceState.RUNNING, desktops.get(1).getState());
	}

	@Test
	public void startAndStopResourceWithTheStatesFollowing() {
		final SessionInformation session = login();
		final CLSRefPtr<String> statusText = new CLSRefPtr<>();
		assertTrue(communicator.StartResource(session.sessionID, "vm-office", errorInfo));
		// Successive state queries advance the resource: STARTING right after the start, with
		// status text "starting", then RUNNING on the next call.
		assertEquals(ResourceState.STARTING, communicator.getResourceState(session.sessionID, "vm-office", statusText, errorInfo));
		assertEquals("starting", statusText.get());
		assertEquals(ResourceState.RUNNING, state(session, "vm-office"));

		assertTrue(communicator.StopResource(session.sessionID, "vm-office", errorInfo));
		// A start while vm-office is still stopping is refused with LS_ERR_NOT_STOPPED, and the
		// following queries go STOPPING, then STOPPED.
		assertFalse(communicator.StartResource(session.sessionID, "vm-office", errorInfo));
		assertEquals(BROKERERROR.LS_ERR_NOT_STOPPED.ordinal(), errorInfo.errorCode);
		assertEquals(ResourceState.STOPPING, state(session, "vm-office"));
		assertEquals(ResourceState.STOPPED, state(session, "vm-office"));

		// A broker that cannot be reached starts and stops nothing, and says so
		final CLSDSCommunicator unreachable = new CLSDSCommunicator("127.0.0.2", null, "CalroliaConnect");
		assertFalse(unreachable.StartResource(session.sessionID, "vm-office", errorInfo));
		assertEquals(BROKERERROR.LS_ERR_GENERIC.ordinal(), errorInfo.errorCode);
		assertTrue(errorInfo.errorText.startsWith("Failed to get URL"), errorInfo.errorText);
		assertFalse(unreachable.StopResource(session.sessionID, "vm-office", errorInfo));
	}

	@Test
	public void getResourceConfigurationOfAnRdpAndAPcoipDesktop() {
		// Asking for the display mode throws HeadlessException when there is no display, which
		// ends this test early.
		final DisplayMode screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDisplayMode();
		final SessionInformation session = login();
		final ConnectionInfo rdp = new ConnectionInfo();
		assertTrue(communicator.getResourceConfiguration(session.sessionID, "vm-office", rdp, errorInfo));
		assertEquals(ConnectionType.RDP, rdp.type);
		assertEquals("localhost:3389", rdp.hostAddress);
		// The RDP file's lines end in CRLF, and its width is taken from the local screen.
		assertTrue(rdp.configContents.contains("desktopwidth:i:" + screen.getWidth() + "\r\n"), rdp.configContents);

		final ConnectionInfo pcoip = new ConnectionInfo();
		assertTrue(communicator.getResourceConfiguration(session.sessionID, "vm-cad", pcoip, errorInfo));
		assertEquals(ConnectionType.PCOIP, pcoip.type);
		// The PCoIP command line combines the host, the user and the local screen's width and
		// height.
		assertEquals("-server localhost:4172 -user carol -width " + screen.getWidth() + " -height " + screen.getHeight(), pcoip.commandParams);
	}

	@Test
	public void logoutEndsTheSession() {
		final SessionInformation session = login();
		assertTrue(communicator.Logout(session.sessionID, errorInfo));
		// The ended session is refused, and the refusal is reported as invalid credentials.
		assertFalse(communicator.getResourceList(session.sessionID, session.userId, new ArrayList<>(), errorInfo));
		assertEquals(BROKERERROR.LS_INVALID_CREDENTIALS.ordinal(), errorInfo.errorCode);
	}

	@Test
	public void anUnknownResourceIsNotFound() {
		final SessionInformation session = login();
		// An unknown id yields the ERROR state and, in errorInfo, LS_ERR_NOT_FOUND.
		assertEquals(ResourceState.ERROR, state(session, "vm-gone"));
		assertEquals(BROKERERROR.LS_ERR_NOT_FOUND.ordinal(), errorInfo.errorCode);
	}
}
