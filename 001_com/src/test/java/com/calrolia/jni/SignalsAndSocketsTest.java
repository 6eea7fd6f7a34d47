/*
 * Exercises signal handler chains and a Unix domain socket client end to end. Handlers join a
 * per-signal chain through CLSSignalHandlers, the signal is raised in this process through the C
 * library binding, and each Recorder appends to one shared list, so the test can check which
 * handlers ran and in what order. The socket test opens a server on a file in a JUnit temporary
 * folder and connects a CLSUnixSocket to it. One sequence then drives both directions, a
 * half-close, socket options, a timeout and end of stream, and each step relies on the state the
 * previous ones left.
 */
package com.calrolia.jni;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.calrolia.jni.common.jna.ILSLibCLibrary;
import com.calrolia.jni.signals.CLSSignalHandler;
import com.calrolia.jni.signals.CLSSignalHandlers;
import com.calrolia.jni.signals.CLSSignalType;
import com.calrolia.jni.unix.io.CLSUnixSocket;
import com.google.code.juds.UnixDomainSocketServer;

/**
 * Signals reaching their handlers, and Unix domain sockets talking both ways.
 */
public class SignalsAndSocketsTest {
	@TempDir
	Path tmp;

	@Test
	public void aRaisedSignalReachesEachHandlerOfItsChain() {
		// Signal numbers map to types, and MAX_SIGNAL_NUMBER itself is not a signal type, so it is
		// an exclusive upper bound.
		assertTrue(CLSSignalHandlers.isSignalType(14));
		assertEquals(CLSSignalType.SIGALRM, CLSSignalHandlers.getSignalType(14));
		assertFalse(CLSSignalHandlers.isSignalType(CLSSignalType.MAX_SIGNAL_NUMBER));

		final List<String> calls = new ArrayList<>();
		final CLSSignalHandler first = new Recorder("first", calls, CLSSignalType.SIGALRM);
		final CLSSignalHandler second = new Recorder("second", calls, CLSSignalType.SIGALRM);
		assertTrue(CLSSignalHandlers.addSignalHandler(first));
		assertTrue(CLSSignalHandlers.addSignalHandler(second));

		// The assertion right after relies on the handlers having run by the time raise returns;
		// the handler added last is called first.
		ILSLibCLibrary.INSTANCE.raise(14);
		assertEquals(List.of("second SIGALRM", "first SIGALRM"), calls);

		calls.clear();
		// Removal names the signal type as well as the handler, because one handler object can sit
		// in the chains of several signals, as user does below.
		assertTrue(CLSSignalHandlers.removeSignalHandler(CLSSignalType.SIGALRM, second));
		ILSLibCLibrary.INSTANCE.raise(14);
		assertEquals(List.of("first SIGALRM"), calls);

		// A user-defined signal reaches its handler under its own number
		calls.clear();
		final CLSSignalHandler user = new Recorder("user", calls, CLSSignalType.SIGUSR1);
		assertEquals(CLSSignalType.SIGUSR1, CLSSignalHandlers.getSignalType(10));
		assertTrue(CLSSignalHandlers.addSignalHandler(user));
		ILSLibCLibrary.INSTANCE.raise(10);
		assertEquals(List.of("user SIGUSR1"), calls);

		// A handler in the chain of a signal it does not handle passes it on once
		calls.clear();
		// user handles SIGUSR1 but joins the SIGALRM chain here, ahead of first; its handleSignal
		// is not called for SIGALRM, and first still records exactly one call.
		assertTrue(CLSSignalHandlers.addSignalHandler(CLSSignalType.SIGALRM, user));
		ILSLibCLibrary.INSTANCE.raise(14);
		assertEquals(List.of("first SIGALRM"), calls);
		// The chains are static and outlive the test, so each handler is taken out of every chain
		// it joined.
		assertTrue(CLSSignalHandlers.removeSignalHandler(CLSSignalType.SIGALRM, user));
		assertTrue(CLSSignalHandlers.removeSignalHandler(CLSSignalType.SIGALRM, first));
		assertTrue(CLSSignalHandlers.removeSignalHandler(CLSSignalType.SIGUSR1, user));
	}

