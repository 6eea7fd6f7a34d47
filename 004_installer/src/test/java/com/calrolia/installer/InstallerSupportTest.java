/*
 * Tests the installer support classes against real files, processes and threads. An installation
 * file is saved under the temporary folder, or under the user's home for the product catalog, and
 * then read back. Command runs, file reads and the file logger are checked on their results and on
 * the text they write. The stream pumper is checked against a child process and against pipes that
 * never end. Operating system detection runs in a child JVM started with a Windows 8 name and
 * version.
 */
package com.calrolia.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The calls the installer programs rest on.
 */
public class InstallerSupportTest {
	/**
	 * JUnit sets this to a new empty folder before each test and deletes it afterwards, so no test
	 * sees another's files.
	 */
	@TempDir
	Path tmp;

	@Test
	public void installationFileSavesAndLoadsBack() throws Exception {
		final CLSInstallationFile saved = new CLSInstallationFile();
		saved.setProductName("Calrolia Connect");
		assertTrue(saved.setVersion("4.2.17"));
		saved.setReleaseDate("2026-12-01");
		saved.setInstallPath(tmp.toString());
		saved.setProperty("Channel", "stable");
		saved.setLastConfigFile("/etc/calrolia/lc.conf");
		// The "sub" folder does not exist in the new temporary folder, so this save only passes if
		// it creates the missing folder.
		final File file = tmp.resolve("sub/calroliaconnect-release").toFile();
		saved.save(file);

		final CLSInstallationFile loaded = new CLSInstallationFile(file);
		assertTrue(loaded.isValid());
		assertEquals("Calrolia Connect", loaded.getProductName());
		// The three-part version "4.2.17" reads back with a fourth part of 0.
		assertEquals("4.2.17.0", loaded.getVersion());
		assertEquals("2026-12-01", loaded.getReleaseDate());
		assertEquals(tmp.toString(), loaded.getInstallPath());
		assertEquals("stable", loaded.properties.get("Channel"));
		assertEquals("/etc/calrolia/lc.conf", loaded.getLastConfigFile());
		loaded.save(file);

		// Only the installation path set, it is saved too
		final CLSInstallationFile bare = new CLSInstallationFile();
		bare.setInstallPath(tmp.toString());
		bare.save(file);
		assertEquals(tmp.toString(), new CLSInstallationFile(file).getInstallPath());
	}

	@Test
	public void installationFileMapsOldKeysAndParsesVersions() throws Exception {
		final Path file = Files.writeString(tmp.resolve("old.release"), "Version=3.1.x\nConfigFile=/etc/old.conf\nProductName=Agent\n");
		final CLSInstallationFile info = new CLSInstallationFile(file.toFile());
		assertEquals("3.1.0.0", info.getVersion());
		assertEquals("/etc/old.conf", info.getLastConfigFile());

		// A version with two parts, with five parts, or with a part that isn't a number returns
		// false and leaves the stored version unchanged.
		assertFalse(info.setVersion("1.2"));
		assertFalse(info.setVersion("1.2.3.4.5"));
		assertFalse(info.setVersion("1.b.3"));
		assertEquals("3.1.0.0", info.getVersion());
	}

	@Test
	public void productCatalogFindsTheReleaseFileUnderTheUserFolder() throws Exception {
		// Writes to the real user home rather than the temporary folder, because the catalog looks
		// there; the file is not removed afterwards.
		final File userDir = new File(System.getProperty("user.home"), ".calrolia");
		final CLSInstallationFile release = new CLSInstallationFile();
		release.setProductName("Calrolia Test");
		release.setVersion(1, 2, 3, 4);
		release.setReleaseDate("today");
		release.setInstallPath(tmp.toString());
		release.save(new File(userDir, "calroliatest.release"));

		// The mixed-case name and the lower-case name both find the same calroliatest.release
		// file.
		assertTrue(CLSProductCatalog.isProductInstalled("CalroliaTest"));
		assertEquals("1.2.3.4", CLSProductCatalog.getInstallInfo("calroliatest").getVersion());
		assertNull(CLSProductCatalog.getInstallInfo("CalroliaMissing"));
		assertFalse(CLSProductCatalog.isProductInstalled("CalroliaMissing"));
	}

