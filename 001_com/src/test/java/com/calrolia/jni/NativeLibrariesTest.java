package com.calrolia.jni;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calrolia.jni.linux.CLSLinuxLibManager;
import com.calrolia.jni.windows.CLSWindowsLibManager;
import com.sun.jna.Library;

/**
 * Registering and loading native libraries, and the Linux calls made through them.
 */
public class NativeLibrariesTest {
	@TempDir
	Path tmp;

	/** The part of the maths library the test calls. */
	public interface LibM extends Library {
		double cos(double x);
	}

	@Test
	public void registersLoadsAndTracksTheUsersOfAJnaLibrary() throws Exception {
		final CLSNativeManager.JNALibraryDescriptor<LibM> libm =
				CLSNativeManager.registerJNALibrary("m", LibM.class, CLSNativeManager.LINUX_CONDITION);
		assertThrows(IllegalStateException.class, () -> CLSNativeManager.registerNativeLibrary("m"));
		assertFalse(libm.isLoaded());

		assertSame(libm, CLSNativeManager.loadJNALibrary(libm));
		assertTrue(libm.isLoaded());
		assertEquals(1.0, libm.getLibraryInstance().cos(0.0));

		final Object user = new Object();
		libm.addLibraryUser(user);
		assertTrue(libm.isUsed());
		assertArrayEquals(new Object[] { user }, CLSNativeManager.getLibraryUsers("m"));
		libm.removeLibraryUser(user);
		assertFalse(libm.isUsed());
		assertThrows(IllegalArgumentException.class, () -> CLSNativeManager.addLibraryUser("unregistered", user));
	}

	@Test
	public void refusesAWindowsLibraryHere() {
		assertThrows(CLSNativeManager.UnsupportedLibraryException.class,
				() -> CLSNativeManager.loadJNALibrary(CLSWindowsLibManager.kernel32Desc));
		assertNull(CLSNativeManager.getWindowsLibraries().getKernelLibrary());
	}

	@Test
	public void findsACyclicDependency() {
		final CLSNativeManager.CLSNativeLibraryDescriptor first = new CLSNativeManager.JNALibraryDescriptor<LibM>(
				"cyclic-first", LibM.class, null, new String[] { "cyclic-second" }).register();
		new CLSNativeManager.JNALibraryDescriptor<LibM>("cyclic-second", LibM.class, null, new String[] { "cyclic-first" }).register();

		final CLSNativeManager.CyclicDependencyException cde = assertThrows(CLSNativeManager.CyclicDependencyException.class,
				() -> CLSNativeManager.loadNativeLibrary(first));
		assertEquals("cyclic-second", cde.getConflictingLibrary().libName);
		assertFalse(first.isLoaded());
	}

	@Test
	public void linuxLibrariesSetModesAndReadUsers() throws Exception {
		final CLSLinuxLibManager linux = CLSNativeManager.getLinuxLibraries();
		final File script = Files.writeString(tmp.resolve("run.sh"), "#!/bin/sh\n").toFile();
		assertFalse(script.canExecute());
		assertTrue(linux.setExecutable(script));
		assertTrue(script.canExecute());
		assertFalse(linux.setExecutable(tmp.resolve("missing").toFile()));

		final CLSLinuxLibManager.UserInfo root = linux.getUserInfo("root");
		assertEquals("root", root.username);
		assertEquals(0, root.uid);
		assertEquals("/root", root.userDir);
		assertNull(linux.getUserInfo("no-such-user"));
	}

	@Test
	public void readsTheProcessIdOfAChildAndConvertsCStrings() throws Exception {
		final Process child = new ProcessBuilder("sleep", "30").start();
		try {
			assertEquals(child.pid(), CLSNativeUtils.getNativeProcessID(child));
		} finally {
			child.destroy();
		}
		assertArrayEquals(new byte[] { 'a', 'b', 0 }, CLSNativeUtils.toCString("ab"));
		assertEquals("ab", CLSNativeUtils.toJavaString(new byte[] { 'a', 'b', 0, 'c' }));
		assertEquals("abc", CLSNativeUtils.toJavaString(new byte[] { 'a', 'b', 'c' }));
	}
}
