package com.calrolia.util.io;

import com.calrolia.util.logging.CLSLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An XML document kept in a file. With a password the file is encrypted (AES-GCM) with a key derived from it
 * (PBKDF2): the file holds the salt, the IV, then the encrypted document.
 */
public class CLSXmlWriter {

	/**
	 * A fresh salt on every write, so the same password gives a different key each time.
	 */
	private static final int SALT_LENGTH = 16;
	/**
	 * 12 bytes is the IV length GCM takes as it is. A new random IV is drawn on every write.
	 */
	private static final int IV_LENGTH = 12;

	private final CLSLog log;
	private Document document;

	public CLSXmlWriter(CLSLog log) {
		this.log = log;
		try {
			// Errors are logged, not thrown.
			document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (Exception ex) {
			logError(ex, "Unable to create XML document");
		}
	}

	public boolean readFile(File file) {
		try {
			// The current document is replaced only when parsing succeeds.
			return parse(Files.readAllBytes(file.toPath()));
		} catch (Exception ex) {
			logError(ex, "Unable to read XML file(" + file + ")");
			return false;
		}
	}

	/**
	 * @return <code>false</code> when the file cannot be read, or was written with another password
	 */
	public boolean readFile(File file, String password) {
		try {
			// Layout: bytes 0-15 are the salt, 16-27 the IV, the rest the ciphertext with its
			// 16-byte tag. A file under 28 bytes throws here and gives false.
			ByteBuffer data = ByteBuffer.wrap(Files.readAllBytes(file.toPath()));
			byte[] salt = new byte[SALT_LENGTH];
			byte[] iv = new byte[IV_LENGTH];
			data.get(salt).get(iv);
			byte[] encrypted = new byte[data.remaining()];
			data.get(encrypted);
			// A wrong password or an altered file fails the tag check in doFinal, so false is
			// returned and the document is kept.
			return parse(cipher(Cipher.DECRYPT_MODE, password, salt, iv).doFinal(encrypted));
		} catch (Exception ex) {
			logError(ex, "Unable to read encrypted XML file(" + file + ")");
			return false;
		}
	}

	public boolean writeFile(File file) {
		try {
			return write(file, serialize());
		} catch (Exception ex) {
			logError(ex, "Unable to write XML file(" + file + ")");
			return false;
		}
	}

	public boolean writeFile(File file, String password) {
		try {
			// The salt and IV are not secret; they are stored in clear ahead of the ciphertext.
			SecureRandom random = new SecureRandom();
			byte[] salt = new byte[SALT_LENGTH];
			byte[] iv = new byte[IV_LENGTH];
			random.nextBytes(salt);
			random.nextBytes(iv);
			byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, password, salt, iv).doFinal(serialize());
			// A 1000-byte document gives 16 + 12 + 1016 = 1044 bytes, since GCM adds a 16-byte
			// tag.
			return write(file, ByteBuffer.allocate(SALT_LENGTH + IV_LENGTH + encrypted.length).put(salt).put(iv).put(encrypted).array());
		} catch (Exception ex) {
			logError(ex, "Unable to write encrypted XML file(" + file + ")");
			return false;
		}
	}

	/**
	 * Adds an element: the root element of an empty document, else a child of the root element
	 */
	public Element addElement(String name) {
		Element element = document.createElement(name);
		// Only one top-level element is ever made: addElement("config") then addElement("item")
		// gives <config><item/></config>.
		Node parent = (document.getDocumentElement() == null ? document : document.getDocumentElement());
		parent.appendChild(element);
		return element;
	}

	public void addAttribute(Element element, String name, String value) {
		element.setAttribute(name, value);
	}

	/**
	 * @param node path of an element, from the root element's name: "root/child"
	 * @return the attribute's value, or <code>null</code> when the element or the attribute is missing
	 */
	public String getAttributeValue(String node, String attribute) {
		Element element = findElement(node);
		return (element != null && element.hasAttribute(attribute) ? element.getAttribute(attribute) : null);
	}

	/**
	 * @param path path of an element, from the root element's name: "root/child"
	 * @return the element's text, or <code>null</code> when it is missing
	 */
	public String getNodeValue(String path) {
		Element element = findElement(path);
		// getTextContent joins the text of all descendants, not just direct text.
		return (element == null ? null : element.getTextContent());
	}

	private Element findElement(String path) {
		// The first name must be the root's tag; "a/b/c" takes the first b under a, then the first
		// c under that.
		String[] names = path.split("/");
		Element element = document.getDocumentElement();
		if (element == null || !element.getTagName().equals(names[0])) {
			return null;
		}
		// Stops once a level is missing, and null is returned.
		for (int i = 1; i < names.length && element != null; i++) {
			Element child = null;
			// Only direct children are searched, and the first match wins.
			for (Node node = element.getFirstChild(); node != null && child == null; node = node.getNextSibling()) {
				if (node instanceof Element && ((Element) node).getTagName().equals(names[i])) {
					child = (Element) node;
				}
			}
			element = child;
		}
		return element;
	}

	private boolean parse(byte[] xml) throws Exception {
		document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml));
		return true;
	}

	private byte[] serialize() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The default transformer writes the document unindented.
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(out));
		return out.toByteArray();
	}

	private static boolean write(File file, byte[] data) throws Exception {
		// Made absolute so that a bare name like "cfg.xml" has a parent, the working folder,
		// instead of null.
		File folder = file.getAbsoluteFile().getParentFile();
		if (folder != null) {
			// Succeeds when the folders already exist.
			Files.createDirectories(folder.toPath());
		}
		Files.write(file.toPath(), data);
		return true;
	}

	private static Cipher cipher(int mode, String password, byte[] salt, byte[] iv) throws Exception {
		// PBKDF2-HMAC-SHA256 with 65536 rounds gives a 256-bit AES key. Changing the algorithm,
		// the rounds or the length makes files already written unreadable.
		byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
				.generateSecret(new PBEKeySpec(password.toCharArray(), salt, 65536, 256)).getEncoded();
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		// A 128-bit tag; decryption checks it before returning any data.
		cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
		return cipher;
	}

	private void logError(Exception ex, String message) {
		// With no log, failures show only in the false results.
		if (log != null) {
			log.logError(ex, message);
		}
	}
}
