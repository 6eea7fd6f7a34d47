/*
 * Keeps an XML document in a per-user folder under the home directory, optionally encrypted with a
 * password, and ties it to a version and to the username, domain and address it was made for.
 * Callers first run loadCache or initCache, which either read the file or build a fresh root
 * element, and check its root attributes against the fields. Subclasses then read values through
 * getElementValue and getElementObject, and saveCache writes the document back to the same file.
 * The folder is resolved once, for all instances, in the static block.
 */
package com.calrolia.communicator;

import com.calrolia.util.CLSStringUtils;
import com.calrolia.util.io.CLSXmlWriter;
import com.calrolia.util.logging.CLSLog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.commons.codec.binary.Base64;
import org.w3c.dom.Element;

public class CLSXMLCache {
    private String username = null;
    private String domain = null;
    private String password = null;
    private String address = null;
    private String version = null;

    private File cacheFile = null;

    /**
     * Canonical path of .calrolia in the user's home, shared by every instance; it stays null when
     * resolving it fails, and the exception is kept in initError.
     */
    private static String cacheLocation = null;
    private static IOException initError = null;

    protected String rootNodeName = null;
    protected CLSLog log = null;
    protected String cacheFilename = null;
    /**
     * Set anew by each getCache call and null until loadCache or initCache runs, so saveCache and
     * the element getters need one of those first.
     */
    protected CLSXmlWriter xmlCache = null;

    static {
        try {
            cacheLocation = (new File(System.getProperty("user.home"), ".calrolia")).getCanonicalPath();
        } catch (IOException ex) {
            initError = ex;
        }
    }

    /**
     * Delegates with a null filename, then derives the filename from username, domain and address
     * once the fields are set; the stored init error is reported only through this constructor.
     */
    protected CLSXMLCache(String address, String username, String domain, String password, String version, String rootNodeName, CLSLog log) {
        this(address, password, version, null, rootNodeName, log);

        if (initError != null && log != null) {
            log.logError(initError, "Unable to init cache location");
        }
        this.username = username;
        this.domain = domain;
        this.cacheFilename = generateCacheFilename(username, domain, address);
    }

    /**
     * Uses the given file name as is and leaves username and domain null, so getCache skips their
     * checks.
     */
    protected CLSXMLCache(String address, String password, String version, String cacheFilename, String rootNodeName, CLSLog log) {
        this.address = address;
        this.password = password;
        this.version = version;
        this.cacheFilename = cacheFilename;
        this.rootNodeName = rootNodeName;
        this.log = log;
    }

    protected String getLocation() {
        return cacheLocation;
    }

    public String getCacheFilename() {
        return cacheLocation + File.separatorChar + cacheFilename;
    }

    public boolean loadCache() {
        return getCache(false);
    }

    public boolean initCache() {
        return getCache(true);
    }

    /**
     * Returns true when the cache is ready for use. That means either an existing file that reads
     * and whose root attributes match every non-null field, or, with create set, a new in-memory
     * root holding those fields. Comparisons ignore case, so version 1.0A matches 1.0a.
     */
    private boolean getCache(boolean create) {
        cacheFile = new File(cacheLocation, cacheFilename);
        xmlCache = new CLSXmlWriter(log);

        if (cacheFile.exists()) {
            if (password == null) {
                // Without a password the read result is not checked here, so the attribute checks
                // below decide the outcome.
                xmlCache.readFile(cacheFile);
            } else if (!xmlCache.readFile(cacheFile, password)) {
                return false;
            }
            if (version != null) {
                String oldVersion = xmlCache.getAttributeValue(rootNodeName, "version");
                if (oldVersion == null) {
                    if (log != null) {
                        log.logError("Unable to validate cache, missing version attribute");
                    }
                    return false;
                } else if (oldVersion.compareToIgnoreCase(version) != 0) {
                    if (log != null) {
                        log.logWarn("Cache has expired, version attribute changed");
                    }
                    if (cacheFile.delete()) {
                        return getCache(create);
                    } else if (log != null) {
                        log.logError("Unable to delete expired cache(" + cacheFile.getName() + ")");
                    }
                    return false;
                }
            }
            // A mismatch in username, domain or address leaves the file on disk and just returns
            // false, unlike a version change.
            if (username != null) {
                String oldUsername = xmlCache.getAttributeValue(rootNodeName, "username");
                if (oldUsername == null) {
                    if (log != null) {
                        log.logWarn("Unable to validate cache, missing attributes");
                    }
                    return false;
                } else if (oldUsername.compareToIgnoreCase(username) != 0) {
                    if (log != null) {
                        log.logWarn("Cache is invalid, invalid credentials: u");
                    }
                    return false;
                }
            }
            if (domain != null) {
                String oldDomain = xmlCache.getAttributeValue(rootNodeName, "domain");
                if (oldDomain == null) {
                    if (log != null) {
                        log.logWarn("Unable to validate cache, missing attributes");
                    }
                    return false;
                } else if (oldDomain.compareToIgnoreCase(domain) != 0) {
                    if (log != null) {
                        log.logWarn("Cache is invalid, invalid credentials: d");
                    }
                    return false;
                }
            }
            if (address != null) {
                String oldAddress = xmlCache.getAttributeValue(rootNodeName, "address");
                if (oldAddress == null) {
                    if (log != null) {
                        log.logWarn("Unable to validate cache, missing attributes");
                    }
                    return false;
                } else if (oldAddress.compareToIgnoreCase(address) != 0) {
                    if (log != null) {
                        log.logWarn("Cache is invalid for specified broker adddress");
                    }
                    return false;
                }
            }
        } else {
            // loadCache stops here, with only the empty writer in memory.
            if (!create) {
                return false;
            }
            // The new document exists only in memory until saveCache writes it.
            Element resources = xmlCache.addElement(rootNodeName);
            if (version != null) {
                xmlCache.addAttribute(resources, "version", version);
            }
            if (username != null) {
                xmlCache.addAttribute(resources, "username", username);
            }
            if (domain != null) {
                xmlCache.addAttribute(resources, "domain", domain);
            }
            if (address != null) {
                xmlCache.addAttribute(resources, "address", address);
            }
        }
        return true;
    }

