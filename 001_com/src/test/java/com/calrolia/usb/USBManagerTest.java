/*
 * Drives the USB manager singleton through an ordered life cycle against a USB redirection service
 * process. The device table it reads is written to a temporary file, and its path is passed
 * through the LSUSBSRV_DEVICES environment variable. The tests run in @Order sequence and share
 * static state: the manager, the service process started in the first test and stopped after all
 * of them, and the event list filled by the one listener added before any test. Each test depends
 * on what the previous one left, so running one alone or reordering them breaks it. main lets a
 * test run the manager in a separate JVM and read the results it prints.
 */
package com.calrolia.usb;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import com.calrolia.jni.unix.ILSUnixCLibrary;
import com.calrolia.util.CLSDefines;

/**
 * The USB manager as a caller uses it, on the stand-in USB redirection service of stubs/usb that the build
 * puts in the installation folder (target/install), with a device table in a temporary folder.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class USBManagerTest {
	/**
	 * By the assertions below, a line holds handle, vendor ID, product ID, class, subclass,
	 * protocol and description; this one gives handle 1, vendor 0x0781, product 0x5567, class 8,
	 * subclass 6 and protocol 0x50.
	 */
	private static final String STICK = "1 0781 5567 08 06 50 SanDisk Cruzer Blade\n";
	private static final String PRINTER = "2 04a9 1746 07 01 02 Canon PIXMA printer\n";
	/**
	 * Two devices the manager lists but never reports as recognized, as the second test checks.
	 */
	private static final String UNSUPPORTED = "3 046d c31c 03 01 01 Logitech USB Keyboard\n4 0bda 8179 e0 01 01 Realtek 802.11n adapter\n";

	@TempDir
	static Path tmp;
	private static Process service;
	private static final USBManager usb = USBManager.getInstance();
	/**
	 * Synchronized because the listener appends to it while the tests poll it with contains.
	 */
	private static final List<String> events = Collections.synchronizedList(new ArrayList<>());

	/** Run in its own JVM: prints whether USB is supported in the installation folder it is given; with an argument, starts and shuts down the manager too */
	public static void main(String[] args) {
		// Prints the results with no separator, so a caller compares the whole output, for example
		// "truetrue"; because of &&, shutdown is only called when start returned true.
		final USBManager manager = USBManager.getInstance();
		System.out.print(manager.isSupported());
		if (args.length > 0) {
			System.out.print(manager.start(true) && manager.shutdown(false));
		}
	}

	@BeforeAll
	static void writeTheDeviceTable() throws Exception {
		// All four devices are in the table before the manager starts; setenv changes this
		// process's environment natively, which the Java API cannot do, and its last argument 1
		// overwrites an existing value.
		writeTable(STICK + PRINTER + UNSUPPORTED);
		ILSUnixCLibrary.INSTANCE.setenv("LSUSBSRV_DEVICES", tmp.resolve("devices").toString(), 1);
		// Added before the manager starts, so that the first recognition events are not missed.
		usb.addDeviceListener(new USBDeviceListener() {
			public void deviceRecognized(USBDeviceRecognizedEvent event) {
				events.add("recognized " + event.getDevice().getHandle());
			}

			public void deviceRemoved(USBDeviceRemovedEvent event) {
				events.add("removed " + event.getDevice().getHandle());
			}

			public void deviceChanged(USBDeviceChangedEvent event) {
				events.add("changed " + event.getDevice().getHandle() + " " + event.getNewState());
			}
		});
	}

	@AfterAll
	static void stopTheService() {
		// service is still null if the first test failed before starting it.
		if (service != null) {
			service.destroy();
		}
	}

	private static void writeTable(String lines) throws Exception {
		// The table is written to devices.new and then renamed over devices atomically, so that a
		// reader never sees a half-written table.
		final Path next = Files.writeString(tmp.resolve("devices.new"), lines);
		Files.move(next, tmp.resolve("devices"), StandardCopyOption.ATOMIC_MOVE);
	}

	/** Without the right to read other users' executables, as any user but root has none */
	private static String isSupportedIn(File installDir) throws Exception {
		// Runs main in a child JVM under setpriv with sys_ptrace dropped from the inherited and
		// bounding capability sets; the child takes its installation folder from
		// calrolia.install.dir and inherits the class path. stderr is merged in, so any error text
		// makes the result differ from "true" and "false".
		final Process child = new ProcessBuilder("setpriv", "--inh-caps=-sys_ptrace", "--bounding-set=-sys_ptrace",
				Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-Dcalrolia.install.dir=" + installDir, "-cp", System.getProperty("java.class.path"), USBManagerTest.class.getName())
				.redirectErrorStream(true).start();
		// The output is read before waitFor, so a full pipe cannot block the child.
		final String out = new String(child.getInputStream().readAllBytes());
		child.waitFor();
		return out;
	}

	private static void await(String event) throws InterruptedException {
		// Polls up to 100 times every 100 ms, about 10 seconds, and then fails with the collected
		// events in the message.
		for (int i = 0; i < 100 && !events.contains(event); i++) {
			Thread.sleep(100);
		}
		assertTrue(events.contains(event), event + " in " + events);
	}

	private static USBDevice localDevice(int hDevice) {
		// Returns null when no local device has the handle, which later tests use to check that a
		// device is gone.
		return Arrays.stream(usb.getLocalDevices()).filter(dev -> dev.getHandle() == hDevice).findFirst().orElse(null);
	}

	@Test
	@Order(1)
	public void startsOnlyWithEveryPieceInPlace() throws Exception {
		final File install = CLSDefines.INSTALLATION_DIRECTORY;
		// Checked before any service is started.
		assertEquals("false", isSupportedIn(install), "the service is not running");

		final File partial = tmp.resolve("partial").toFile();
		// The partial folder gets only the service binary and this one library copied from the
		// installation.
		for (String piece : new String[] { "usb/bin/lsusbsrvd", "lib/liblsusbsrvapi.so" }) {
			Files.createDirectories(new File(partial, piece).getParentFile().toPath());
			Files.copy(new File(install, piece).toPath(), new File(partial, piece).toPath());
		}
		// The service runs as a system service does, as another user: nobody, from a folder it can reach
		Files.setPosixFilePermissions(tmp, PosixFilePermissions.fromString("rwxr-xr-x"));
		// The service runs from partial, and both checks below see it; only install has everything
		// else they need.
		service = new ProcessBuilder("setpriv", "--reuid=65534", "--regid=65534", "--clear-groups",
				new File(partial, "usb/bin/lsusbsrvd").getPath()).start();
		assertEquals("true", isSupportedIn(install), "the service runs as another user");
		assertEquals("false", isSupportedIn(partial), "the wrapper library is missing");

		// A start that fails, on a port the service refuses, leaves the next one free to succeed
		assertFalse(usb.setUSBPort(70000));
		assertFalse(usb.start(true));
		assertFalse(usb.setUSBPort(0));
		assertTrue(usb.start(true));
		assertTrue(usb.isInitialized());
	}

	@Test
	@Order(2)
	public void recognizesTheTablesSupportedDevices() throws Exception {
		// Recognition is reported by events, not by start's return, so the test waits for both
		// supported devices.
		await("recognized 1");
		await("recognized 2");

		final USBDevice[] devices = usb.getLocalDevices();
		// All four table lines are listed, but the snapshot holds only handles 1 and 2.
		assertEquals(4, devices.length);
		final USBDevice stick = localDevice(1);
		assertEquals((short) 0x0781, stick.getVendorID());
		assertEquals((short) 0x5567, stick.getProductID());
		assertEquals(8, stick.getDeviceClass());
		assertEquals(6, stick.getDeviceSubclass());
		assertEquals(0x50, stick.getDeviceProtocol());
		assertEquals("SanDisk Cruzer Blade", stick.getDescription());
		// Built from the vendor and product IDs in hex and the handle: 0781, 5567 and 1 give
		// USB\VID_0781&PID_5567\1.
		assertEquals("USB\\VID_0781&PID_5567\\1", stick.getInstanceID());
		assertEquals(USBDeviceState.PLUGGEDIN, stick.getState());

		final List<USBDevice> snapshot = new ArrayList<>();
		assertTrue(usb.getDeviceListSnapshot(snapshot));
		assertEquals(List.of(1, 2), snapshot.stream().map(USBDevice::getHandle).sorted().toList());
		assertFalse(events.contains("recognized 3"), "a keyboard");
		assertFalse(events.contains("recognized 4"), "a wireless controller");

		// A device of another server is its own, found again under its handles
		final USBDevice remote = USBDevice.getDevice(7, 1);
		assertSame(remote, USBDevice.getDevice(7, 1));
		assertNotSame(stick, remote);
	}

	@Test
	@Order(3)
	public void sharesConnectsDisconnectsAndUnsharesADevice() throws Exception {
		final USBDevice stick = localDevice(1);
		// Walks PLUGGEDIN to AVAILABLE on share, CONNECTED on connect, AVAILABLE again on
		// disconnect, and back to PLUGGEDIN on unshare.
		stick.share();
		assertEquals(USBDeviceState.AVAILABLE, stick.getState());

		// Getting a callback client registers it, so the list then holds exactly this one.
		final USBCallbackClient client = USBCallbackClient.getCallbackClient("127.0.0.1", 20030);
		assertArrayEquals(new USBCallbackClient[] { client }, USBCallbackClient.getCallbackClients());
		stick.connectToClient(client);
		assertEquals(USBDeviceState.CONNECTED, stick.getState());

		stick.disconnect();
		// The state after disconnect is confirmed through the changed event, not read at once like
		// the other states.
		await("changed 1 AVAILABLE");
		stick.unshare();
		assertEquals(USBDeviceState.PLUGGEDIN, stick.getState());
	}

	@Test
	@Order(4)
	public void anErrorOfTheServiceIsAUSBExceptionWithItsErrorString() {
		// The device was left disconnected by the previous test, so disconnect throws, carrying
		// the service's error code and its text "Device not connected (error 16)".
		final USBException error = assertThrows(USBException.class, () -> localDevice(1).disconnect());
		assertEquals(USBConstants.ERROR_DEVICE_NOT_CONNECTED, error.getErrorCode());
		assertTrue(error.getMessage().contains("Device not connected (error 16)"), error.getMessage());
	}

	@Test
	@Order(5)
	public void aLineRemovedIsADeviceRemovedEvenWhileShared() throws Exception {
		final USBDevice printer = localDevice(2);
		printer.share();
		// A table of only the unsupported lines removes devices 1 and 2; the printer is removed
		// although it is shared, and its object stays with state UNPLUGGED.
		writeTable(UNSUPPORTED);
		await("removed 1");
		await("removed 2");
		assertEquals(USBDeviceState.UNPLUGGED, printer.getState());
		assertNull(localDevice(1));

		// Unsharing a device that is gone is not an error
		printer.unshare();
		// Reaching this line means unshare did not throw.
		assertNull(localDevice(2));
	}

	@Test
	@Order(6)
	public void shutdownUnsharesTheSharedDevicesAndStopsTheMonitor() throws Exception {
		// Cleared so that the waits below see new recognitions and not those from the second test.
		events.clear();
		writeTable(STICK + PRINTER);
		await("recognized 1");
		await("recognized 2");
		final USBDevice stick = localDevice(1), printer = localDevice(2);
		stick.share();
		printer.share();

		final long start = System.currentTimeMillis();
		assertTrue(usb.shutdown(false));
		// A shutdown with two shared devices must finish in under 10 seconds.
		assertTrue(System.currentTimeMillis() - start < 10000, "unshared without waiting for a timeout");
		assertEquals(USBDeviceState.PLUGGEDIN, stick.getState());
		assertEquals(USBDeviceState.PLUGGEDIN, printer.getState());
		assertFalse(usb.isInitialized());
		assertNull(usb.getLocalDevices());
		// No thread named USB-JNI-Thread may remain after shutdown.
		assertFalse(Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> thread.getName().equals("USB-JNI-Thread")));

		// A program that shuts the manager down ends when its main method returns
		final ProcessBuilder program = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-Dcalrolia.install.dir=" + CLSDefines.INSTALLATION_DIRECTORY, "-cp", System.getProperty("java.class.path"),
				USBManagerTest.class.getName(), "start").redirectErrorStream(true);
		// The child gets the table path through its environment instead of setenv, and it prints
		// "truetrue" when it is supported and both start and shutdown succeed.
		program.environment().put("LSUSBSRV_DEVICES", tmp.resolve("devices").toString());
		final Process child = program.start();
		try {
			// The JVM exits when main returns only if no non-daemon thread is left, so ending
			// within 30 seconds shows that shutdown stopped them; destroyForcibly below kills the
			// child if it hung.
			assertTrue(child.waitFor(30, TimeUnit.SECONDS), "the program ended");
			assertEquals("truetrue", new String(child.getInputStream().readAllBytes()));
		} finally {
			child.destroyForcibly();
		}
	}
}
