/*
 * Exercises CLSNativeManager's library registry on Linux: registering a JNA library, loading it,
 * tracking its users, refusing a Windows library and failing on a cycle of dependencies. It also
 * checks the Linux helper's file modes and user lookup, as well as the process-ID reading and
 * C-string conversion of CLSNativeUtils. The last test makes real sockets, streams, semaphores and
 * directory reads to show that the libc bindings pass arguments and structures the C functions
 * accept. The tests assume Linux with libm and root's home at /root.
 */
package com.calrolia.jni;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calrolia.jni.linux.CLSLinuxLibManager;
import com.calrolia.jni.linux.ILSLinuxLibC;
import com.calrolia.jni.unix.ILSUnixCLibrary;
import com.calrolia.jni.windows.CLSWindowsLibManager;
import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

/**
 * Registering and loading native libraries, and the Linux calls made through them.
 */
public class NativeLibrariesTest {
	/**
	 * JUnit makes a fresh temporary folder for each test and deletes it afterwards.
	 */
	@TempDir
	Path tmp;

	/** Run in its own JVM: prints the process ID that CLSNativeUtils reads of a child */
	public static void main(String[] args) throws Exception {
		// Prints without a newline, so the child's whole output is just the number the parent test
		// compares.
		System.out.print(CLSNativeUtils.getNativeProcessID(new ProcessBuilder("true").start()));
	}

	/** The part of the maths library the test calls. */
	public interface LibM extends Library {
		/**
		 * JNA binds cos by its name in the loaded library.
		 */
		double cos(double x);
	}

	@Test
	public void registersLoadsAndTracksTheUsersOfAJnaLibrary() throws Exception {
		// JNA resolves the plain name m to the system's maths library.
		final CLSNativeManager.JNALibraryDescriptor<LibM> libm =
				CLSNativeManager.registerJNALibrary("m", LibM.class, CLSNativeManager.LINUX_CONDITION);
		// A second registration under the same name throws IllegalStateException, even through the
		// native-library entry point.
		assertThrows(IllegalStateException.class, () -> CLSNativeManager.registerNativeLibrary("m"));
		assertFalse(libm.isLoaded());

		// Loading hands back the same descriptor, now loaded; cos(0) is exactly 1.0.
		assertSame(libm, CLSNativeManager.loadJNALibrary(libm));
		assertTrue(libm.isLoaded());
		assertEquals(1.0, libm.getLibraryInstance().cos(0.0));

		final Object user = new Object();
		libm.addLibraryUser(user);
		assertTrue(libm.isUsed());
		// Users are looked up by library name, and the array holds just the one added user.
		assertArrayEquals(new Object[] { user }, CLSNativeManager.getLibraryUsers("m"));
		libm.removeLibraryUser(user);
		assertFalse(libm.isUsed());
		// Adding a user under a name that was never registered throws IllegalArgumentException
		// instead of registering the name.
		assertThrows(IllegalArgumentException.class, () -> CLSNativeManager.addLibraryUser("unregistered", user));
	}

	@Test
	public void refusesAWindowsLibraryHere() {
		// On Linux, loading the kernel32 descriptor throws, and the Windows manager hands back no
		// kernel library.
		assertThrows(CLSNativeManager.UnsupportedLibraryException.class,
				() -> CLSNativeManager.loadJNALibrary(CLSWindowsLibManager.kernel32Desc));
		assertNull(CLSNativeManager.getWindowsLibraries().getKernelLibrary());
	}

	@Test
	public void findsACyclicDependency() {
		// The two descriptors each list the other as a dependency, so loading either one leads
		// back to itself.
		final CLSNativeManager.CLSNativeLibraryDescriptor first = new CLSNativeManager.JNALibraryDescriptor<LibM>(
				"cyclic-first", LibM.class, null, new String[] { "cyclic-second" }).register();
		new CLSNativeManager.JNALibraryDescriptor<LibM>("cyclic-second", LibM.class, null, new String[] { "cyclic-first" }).register();

		final CLSNativeManager.CyclicDependencyException cde = assertThrows(CLSNativeManager.CyclicDependencyException.class,
				() -> CLSNativeManager.loadNativeLibrary(first));
		// Loading first moves on to its dependency second, whose own dependency first is still in
		// progress. The exception names second, the library whose dependency closes the loop.
		assertEquals("cyclic-second", cde.getConflictingLibrary().libName);
		assertFalse(first.isLoaded());
		// A failed load is not taken for one in progress when it is tried again
		assertThrows(CLSNativeManager.CyclicDependencyException.class, () -> CLSNativeManager.loadNativeLibrary(first));
	}