	@Test
	@Timeout(value = 10, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	public void aUnixSocketTalksToAServerOnASocketFile() throws Exception {
		final String socketFile = tmp.resolve("server.sock").toString();
		// The server must exist before openFile so that the client has a listener on the socket
		// file.
		final UnixDomainSocketServer server = new UnixDomainSocketServer(socketFile, 1);
		final CLSUnixSocket client = CLSUnixSocket.openFile(socketFile);
		try {
			assertTrue(client.isFile());
			assertEquals(socketFile, client.getSocketFile().getPath());

			client.getOutputStream().write("ping".getBytes(StandardCharsets.US_ASCII));
			// read loops until all four bytes arrive, since one read may return fewer.
			assertEquals("ping", read(server.getInputStream(), 4));

			final OutputStream out = server.getOutputStream();
			out.write("pong".getBytes(StandardCharsets.US_ASCII));
			assertEquals("pong", read(client.getInputStream(), 4));

			// Shutting the client's output ends what the server reads; the client still reads
			client.getOutputStream().write("one\ntwo\nthree\n".getBytes(StandardCharsets.US_ASCII));
			// After the half-close, the server's readAllBytes returns at end of stream, so it gets
			// exactly the three lines written before; the other direction stays open for "bye".
			client.shutdownOutput();
			assertTrue(client.isOutputShutdown());
			assertEquals("one\ntwo\nthree\n", new String(server.getInputStream().readAllBytes(), StandardCharsets.US_ASCII));
			out.write("bye".getBytes(StandardCharsets.US_ASCII));
			assertEquals("bye", read(client.getInputStream(), 3));

			// Options of the socket level; a read waiting longer than the timeout fails
			client.setKeepAlive(true);
			assertTrue(client.getKeepAlive());
			client.setSoTimeout(1000);
			assertEquals(1000, client.getSoTimeout());
			// The server sends nothing, so with a 1000 ms timeout the read fails after about a
			// second instead of blocking; the method's 10-second timeout guards against a hang.
			assertThrows(IOException.class, () -> client.getInputStream().read());

			// The server gone, the client reads the end of the stream
			server.close();
			// Both read forms report the end of stream as -1 once the server is closed.
			assertEquals(-1, client.getInputStream().read());
			assertEquals(-1, client.getInputStream().read(new byte[4], 0, 4));
			// With input and output both shut down, the check below expects the socket closed:
			// getSocket is the descriptor number, and its /proc/self/fd entry must be gone.
			client.shutdownInput();
			assertTrue(client.isInputShutdown());
			// Shut down both ways, the socket is closed and its descriptor released
			assertFalse(new File("/proc/self/fd/" + client.getSocket()).exists());
		} finally {
			// Runs even when an assertion fails; on the normal path it follows a socket already
			// closed by the two shutdowns, and isClosed is checked after.
			client.close();
		}
		assertTrue(client.isClosed());
	}

	/**
	 * Adds each read's count to the offset until length bytes are in the buffer, for example "pi"
	 * and then "ng" for a read of 4.
	 */
	private static String read(InputStream in, int length) throws Exception {
		final byte[] buf = new byte[length];
		int count = 0;
		while (count < length) {
			count += in.read(buf, count, length - count);
		}
		return new String(buf, StandardCharsets.US_ASCII);
	}

	/** Records the signals it handles. */
	private static class Recorder extends CLSSignalHandler {
		private final String name;
		private final List<String> calls;

		Recorder(String name, List<String> calls, CLSSignalType type) {
			super(type);
			this.name = name;
			this.calls = calls;
		}

		/**
		 * Records the handler's name and the signal type, for example "first SIGALRM", and returns
		 * true for every signal.
		 */
		@Override
		protected boolean handleSignal(CLSSignalType sig) {
			calls.add(name + " " + sig);
			return true;
		}
	}
}
