package com.calrolia.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

/** General helpers. */
public class CLSUtils {

	/** @return A new random UUID without its dashes, cut to at most {@code length} characters. */
	public static String generateAndTrimUUID(int length) {
		String uuid = UUID.randomUUID().toString().replace("-", "");
		// Without dashes a UUID has 32 hex digits, so any length from 32 up gives all 32. A
		// negative length throws.
		return uuid.substring(0, Math.min(length, uuid.length()));
	}

	/** @return The UTF-8 contents of the file, or {@code null} if it cannot be read. */
	public static String readFileToString(File file) {
		try {
			return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		} catch (IOException ioe) {
			// null tells an unreadable file apart from an empty one, which gives "".
			return null;
		}
	}

	/** @return Whether the string was written to the file as UTF-8, replacing its contents. */
	public static boolean writeStringToFile(File file, String str) {
		try {
			// Creates or truncates the file; a missing parent folder makes this fail and return
			// false.
			Files.write(file.toPath(), str.getBytes(StandardCharsets.UTF_8));
			return true;
		} catch (IOException ioe) {
			return false;
		}
	}
}