	@Test
	public void linuxLibrariesSetModesAndReadUsers() throws Exception {
		final CLSLinuxLibManager linux = CLSNativeManager.getLinuxLibraries();
		// The file is created with the default mode, which under a usual umask has no execute bit;
		// the next assert relies on that.
		final File script = Files.writeString(tmp.resolve("run.sh"), "#!/bin/sh\n").toFile();
		assertFalse(script.canExecute());
		assertTrue(linux.setExecutable(script));
		assertTrue(script.canExecute());
		// A missing file gives false instead of an exception.
		assertFalse(linux.setExecutable(tmp.resolve("missing").toFile()));

		// Reads root's entry from the user database.
		final CLSLinuxLibManager.UserInfo root = linux.getUserInfo("root");
		assertEquals("root", root.username);
		assertEquals(0, root.uid);
		assertEquals("/root", root.userDir);
		assertNull(linux.getUserInfo("no-such-user"));
	}

	@Test
	public void readsTheProcessIdOfAChildAndConvertsCStrings() throws Exception {
		// sleep keeps the child alive while its ID is read, and the finally block ends it even
		// when the assert fails.
		final Process child = new ProcessBuilder("sleep", "30").start();
		try {
			assertEquals(child.pid(), CLSNativeUtils.getNativeProcessID(child));
		} finally {
			child.destroy();
		}
		// Without java.lang opened to it, the ID cannot be read: -1, not an exception
		final Process java = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), NativeLibrariesTest.class.getName()).redirectErrorStream(true).start();
		// Errors are merged into the output, so any warning or stack trace from the child makes
		// the comparison fail.
		assertEquals("-1", new String(java.getInputStream().readAllBytes()));
		assertArrayEquals(new byte[] { 'a', 'b', 0 }, CLSNativeUtils.toCString("ab"));
		// toJavaString stops at the first zero byte and reads to the end of the array when there
		// is none.
		assertEquals("ab", CLSNativeUtils.toJavaString(new byte[] { 'a', 'b', 0, 'c' }));
		assertEquals("abc", CLSNativeUtils.toJavaString(new byte[] { 'a', 'b', 'c' }));
	}

	@Test
	public void libcCallsTakeTheArgumentsAndStructuresOfTheirCFunctions() throws Exception {
		final ILSUnixCLibrary libc = ILSUnixCLibrary.INSTANCE;
		final ILSLinuxLibC linux = CLSNativeManager.getLinuxLibraries().getCLibrary();

		// A server accepts a client with its address length, whose socket type comes back with its length
		final int server = libc.socket(ILSUnixCLibrary.AF_UNIX, ILSUnixCLibrary.SOCK_STREAM, 0);
		// The socket address is built from a path in the temporary folder, and size() passes the
		// structure's full length as the address length.
		final ILSUnixCLibrary.UnixSockAddr file = new ILSUnixCLibrary.UnixSockAddr(tmp.resolve("server.sock").toString());
		assertEquals(0, libc.bind(server, file, file.size()));
		assertEquals(0, libc.listen(server, 1));
		final int client = libc.socket(ILSUnixCLibrary.AF_UNIX, ILSUnixCLibrary.SOCK_STREAM, 0);
		assertEquals(0, libc.connect(client, file, file.size()));
		// The length goes in as the size of the address buffer and comes back as the number of
		// bytes the kernel filled.
		final IntByReference addrLength = new IntByReference(new ILSUnixCLibrary.NetSockAddr().size());
		final int accepted = libc.accept(server, new ILSUnixCLibrary.NetSockAddr(), addrLength);
		assertTrue(accepted > 0);
		assertEquals(2, addrLength.getValue(), "an unbound client's address is its family");
		final Memory type = new Memory(4);
		assertEquals(0, linux.getsockopt(accepted, 1, 3, type, new IntByReference(4))); // SOL_SOCKET, SO_TYPE
		// The option comes back as a 4-byte int holding the socket's type.
		assertEquals(ILSUnixCLibrary.SOCK_STREAM, type.getInt(0));
		for (int sock : new int[] { accepted, client, server }) {
			libc.close(sock);
		}

		// A datagram is received with its sender's address length
		final int[] pair = new int[2];
		// socketpair fills the array with two connected descriptors.
		assertEquals(0, libc.socketpair(ILSUnixCLibrary.AF_UNIX, ILSUnixCLibrary.SOCK_DGRAM, 0, pair));
		assertEquals(2, libc.write(pair[0], new byte[] { 'h', 'i' }, 2));
		final ILSUnixCLibrary.UnixSockAddr from = new ILSUnixCLibrary.UnixSockAddr();
		// The 8-byte buffer is larger than the message, so recvfrom returns the 2 bytes sent and
		// from receives the sender's address.
		assertEquals(2, libc.recvfrom(pair[1], new byte[8], 8, 0, from, new IntByReference(from.size())));
		libc.close(pair[0]);
		libc.close(pair[1]);

		// An inet address reaches the port it names
		try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			final int sock = libc.socket(ILSUnixCLibrary.AF_INET, ILSUnixCLibrary.SOCK_STREAM, 0);
			// Connecting succeeds only when the structure carries the listener's address and port
			// in the layout the C code reads.
			final ILSUnixCLibrary.NetSockAddr to = new ILSUnixCLibrary.NetSockAddr(InetAddress.getLoopbackAddress(), listener.getLocalPort());
			assertEquals(0, libc.connect(sock, to, to.size()));
			// Accepting completes the connection on the Java side before both ends are closed.
			listener.accept().close();
			libc.close(sock);
		}
		// An IPv6 address makes a sockaddr_in6: AF_INET6, the port, the flow information, the address
		final ILSUnixCLibrary.NetSockAddr v6 = new ILSUnixCLibrary.NetSockAddr(InetAddress.getByName("::1"), 443);
		// write() copies the Java fields into native memory so the raw bytes can be read back.
		v6.write();
		assertEquals(10, v6.getPointer().getShort(0));
		// Bytes 2 and 3 hold the port big-endian: 443 is 0x01BB, read back as 1 << 8 | 0xBB.
		assertEquals(443, (v6.getPointer().getByte(2) & 0xff) << 8 | v6.getPointer().getByte(3) & 0xff);
		// The 16-byte address starts at offset 8, after 2 bytes of family, 2 of port and 4 of flow
		// information; ::1 has its only set bit in its last byte, at offset 23.
		assertEquals(1, v6.getPointer().getByte(8 + 15));

		// A stream reopened on another file is written to
		final Path reopened = tmp.resolve("reopened");
		// freopen reuses the stream opened on first and returns it, now writing to reopened.
		final Pointer stream = linux.freopen(reopened.toString(), "w", libc.fopen(tmp.resolve("first").toString(), "w"));
		assertEquals('x', linux.fputc('x', stream));
		// fclose flushes the buffered character, so the file holds it only after this call.
		assertEquals(0, libc.fclose(stream));
		assertEquals("x", Files.readString(reopened));

		// A semaphore lives in the memory of a sem_t
		final Memory sem = new Memory(32);
		// The initial value is 1, and the semaphore is not shared between processes.
		assertEquals(0, libc.sem_init(sem, false, 1));
		assertEquals(0, libc.sem_trywait(sem));
		// At value 0 a second trywait returns -1 instead of blocking.
		assertEquals(-1, libc.sem_trywait(sem));
		assertEquals(0, libc.sem_post(sem));
		final IntByReference value = new IntByReference();
		assertEquals(0, libc.sem_getvalue(sem, value));
		assertEquals(1, value.getValue());
		assertEquals(0, libc.sem_destroy(sem));

		// Directory entries give their names and types (8: a regular file)
		final Map<String, Integer> entries = new HashMap<>(), entries64 = new HashMap<>(), linuxEntries64 = new HashMap<>();
		Pointer dir = libc.opendir(tmp.toString());
		// readdir returns null at the end of the directory; each entry pointer is mapped onto a
		// structure to read its fields.
		for (Pointer entry; (entry = libc.readdir(dir)) != null;) {
			final ILSUnixCLibrary.DirectoryEntry dirent = new ILSUnixCLibrary.DirectoryEntry(entry);
			// Native.toString reads d_name up to its terminating zero.
			entries.put(Native.toString(dirent.d_name), (int) dirent.d_type);
		}
		libc.closedir(dir);
		dir = libc.opendir(tmp.toString());
		for (Pointer entry; (entry = libc.readdir64(dir)) != null;) {
			final ILSUnixCLibrary.DirectoryEntry64 dirent = new ILSUnixCLibrary.DirectoryEntry64(entry);
			entries64.put(dirent.getName(), (int) dirent.d_type);
		}
		libc.closedir(dir);
		dir = linux.opendir(tmp.toString());
		// The Linux binding returns the structure itself instead of a pointer.
		for (ILSLinuxLibC.dirent64 dirent; (dirent = linux.readdir64(dir)) != null;) {
			linuxEntries64.put(dirent.getName(), (int) dirent.d_type);
		}
		linux.closedir(dir);
		// The maps also hold the entries for ., .., first and server.sock, so comparing whole maps
		// checks the type of every entry.
		assertEquals(8, entries.get("reopened"));
		assertEquals(entries, entries64);
		assertEquals(entries, linuxEntries64);
	}
}
