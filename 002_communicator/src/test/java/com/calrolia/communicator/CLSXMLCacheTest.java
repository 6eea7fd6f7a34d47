/*
 * Exercises CLSXMLCache through OfferCache, which opens its protected element access: a save and
 * reload round trip with a serialized message, expiry on a version change, refusal of a file
 * copied under another user's or broker's name, and password protection. saved() calls initCache
 * before adding elements and saves afterwards. Every test deletes the files it leaves, so later
 * runs begin without them.
 */
package com.calrolia.communicator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.codec.binary.Base64;
import org.junit.jupiter.api.Test;

/**
 * The XML cache through a subclass, as its callers use it; the cache files are under the build's user home.
 */
public class CLSXMLCacheTest {
	/** A cache of a user's offers, with its own elements */
	private static class OfferCache extends CLSXMLCache {
		OfferCache(String address, String username, String password, String version) {
			// The cache is named "offers"; the two nulls and the other arguments are passed
			// straight through.
			super(address, username, null, password, version, "offers", null);
		}

		void put(String name, String value) {
			xmlCache.addElement(name).setTextContent(value);
		}

		String get(String name) {
			return getElementValue(name);
		}

		Object getObject(String name) {
			return getElementObject(name);
		}
	}

	/**
	 * Returns the cache it was given, so a test can create, fill and save it in one expression.
	 */
	private static OfferCache saved(OfferCache cache, String desktop) {
		assertTrue(cache.initCache());
		cache.put("desktop", desktop);
		cache.saveCache();
		return cache;
	}

	@Test
	public void keepsItsElementsAndAMessageUntilDeleted() throws Exception {
		final CLSMessage message = new CLSMessage();
		assertFalse(message.hasValue());
		message.setHTML("<b>Maintenance tonight</b>");
		message.setCaption("Notice");
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The message is written with Java serialization and stored as Base64 text;
		// getElementObject turns it back into a CLSMessage.
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(message);
		}
		final OfferCache cache = saved(new OfferCache("localhost", "alice", null, "1"), "Windows 10");
		cache.put("message", Base64.encodeBase64String(bytes.toByteArray()));
		cache.saveCache();

		final OfferCache loaded = new OfferCache("localhost", "alice", null, "1");
		assertTrue(loaded.loadCache());
		assertEquals("Windows 10", loaded.get("desktop"));
		final CLSMessage kept = (CLSMessage) loaded.getObject("message");
		assertTrue(kept.isHTML() && kept.hasValue() && kept.hasCaption());
		assertEquals("<b>Maintenance tonight</b>", kept.getValue());
		// An element that was never added yields null rather than an exception.
		assertNull(loaded.getObject("missing"));

		assertTrue(loaded.deleteCache());
		// deleteCache removes the file, so a fresh cache for the same user finds nothing to load.
		assertFalse(new File(loaded.getCacheFilename()).exists());
		assertFalse(new OfferCache("localhost", "alice", null, "1").loadCache());
	}

	@Test
	public void aVersionChangeExpiresTheCache() {
		saved(new OfferCache("localhost", "bob", null, "1"), "Windows 10");
		final OfferCache newer = new OfferCache("localhost", "bob", null, "2");
		// A cache saved by version 1 is refused by version 2, and the failed load also removes the
		// file; initCache then starts an empty cache.
		assertFalse(newer.loadCache());
		assertFalse(new File(newer.getCacheFilename()).exists());
		assertTrue(newer.initCache());
		assertNull(newer.get("desktop"));
		assertTrue(newer.deleteCache());
	}

	@Test
	public void anotherUsersOrBrokersFileIsRefused() throws Exception {
		final OfferCache carol = saved(new OfferCache("localhost", "carol", null, "1"), "Windows 10");
		final OfferCache dave = new OfferCache("localhost", "dave", null, "1");
		final OfferCache otherBroker = new OfferCache("localhost.localdomain", "carol", null, "1");
		for (OfferCache other : new OfferCache[] { dave, otherBroker }) {
			// Files.copy fails when the target exists, so this copy also requires each other
			// cache's file name to differ from carol's.
			Files.copy(Path.of(carol.getCacheFilename()), Path.of(other.getCacheFilename()));
			assertFalse(other.loadCache());
			assertTrue(other.deleteCache());
		}
		assertTrue(carol.deleteCache());
	}

	@Test
	public void aPasswordProtectedCacheNeedsItsPassword() throws Exception {
		final OfferCache cache = saved(new OfferCache("localhost", "erin", "secret", "1"), "Windows 10");
		// ISO-8859-1 maps every byte to a character, so reading the file this way cannot fail
		// whatever bytes it holds.
		assertFalse(Files.readString(Path.of(cache.getCacheFilename()), StandardCharsets.ISO_8859_1).contains("Windows 10"));
		// A wrong password makes the load fail.
		assertFalse(new OfferCache("localhost", "erin", "guess", "1").loadCache());
		final OfferCache loaded = new OfferCache("localhost", "erin", "secret", "1");
		assertTrue(loaded.loadCache());
		assertEquals("Windows 10", loaded.get("desktop"));
		assertTrue(loaded.deleteCache());
	}
}
