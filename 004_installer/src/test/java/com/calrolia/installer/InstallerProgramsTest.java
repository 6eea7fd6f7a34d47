/*
 * Checks the installer's command line programs by launching each in a child JVM with this test's
 * class path. Each run's exit code, output and error text are captured, and the files it changed
 * under a temp folder are inspected. The symbolic link helper is the only program called
 * in-process. The upgrade launcher test compiles a small Step program at run time and packs it
 * into two jars, one given as the upgrade kit and one as the application.
 */
package com.calrolia.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs each installer program as a user runs it: in its own JVM, since each main ends with System.exit.
 */
public class InstallerProgramsTest {
	/**
	 * A fresh folder for each test, as the field is not static.
	 */
	@TempDir
	Path tmp;

	private static class Run {
		int exitCode;
		String out;
		String err;
	}

	/**
	 * Runs java with the current class path plus the given arguments and extra environment. Output
	 * and error go to files, overwritten on each run and read after the process ends, so the child
	 * does not wait on an unread pipe.
	 */
	private Run java(Map<String, String> env, String... args) throws Exception {
		final List<String> command = new ArrayList<>(Arrays.asList(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path")));
		command.addAll(Arrays.asList(args));
		final ProcessBuilder pb = new ProcessBuilder(command);
		pb.environment().putAll(env);
		final File out = tmp.resolve("stdout.txt").toFile();
		final File err = tmp.resolve("stderr.txt").toFile();
		pb.redirectOutput(out).redirectError(err);
		final Run run = new Run();
		run.exitCode = pb.start().waitFor();
		run.out = Files.readString(out.toPath());
		run.err = Files.readString(err.toPath());
		return run;
	}

	private Run java(String... args) throws Exception {
		return java(Map.of(), args);
	}

	@Test
	public void createFileMakesTheFileWithItsPermissions() throws Exception {
		final Path file = tmp.resolve("created.conf");
		final Run run = java(CreateFile.class.getName(), file.toString(), "600");
		assertEquals(0, run.exitCode);
		assertTrue(Files.isRegularFile(file));
		// Mode 600 must give owner read and write only; reading POSIX permissions needs a POSIX
		// file system.
		assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(file)));
	}

	@Test
	public void dos2UnixRewritesLineEndings() throws Exception {
		final Path file = tmp.resolve("dos.txt");
		Files.writeString(file, "one\r\ntwo\r\n");
		// A missing second file is also given, and the summary counts 1 of 1. The expected content
		// keeps both lines and ends with one extra newline.
		final Run run = java(Dos2Unix.class.getName(), file.toString(), tmp.resolve("missing.txt").toString());
		assertEquals("one\ntwo\n\n", Files.readString(file));
		assertTrue(run.out.contains("Converted 1 out of 1 files."), run.out);
	}

	@Test
	public void savePrefsStoresEachPairUnderTheNode() throws Exception {
		// java.util.prefs.userRoot moves the file-based preferences store into tmp, where the
		// node's prefs.xml lists each pair.
		final Run run = java("-Djava.util.prefs.userRoot=" + tmp, SavePrefs.class.getName(), "calrolia/test", "broker", "host.example", "port", "8080");
		assertEquals(0, run.exitCode, run.err);
		final String prefs = Files.readString(tmp.resolve(".java/.userPrefs/calrolia/test/prefs.xml"));
		assertTrue(prefs.contains("<entry key=\"broker\" value=\"host.example\"/>"), prefs);
		assertTrue(prefs.contains("<entry key=\"port\" value=\"8080\"/>"), prefs);
	}

	@Test
	public void saveConfigSetsRemovesAndRejectsUnknownCommands() throws Exception {
		final File conf = tmp.resolve(CLSInstallerDefines.CONNECT_CONFIG_FILENAME).toFile();
		Files.writeString(conf.toPath(), "KEEP=1\nOLD=2\n");
		// The quoted value's surrounding spaces and quotes must be gone, and ${SSO_DESKTOP} must
		// become auto. -rename is unsupported and KEEP after it is reported as unexpected, yet the
		// exit code is still 0.
		final Run run = java(SaveConfig.class.getName(), conf.getPath(), "-set", CLSInstallerVars.BROKER_ADDRESS, "\" broker.example \"",
				"-set", "DESKTOP", "${SSO_DESKTOP}", "-remove", "OLD", "-rename", "KEEP");
		assertEquals(0, run.exitCode);
		final Properties props = new Properties();
		try (Reader reader = Files.newBufferedReader(conf.toPath())) {
			props.load(reader);
		}
		// Comparing with a Map works because Properties is a Hashtable, whose equals compares
		// entries.
		assertEquals(Map.of("KEEP", "1", CLSInstallerVars.BROKER_ADDRESS, "broker.example", "DESKTOP", "auto"), props);
		assertTrue(run.err.contains("Unsupported command: -rename"), run.err);
		assertTrue(run.err.contains("Unexpected parameter: KEEP"), run.err);
	}

	@Test
	public void deleteInstallerOnExitRemovesTheKitOrFails() throws Exception {
		final Path kit = Files.createFile(tmp.resolve("CalroliaConnect-4.1.jar"));
		// Given a folder without the kit and then the folder holding it, the program finds and
		// deletes the kit and exits 0. The second run gets only tmp, now empty of the kit, and
		// exits 1.
		Run run = java(DeleteInstallerOnExit.class.getName(), "CalroliaConnect", "4.1", tmp.resolve("none").toString(), tmp.toString());
		assertEquals(0, run.exitCode, run.err);
		assertFalse(Files.exists(kit));

		run = java(DeleteInstallerOnExit.class.getName(), "CalroliaConnect", "4.1", tmp.toString());
		assertEquals(1, run.exitCode);
		assertTrue(run.err.contains("Unable to locate installer JAR file"), run.err);
	}

