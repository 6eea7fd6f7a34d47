package com.calrolia.communicator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calrolia.util.logging.CLSLog;

/**
 * GPUs read from `lspci -v`, given by a stand-in lspci in place of the system's in a JVM of its own.
 */
public class GPUinfoGetterTest {
	/**
	 * Two VGA controllers and a host bridge that is skipped. Sizes are in G: the 256M prefetchable
	 * region becomes 0.256, and the 16M non-prefetchable one isn't counted; 2G becomes 2. The
	 * model stops before "(prog-if".
	 */
	private static final String LSPCI = "00:00.0 Host bridge: Intel Corporation Xeon E3-1200 v5 Host Bridge (rev 07)\n"
			+ "\tFlags: bus master, fast devsel, latency 0\n\n"
			+ "01:00.0 VGA compatible controller: NVIDIA Corporation GP107 [GeForce GTX 1050 Ti] (rev a1) (prog-if 00 [VGA controller])\n"
			+ "\tFlags: bus master, fast devsel, latency 0, IRQ 16\n"
			+ "\tMemory at e0000000 (64-bit, prefetchable) [size=256M]\n"
			+ "\tMemory at f6000000 (32-bit, non-prefetchable) [size=16M]\n\n"
			+ "00:02.0 VGA compatible controller: Intel Corporation HD Graphics 530 (rev 06)\n"
			+ "\tMemory at d0000000 (64-bit, prefetchable) [size=2G]\n\n";

	/**
	 * "VRAM (Total): 4 GB" becomes a size of 4.
	 */
	private static final String SYSTEM_PROFILER = "Graphics/Displays:\n\n"
			+ "    AMD Radeon Pro 560:\n\n"
			+ "      Chipset Model: AMD Radeon Pro 560\n"
			+ "      Type: GPU\n"
			+ "      VRAM (Total): 4 GB\n"
			+ "      Displays:\n"
			+ "        Color LCD:\n"
			+ "          Resolution: 2880 x 1800 Retina\n";

	@TempDir
	Path tmp;

	/** Run in its own JVM: prints each GPU found as model|size */
	public static void main(String[] args) throws Exception {
		// CLSLog needs a file; the test passes its path as the first argument.
		for (GPUinfoGetter.Info info : new GPUinfoGetter().getGPUs(new CLSLog(new File(args[0])))) {
			System.out.println(info.model + "|" + info.size);
		}
	}

	@Test
	public void findsEachVgaControllerWithItsMemorySize() throws Exception {
		Files.writeString(tmp.resolve("lspci.txt"), LSPCI);
		// The path is single-quoted so the script still works if the folder name has spaces.
		final Path lspci = Files.writeString(tmp.resolve("lspci"), "#!/bin/sh\ncat '" + tmp.resolve("lspci.txt") + "'\n");
		lspci.toFile().setExecutable(true);

		// GPUinfoGetter runs the first of its lspci paths that exists, else lspci from the PATH: in a mount namespace
		// of its own, the JVM finds the stand-in at each of those paths that exists, and first on the PATH
		final ProcessBuilder pb = new ProcessBuilder("unshare", "-m", "sh", "-c",
				"for f in /usr/sbin/lspci /sbin/lspci /usr/bin/lspci; do [ -e $f ] && mount --bind \"$0\" $f; done; exec \"$@\"",
				lspci.toString(), Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), GPUinfoGetterTest.class.getName(), tmp.resolve("gpu.log").toString());
		// The PATH entry covers a system with none of those lspci paths.
		pb.environment().put("PATH", tmp + File.pathSeparator + System.getenv("PATH"));
		final Process child = pb.redirectErrorStream(true).start();
		// All output is read before waitFor, so a full pipe can't block the child; stderr is
		// merged so a failure shows in the message.
		final String out = new String(child.getInputStream().readAllBytes());
		assertEquals(0, child.waitFor(), out);
		assertEquals("NVIDIA Corporation GP107 [GeForce GTX 1050 Ti] (rev a1)|0.256\n"
				+ "Intel Corporation HD Graphics 530 (rev 06)|2\n", out);
	}

	@Test
	public void findsTheOnlyGpuThatSystemProfilerListsOnAMac() throws Exception {
		Files.writeString(tmp.resolve("profile.txt"), SYSTEM_PROFILER);
		final Path profiler = Files.writeString(tmp.resolve("system_profiler"), "#!/bin/sh\ncat '" + tmp.resolve("profile.txt") + "'\n");
		profiler.toFile().setExecutable(true);

		// A JVM that takes this system for a Mac runs the stand-in system_profiler, first on the PATH
		final ProcessBuilder pb = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-Dos.name=Mac OS X", "-cp", System.getProperty("java.class.path"), GPUinfoGetterTest.class.getName(),
				tmp.resolve("gpu.log").toString());
		pb.environment().put("PATH", tmp + File.pathSeparator + System.getenv("PATH"));
		final Process child = pb.redirectErrorStream(true).start();
		final String out = new String(child.getInputStream().readAllBytes());
		assertEquals(0, child.waitFor(), out);
		assertEquals("AMD Radeon Pro 560|4\n", out);
	}
}