    /**
     * Builds the path itself instead of using cacheFile, so it works before any load; a missing
     * file counts as success.
     */
    public boolean deleteCache() {
        File file = new File(cacheLocation, cacheFilename);
        if (file.exists()) {
            try {
                if (!file.delete()) {
                    if (log != null) {
                        log.logWarn("Unable to delete offer cache");
                    }
                    return false;
                }
            } catch (SecurityException ex) {
                if (log != null) {
                    log.logError(ex, "Not allowed to delete offer cache");
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Must follow loadCache or initCache, which set cacheFile and xmlCache; it encrypts with the
     * password when one was given, matching how getCache reads the file.
     */
    public void saveCache() {
        if (password == null) {
            xmlCache.writeFile(cacheFile);
        } else {
            xmlCache.writeFile(cacheFile, password);
        }
    }

    /**
     * Picks one of four patterns by whether domain and address are empty, then URL-encodes the
     * result so characters such as ':' are escaped in the file name. For example, user bob with
     * domain corp and address host:8080 gives bob.corp.host%3A8080.dat, while bob with no domain
     * or address gives bob.local.dat. If UTF-8 encoding fails, the raw name is returned.
     */
    private String generateCacheFilename(String username, String domain, String address){
        String filename;
        if (domain == null || domain.length() == 0) {
            if (address == null || address.length() == 0) {
                filename = username + ".local.dat";
            } else {
                filename = username + "." + address + ".local.dat";
            }
        } else {
            if (address == null || address.length() == 0) {
                filename = username + "." + domain + ".dat";
            } else {
                filename = username + "." + domain + "." + address + ".dat";
            }
        }
        try {
            return URLEncoder.encode(filename, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            if(log != null){
                log.logError(ex, "Unable to encode filename: " + filename);
            }
            return filename;
        }
    }

    /**
     * Treats the element's text as Base64 of a Java-serialized object and deserializes it. An
     * empty or missing value, Base64 that decodes to no bytes, or any read or class-lookup error
     * yields null.
     */
    protected Object getElementObject(String elementPath) {
        String value = getElementValue(elementPath);
        if (CLSStringUtils.isStringNullOrEmpty(value)) {
            return null;
        }
        byte[] decoded = Base64.decodeBase64(value);
        ByteArrayInputStream bais = new ByteArrayInputStream(decoded);
        try {
            if (bais.available() == 0) {
                if (log != null) {
                    log.logDiag("Object(" + elementPath + ") empty, not deserializing");
                }
                return null;
            }
            try (ObjectInputStream ois = new ObjectInputStream(bais)) {
                return ois.readObject();
            }
        } catch (ClassNotFoundException | IOException ex) {
            if (log != null) {
                log.logError(ex, "Unable to deserialize object");
            }
            return null;
        }
    }

    /**
     * An empty or null path addresses the root node itself; otherwise the path is appended below
     * the root name with a slash.
     */
    protected String getElementValue(String elementPath) {
        if (elementPath == null || elementPath.length() == 0) {
            return xmlCache.getNodeValue(rootNodeName);
        }
        return xmlCache.getNodeValue(rootNodeName + "/" + elementPath);
    }
}
