/*
 * Checks that PublicKeysStorage writes one .pem file per address under certs in the installation
 * folder, that a later addKey replaces that address's key, that updateStorageByIpList drops the
 * records and files of unlisted addresses, and that a new instance's init reads back what remains.
 */
package com.calrolia.communicator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.calrolia.util.CLSDefines;

/**
 * The public keys storage in a temporary installation folder.
 */
public class PublicKeysStorageTest {
	static {
		try {
			// Set in the static initializer, so the temp folder is in place before any test reads
			// CLSDefines.INSTALLATION_DIRECTORY.
			System.setProperty("calrolia.install.dir", Files.createTempDirectory("install").toString());
		} catch (Exception ex) {
			throw new ExceptionInInitializerError(ex);
		}
	}

	@Test
	public void keepsAKeyFileForEachListedAddress() throws Exception {
		final File certs = new File(CLSDefines.INSTALLATION_DIRECTORY, "certs");
		final PublicKeysStorage storage = new PublicKeysStorage();
		storage.init();
		storage.addKey("127.0.0.1", "KEY-ONE");
		storage.addKey("127.0.0.2", "KEY-TWO");
		storage.addKey("127.0.0.2", "KEY-TWO-NEW");
		assertEquals("KEY-ONE", storage.getRecordByIp("127.0.0.1").key);
		assertEquals("KEY-TWO-NEW", Files.readString(new File(certs, "127.0.0.2.pem").toPath()));

		storage.updateStorageByIpList(List.of("127.0.0.1"));
		assertNull(storage.getRecordByIp("127.0.0.2"));
		assertFalse(new File(certs, "127.0.0.2.pem").exists());

		final PublicKeysStorage reloaded = new PublicKeysStorage();
		reloaded.init();
		assertEquals(1, reloaded.getRecords().size());
		assertEquals("KEY-ONE", reloaded.getRecordByIp("127.0.0.1").key);
	}
}