	@Test
	public void setupX11SymbolicLinksLinksTheHighestVersion() throws Exception {
		final Path libRoot = Files.createDirectory(tmp.resolve("usrlib"));
		final Path jreLib = Files.createDirectory(tmp.resolve("jrelib"));
		// Of .5.9, .6, .6.3 and .6.1, the link must point to .6.3, the highest version, not the
		// first or last created.
		for (String version : new String[] { ".5.9", ".6", ".6.3", ".6.1" }) {
			Files.createFile(jreLib.resolve("libX11.so" + version));
		}
		SetupX11SymbolicLinks.createSymbolicLink(libRoot.toString(), jreLib.toString(), "libX11.so");
		assertEquals(jreLib.resolve("libX11.so.6.3"), Files.readSymbolicLink(libRoot.resolve("libX11.so")));
	}

	/**
	 * A program standing for both the upgrade kit (given the upgrade XML) and the application (given nothing):
	 * each writes what it was given into the installation folder.
	 */
	private static final String STEP_SOURCE = "public class Step { public static void main(String[] args) throws Exception {"
			+ " java.nio.file.Files.writeString(java.nio.file.Path.of(System.getenv(\"INSTALL_PATH\"), args.length > 0 ? \"kit.done\" : \"app.done\"),"
			+ " args.length > 0 ? args[0] + \" in \" + new java.io.File(\"\").getAbsolutePath() : System.getProperty(\"KillRunningInstance\")); } }";

	/**
	 * Packs the compiled Step class into a jar whose manifest names Step as the main class, making
	 * it executable.
	 */
	private File stepJar(Path classes, String name) throws IOException {
		final Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, "Step");
		final File jar = tmp.resolve(name).toFile();
		try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar.toPath()), manifest)) {
			out.putNextEntry(new JarEntry("Step.class"));
			Files.copy(classes.resolve("Step.class"), out);
		}
		return jar;
	}

	@Test
	public void upgradeLauncherRunsTheKitThenTheApplication() throws Exception {
		final Path classes = Files.createDirectory(tmp.resolve("classes"));
		final Path source = Files.writeString(tmp.resolve("Step.java"), STEP_SOURCE);
		// Uses the system compiler, so the test needs a JDK; 0 means compilation succeeded.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.toString(), source.toString()));
		final Path install = Files.createDirectory(tmp.resolve("install"));
		final File kit = stepJar(classes, "CalroliaConnect-upgrade.jar");
		final File xml = Files.writeString(tmp.resolve("upgrade.xml"), "<upgrade/>").toFile();

		// The launcher gets everything through the environment. The kit writes kit.done with its
		// argument and working folder; the application writes app.done with its
		// KillRunningInstance property.
		final Run run = java(Map.of(CLSInstallerDefines.ENV_INSTALL_PATH, install.toString(),
				CLSInstallerDefines.ENV_UPGRADE_KIT, kit.getPath(),
				CLSInstallerDefines.ENV_UPGRADE_XML, xml.getPath(),
				CLSInstallerDefines.ENV_APPLICATION_JAR, stepJar(classes, "CalroliaConnect.jar").getPath(),
				CLSInstallerDefines.ENV_LOG_FILE, tmp.resolve("upgrade.log").toString()), CLSUpgradeLauncher.class.getName());
		assertEquals(0, run.exitCode, run.err);
		assertEquals(xml.getPath() + " in " + install, Files.readString(install.resolve("kit.done")));
		final Path appDone = install.resolve("app.done");
		// The application may still be starting when the launcher exits, so app.done is polled for
		// up to about 30 seconds.
		for (int i = 0; i < 300 && appDone.toFile().length() == 0; i++) {
			Thread.sleep(100);
		}
		assertEquals("true", Files.readString(appDone));
		// Both the kit jar and the upgrade XML are removed after a successful upgrade.
		assertFalse(kit.exists());
		assertFalse(xml.exists());

		// A kit that fails (it cannot write its file) launches no application: the launcher waits on its error message
		final Path failing = Files.createDirectories(tmp.resolve("failing/kit.done")).getParent();
		// Started directly rather than through java(), which waits for the exit; here the launcher
		// must still be running after 10 seconds.
		final ProcessBuilder pb = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), CLSUpgradeLauncher.class.getName());
		pb.environment().putAll(Map.of(CLSInstallerDefines.ENV_INSTALL_PATH, failing.toString(),
				CLSInstallerDefines.ENV_UPGRADE_KIT, stepJar(classes, "CalroliaConnect-upgrade.jar").getPath(),
				CLSInstallerDefines.ENV_UPGRADE_XML, Files.writeString(tmp.resolve("upgrade.xml"), "<upgrade/>").toString(),
				CLSInstallerDefines.ENV_APPLICATION_JAR, stepJar(classes, "CalroliaConnect.jar").getPath(),
				CLSInstallerDefines.ENV_LOG_FILE, tmp.resolve("failing.log").toString()));
		final Process launcher = pb.start();
		try {
			// A false return means the launcher is still alive; the message lambda reads exitValue
			// only when it has ended.
			assertFalse(launcher.waitFor(10, TimeUnit.SECONDS), () -> "the launcher ended with " + launcher.exitValue());
			assertFalse(failing.resolve("app.done").toFile().exists());
			assertTrue(Files.readString(tmp.resolve("failing.log")).contains("Upgrade process exited with code 1"));
		} finally {
			// Kills the waiting launcher however the assertions went.
			launcher.destroyForcibly();
		}
	}
}