	@Test
	public void installUtilsRunCommandsAndReadFiles() throws Exception {
		// Exit status 3, with one line written to each stream: the stdout text goes to stdout, and
		// the stderr text is what getOutput returns.
		CLSInstallUtils.CommandResult result = CLSInstallUtils.executeCommand("sh", "-c", "echo out; echo err >&2; exit 3");
		assertEquals(3, result.getExitStatus());
		assertEquals("out\n", result.stdout);
		assertEquals("err\n", result.getOutput());

		// A program that does not exist gives a failed result with its path in errout, not an
		// exception.
		result = CLSInstallUtils.executeCommand(tmp.resolve("no-such-program").toString());
		assertFalse(result.success());
		assertTrue(result.errout.contains("no-such-program"), result.errout);

		final Path file = Files.writeString(tmp.resolve("agent.conf"), "BROKER=Host.Example\nPORT=8080\n");
		assertEquals(List.of("BROKER=Host.Example", "PORT=8080"), CLSInstallUtils.getFileContents(file.toFile()));
		// A directory returns null instead of a list of lines.
		assertNull(CLSInstallUtils.getFileContents(tmp.toFile()));
		// With true, "host.example" matches "Host.Example" in the file; with false it does not, so
		// the flag turns off case checking.
		assertTrue(CLSInstallUtils.fileContains(file.toString(), "host.example", true));
		assertFalse(CLSInstallUtils.fileContains(file.toString(), "host.example", false));
		assertFalse(CLSInstallUtils.fileContains(tmp.resolve("missing").toString(), "PORT", false));
	}

	@Test
	public void fileLoggerWritesReadableLinesUntilClosed() throws Exception {
		final File logFile = tmp.resolve("installer.log").toFile();
		final CLSFileLogger log = new CLSFileLogger(logFile);
		log.logInfo("installing");
		log.logErrorWithStack(new IOException("disk full"), "copy failed");
		// close returns true, and the warning logged after it is not written to the file.
		assertTrue(log.close());
		log.logWarn("after close");

		final String text = Files.readString(logFile.toPath());
		// Each line starts with "T:", hex digits, a date, a time and the level tag; the
		// exception's type and message follow the error line.
		assertTrue(text.matches("(?s)T:\\p{XDigit}+ [0-9/]+ [0-9:]+ INF: installing\n.*ERR: copy failed\njava.io.IOException: disk full\n.*"), text);
		assertFalse(text.contains("after close"));
		assertTrue(log.hasError());
		assertEquals(1, log.getClosedErrorCount());

		// Threads logging at once each get their whole lines
		final File shared = tmp.resolve("shared.log").toFile();
		final CLSFileLogger sharedLog = new CLSFileLogger(shared);
		final Thread[] threads = new Thread[4];
		for (int t = 0; t < threads.length; t++) {
			threads[t] = new Thread(() -> {
				for (int i = 0; i < 500; i++) {
					sharedLog.logInfo("message " + i);
				}
			});
			threads[t].start();
		}
		for (Thread thread : threads) {
			thread.join();
		}
		assertTrue(sharedLog.close());
		final List<String> lines = Files.readAllLines(shared.toPath());
		// 4 threads × 500 messages = 2000 lines, and each one matches the whole pattern, so no two
		// messages were mixed into one line.
		assertEquals(2000, lines.size());
		assertTrue(lines.stream().allMatch(line -> line.matches("T:\\p{XDigit}+ [0-9/]+ [0-9:]+ INF: message \\d+")));
	}

	@Test
	public void streamPumperDrainsAChildProcess() throws Exception {
		/* Far more than a pipe holds, on both streams: the child only ends when both are drained. */
		final Process proc = new ProcessBuilder("sh", "-c", "head -c 1000000 /dev/zero; head -c 1000000 /dev/zero >&2").start();
		new CLSThreadedStreamPumper(proc).start();
		assertTrue(proc.waitFor(30, TimeUnit.SECONDS));
		assertEquals(0, proc.exitValue());

		/* More streams than workers, none at its end yet: no more workers start than the pumper's capacity. */
		final PipedOutputStream[] writers = new PipedOutputStream[8];
		final InputStream[] streams = new InputStream[writers.length];
		for (int i = 0; i < writers.length; i++) {
			writers[i] = new PipedOutputStream();
			streams[i] = new PipedInputStream(writers[i]);
		}
		final AtomicInteger workers = new AtomicInteger();
		new CLSThreadedStreamPumper(4, streams) {
			@Override
			protected StreamWorker createWorker(boolean bStart) {
				final StreamWorker worker = super.createWorker(bStart);
				if (worker != null) {
					workers.incrementAndGet();
				}
				return worker;
			}
		}.start();
		assertEquals(4, workers.get());
		// Closing the writers ends each stream, so the pumper's workers can finish.
		for (PipedOutputStream writer : writers) {
			writer.close();
		}
	}

	/** Run in its own JVM: prints the operating system it detects */
	public static void main(String[] args) {
		System.out.print(CLSOperatingSystem.getOS());
	}

	@Test
	public void windows8IsToldFromItsServerOfTheSameVersion() throws Exception {
		// Only the child JVM gets the Windows 8 name and version, so this JVM's own properties
		// stay as they are. The error stream is merged into the output, so any error text makes
		// the comparison fail.
		final Process java = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-Dos.name=Windows 8", "-Dos.version=6.2", "-cp", System.getProperty("java.class.path"),
				InstallerSupportTest.class.getName()).redirectErrorStream(true).start();
		assertEquals("WIN8", new String(java.getInputStream().readAllBytes()));
	}
}
