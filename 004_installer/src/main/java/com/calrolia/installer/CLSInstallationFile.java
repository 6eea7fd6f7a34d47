package com.calrolia.installer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.StringTokenizer;

/**
 * This class reads and writes information about the installation of a product component to disk as a
 * properties file.
 * <p>
 * The following keys are always written when the file is saved:
 * <ul>
 * <li>ProductName</li>
 * <li>ReleaseDate</li>
 * <li>ProductVersion</li>
 * <li>InstallPath</li>
 * <li>InstallDate</li>
 * <li>Copyright</li>
 * </ul>
 * The installPath is required to write the installation file.
 *
 */
public class CLSInstallationFile implements ILSInstallationInfo
{

    /** These mappings support simple backwards compatibility. */
    private static final Map<String, String> mappings = createMappings();

    /**
     * This provides a simple parameterized header to be added to every installation file.  The formatting
     * parameter is replaced with the current product name.
     */
    public static final String HEADER_FORMAT =
            "%s Installation File - DO NOT DELETE! Deleting this will disrupt the installers for Examplesoft products.";
    /**
     * The end year comes from the system clock when the class loads.
     */
    public static final String COPYRIGHT =
            String.format("Copyright %d-%d (c) Examplesoft Corporation. All rights reserved.", 2009,
                    Calendar.getInstance().get(Calendar.YEAR));
    /** The platform line separator. */
    public static final String LINE_SEPARATOR = System.getProperty("line.separator");

    /** A key for the product name stored in the release file. */
    public static final String FULL_PRODUCT_NAME = "ProductName";
    /** A key for a copyright message stored in the release file. */
    public static final String COPYRIGHT_TEXT = "Copyright";
    /** A key for the config file used during installation. */
    public static final String CONFIG_FILE = "LastConfigFile";
    /** A key for the product version stored in the release file. */
    public static final String VERSION = "ProductVersion";
    /** A key for the product build date stored in the release file. */
    public static final String RELEASE_DATE = "ReleaseDate";
    /** A key for the product installation date stored in the release file. */
    public static final String INSTALL_DATE = "InstallDate";
    /** A key for the installation path stored in the release file. */
    public static final String INSTALL_PATH = "InstallPath";
    /** This is used to format the product version. */
    public static final String VERSION_FORMAT = "%d.%d.%d.%d";

    /** The full product name corresponding to this release. */
    public String fullProductName;
    /** A copyright message to place in the release file. */
    public String copyrightText = COPYRIGHT;
    /** The major version number corresponding to this release. */
    public int majorVersion;
    /** The minor version number corresponding to this release. */
    public int minorVersion;
    /** The build number corresponding to this release. */
    public int buildNumber;
    /** The patch number corresponding to this release. */
    public int patchNumber;
    /** This is a timestamp of when the release of the installation package occurred. */
    public String releaseDate;
    /** This is a timestamp taken from the current date when the upgrade is installed. */
    public String installDate;
    /**
     * The installPath is the location on the disk of the current installation as found in the
     * installation file.
     */
    public String installPath;
    /** This stores the configuration filename associated with this installation. */
    public String lastConfigFile;
    /** This map holds other pairs of properties. */
    public Map<String, String> properties = new HashMap<String, String>();

    /**
     * This contains a reference to the file wrapped in the release information instance.  This file is not
     * written during a save operation - it is only set in load operations.
     */
    private File releaseFile;

    /** This is used to indicate whether the release file has been loaded. */
    private boolean bLoaded;

    /**
     * Determines whether this instance has been loaded from a file or stream.
     *
     * @return <code>true</code> if this instance has been loaded.
     */
    @Override
    public boolean isLoaded()
    {
        return bLoaded;
    }

    /**
     * Gets the release file used to load this release information instance.  If this instance was loaded from a
     * file, then this method will return that file.  If this instance was loaded from a stream then this will
     * return <code>null</code>.
     *
     * @return The file that was used to load this release info instance.
     */
    public File getReleaseFile()
    {
        return releaseFile;
    }

    /**
     * Determines whether this instance has a reference to the release file which was used to initialize the
     * object.
     *
     * @return <code>true</code> if the release file is not <code>null</code> and the file exists.
     */
    public boolean hasReleaseFile()
    {
        // The existence check runs on every call, so the result turns false if the file is deleted
        // after loading.
        return this.releaseFile != null && releaseFile.exists();
    }

    /**
     * Determines whether this instance has been initialized with at least a reference to a valid
     * installation file.
     *
     * @return <code>true</code> if this instance has been loaded are contains a reference to an existing
     * installation file.
     */
    @Override
    public boolean isValid()
    {
        return this.bLoaded && hasReleaseFile();
    }

    /**
     * Retrieves the full product name corresponding to this release.
     *
     * @return The full product name corresponding to this release.
     * @see #getFullProductName()
     */
    @Override
    public String getProductName()
    {
        return fullProductName;
    }

    /**
     * Sets the product name corresponding to this release.  This is the branded product name.
     *
     * @param name The product name to use.
     * @throws NullPointerException If the name parameter is <code>null</code>.
     * @see #setFullProductName(String)
     */
    @Override
    public void setProductName(String name)
    {
        if (name == null)
        {
            throw new NullPointerException("product name cannot be set to null");
        }
        this.fullProductName = name;
    }

    /**
     * Retrieves the full product name corresponding to this release.
     *
     * @return The full product name corresponding to this release.
     * @see #getProductName()
     */
    @Override
    public String getFullProductName()
    {
        return fullProductName;
    }

    /**
     * Sets the product name corresponding to this release.  This is the branded product name.
     *
     * @param fullProductName The product name to use.
     */
    @Override
    public void setFullProductName(String fullProductName)
    {
        this.fullProductName = fullProductName;
    }

    /**
     * Retrieves the release date for this release.
     *
     * @return The date and time when this release was created.
     */
    @Override
    public String getReleaseDate()
    {
        return releaseDate;
    }

    /**
     * Sets the release date corresponding to this release.
     *
     * @param ts The timestamp corresponding to this release.
     * @throws NullPointerException If the ts parameter is <code>null</code>.
     */
    @Override
    public void setReleaseDate(String ts)
    {
        if (ts == null)
        {
            throw new NullPointerException("Cannot set release date to null string");
        }
        this.releaseDate = ts;
    }

    @Override
    public String getVersion()
    {
        return String.format(VERSION_FORMAT, majorVersion, minorVersion, buildNumber, patchNumber);
    }

    @Override
    public void setVersion(int major, int minor, int build, int patch)
    {
        this.majorVersion = major;
        this.minorVersion = minor;
        this.buildNumber = build;
        this.patchNumber = patch;
    }

    /**
     * Sets the version information for this release from a dotted version string.  This is a
     * complete update on every field in the version parts and does not handle partial updates.  Either a
     * valid release version is set or nothing happens.
     *
     * @param ver The version string to set
     * @return <code>true</code> if the version was set.
     */
    @Override
    public boolean setVersion(String ver)
    {
        // A null ver throws NullPointerException here. An empty string splits to one part and
        // returns false.
        String strParts[] = ver.split("\\.");
        int parts[] = new int[4];
        if (strParts.length == 3)
            parts[3] = 0;
        else if (strParts.length < 3 || strParts.length > 4)
            return false;
        for (int i = 0; i < strParts.length; i++)
        {
            try
            {
                parts[i] = Integer.parseInt(strParts[i]);
            }
            catch (NumberFormatException nfe)
            {
                return false;
            }
        }
        // Fields are assigned only after every part parsed, so a false return leaves the previous
        // version untouched. Negative numbers such as "-1" parse and are kept.
        this.majorVersion = parts[0];
        this.minorVersion = parts[1];
        this.buildNumber = parts[2];
        this.patchNumber = parts[3];
        return true;
    }

    /**
     * Gets the path to the installation directory used for this application.
     *
     * @return The path where the application using this installation file is installed.
     */
    @Override
    public String getInstallPath()
    {
        return installPath;
    }

    /**
     * The path where the application described by this installation metadata is installed.  The caller
     * must ensure the path is valid and exists or this method may result in a file io error from a caller
     * later in the process.
     *
     * @param path The path where the application described by this installation metadata is
     * installed.
     * @throws NullPointerException If the path parameter is <code>null</code>.
     */
    @Override
    public void setInstallPath(String path)
    {
        if (path == null)
        {
            throw new NullPointerException("Install directory path cannot be null");
        }
        installPath = path;
    }

    /**
     * Get the installation date for the last version installed on this system.
     *
     * @return The date of the last installation to this product.
     */
    @Override
    public String getInstallDate()
    {
        return installDate;
    }

    /**
     * Sets the installation date corresponding to the this installation.  The installation date is the
     * date when the release was installed on the local disk.
     *
     * @param date The installation date to use, usually {@link Date#toString()} results.
     */
    @Override
    public void setInstallDate(String date)
    {
        installDate = date;
    }

    @Override
    public void setInstallDate(Date date)
    {
        installDate = date.toString();
    }

    /**
     * Retrieves the last configuration file used by this installation.  The users must check to confirm
     * that this file exists or is a valid configuration for this release.
     *
     * @return The last known configuration file used by this installation.
     */
    @Override
    public String getLastConfigFile()
    {
        return lastConfigFile;
    }

    /**
     * Sets the last configuration file used by this installation.  No checking is done to ensure that this
     * configuration file actually exists or is valid.  The users must check to confirm that this file exists
     * or is a valid configuration for this release.
     *
     * @param lastConfigFile The last known configuration file which was used by this installation.
     */
    @Override
    public void setLastConfigFile(String lastConfigFile)
    {
        this.lastConfigFile = lastConfigFile;
    }

    @Override
    public String setProperty(String key, String value)
    {
        return properties.put(key, value);
    }

    @Override
    public String removeProperty(String key)
    {
        return properties.remove(key);
    }

    @Override
    public Set<Map.Entry<String, String>> properties()
    {
        // Adding or removing entries in the returned set does not change the map.
        return new HashSet<Map.Entry<String, String>>(properties.entrySet());
    }

    /**
     * Creates an instance loaded from the given release file.  The releaseFile of this instance is set to the
     * file referenced by the release file parameter.
     *
     * @param releaseFile The file to load as a release information source for this instance.
     * @throws NullPointerException     If the releaseFile is <code>null</code>.
     * @throws IllegalArgumentException If the releaseFile parameter represents a directory.
     * @throws FileNotFoundException    If the releaseFile parameter represents a path where the file doesn't
     *                                  exist.
     * @throws IOException              If the file provided as a input source cannot be read completely.
     */
    public CLSInstallationFile(File releaseFile) throws IllegalArgumentException, NullPointerException,
            IOException
    {
        // Runs the no-argument constructor first so the default install date is set before load
        // may overwrite it.
        this();
        load(releaseFile);
    }

    public CLSInstallationFile()
    {
        // Defaults to the construction time; save keeps it unless it is empty.
        this.installDate = new Date().toString();
    }

    /**
     * Loads the contents of the release file and copies the contents to this object's properties.  The release
     * file for this instance is set to the value of the {@code releaseFile} parameter.
     *
     * @param releaseFile The file containing the release information to load in order to initialize this
     * instance.
     * @throws NullPointerException     If the {@code releaseFile} parameter is <code>null</code>.
     * @throws IOException              If there is a problem reading from the file.
     * @throws IllegalArgumentException If the {@code releaseFile} is a directory.
     * @throws FileNotFoundException    If the {@code releaseFile} references a non-existent file.
     */
    private void load(File releaseFile) throws FileNotFoundException, IllegalArgumentException, NullPointerException,
            IOException
    {
        if (releaseFile == null)
        {
            throw new NullPointerException("releaseFile is null");
        }
        if (!releaseFile.exists())
        {
            throw new FileNotFoundException("unable to locate release file: " + releaseFile);
        }
        else if (releaseFile.isDirectory())
        {
            throw new IllegalArgumentException("releaseFile (" + releaseFile + ") is a directory");
        }
        try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(releaseFile)))
        {
            load(in);
            // Set only after a successful read, so a failed load keeps the previous file reference
            // and isValid stays false for a new instance.
            this.releaseFile = releaseFile;
        }
    }

    /**
     * Loads the release information from the stream and copies the contents to this object's properties.
     * This method does <u>not</u> close the stream after reading from it.
     *
     * @param in The source of release information used to load properties for this class.
     * @throws NullPointerException     If the {@code in} parameter is <code>null</code>.
     * @throws IOException              If there is a problem reading from the stream.
     * @throws IllegalArgumentException If the stream contains a malformed escape sequence.
     */
    public void load(InputStream in) throws IllegalArgumentException, NullPointerException, FileNotFoundException,
            IOException
    {
        // Only fields whose keys appear in the stream are overwritten. Earlier values and extra
        // properties from previous loads remain.
        Properties p = new Properties();
        p.load(in);
        // The instance counts as loaded once the stream parses, even if it held none of the known
        // keys.
        this.bLoaded = true;
        for (Map.Entry<Object, Object> entry : p.entrySet())
        {
            String key = (String)entry.getKey();
            // Matching is case-insensitive and legacy names are mapped first, so "version" and
            // "VERSION" both set the version fields. If a file holds two spellings of one key, the
            // last one in Properties' unordered iteration wins.
            String value = (String)entry.getValue();
            // normalize key names
            for (Map.Entry<String, String> bcMapping : mappings.entrySet())
            {
                if (key.equalsIgnoreCase(bcMapping.getKey()))
                {
                    key = bcMapping.getValue();
                    break;
                }
            }
            if (key.equalsIgnoreCase(FULL_PRODUCT_NAME))
            {
                fullProductName = value;
            }
            else if (key.equalsIgnoreCase(VERSION))
            {
                int[] parts = new int[4];
                StringTokenizer stk = new StringTokenizer(value, ".");
                int index = 0;
                while (stk.hasMoreTokens())
                {
                    try
                    {
                        parts[index] = Integer.parseInt(stk.nextToken());
                    }
                    catch (NumberFormatException nfe)
                    {
                        parts[index] = 0;
                    }
                    index++;
                }
                this.majorVersion = parts[0];
                this.minorVersion = parts[1];
                this.buildNumber = parts[2];
                this.patchNumber = parts[3];
            }
            else if (key.equalsIgnoreCase(COPYRIGHT_TEXT))
            {
                copyrightText = value;
            }
            else if (key.equalsIgnoreCase(INSTALL_DATE))
            {
                installDate = value;
            }
            else if (key.equalsIgnoreCase(RELEASE_DATE))
            {
                releaseDate = value;
            }
            else if (key.equalsIgnoreCase(INSTALL_PATH))
            {
                installPath = value;
            }
            else if (key.equalsIgnoreCase(CONFIG_FILE))
            {
                lastConfigFile = value;
            }
            else
            {
                // Unknown keys keep their mapped or original spelling and are written back on
                // save.
                properties.put(key, value);
            }
        }
    }

    /**
     * Writes the release information to an output stream, headed by the {@link #HEADER_FORMAT} string.
     * The stream is closed afterwards.
     *
     * @param out The stream used to write the output.
     * @throws IOException If the install path is <code>null</code> or there is an error during data transfer
     *                     to the output stream.
     * @throws IllegalArgumentException
     * @throws NullPointerException     If the output stream used to write the output is <code>null</code>.
     */
    public void save(OutputStream out) throws IOException, NullPointerException, IllegalArgumentException
    {
        File installDir;
        try
        {
            // new File(null) throws NullPointerException; it is converted so a missing install
            // path surfaces as IOException.
            installDir = new File(installPath);
        }
        catch (NullPointerException npe)
        {
            throw new IOException("Target installation directory is null");
        }
        // An empty or null install date is replaced with the current time in Date.toString() form.
        if (installDate == null || installDate.length() == 0)
            installDate = new Date().toString();
        // A null product name is formatted as the text "null" in the header.
        String header =
                String.format(HEADER_FORMAT, fullProductName);

        // Extra properties go in first so the fixed keys below override any same-named entries.
        Properties p = new Properties();
        p.putAll(properties);
        p.setProperty(FULL_PRODUCT_NAME, (fullProductName != null) ? fullProductName : "");
        p.setProperty(INSTALL_DATE, installDate);
        p.setProperty(INSTALL_PATH, installDir.getAbsolutePath());
        p.setProperty(COPYRIGHT_TEXT, copyrightText);
        p.setProperty(RELEASE_DATE, (releaseDate != null) ? releaseDate : "");
        // The config file key is omitted when null, unlike the name and release date which fall
        // back to "".
        if (lastConfigFile != null)
            p.setProperty(CONFIG_FILE, lastConfigFile);
        p.setProperty(VERSION,
                String.format(VERSION_FORMAT, majorVersion, minorVersion, buildNumber, patchNumber));
        try
        {
            // Properties.store writes the header as a comment line followed by a timestamp
            // comment.
            p.store(out, header);
            // A successfully saved instance is also reported as loaded.
            this.bLoaded = true;
        }
        catch (IOException e)
        {
            throw (IOException)new IOException("Unable to write release information due to exception").initCause(e);
        }
        finally
        {
            // always close the output stream in this method from all execution points (exiting or exceptional)
            if (out != null)
            {
                try
                {
                    // The stream is closed even on success, so callers cannot write more after
                    // save. A failure while closing is swallowed.
                    out.close();
                }
                catch (IOException io)
                {
                    // ignore this error.
                }
            }
        }
    }

    /**
     * Writes the contents of this objects properties to the file indicated by {@code target} parameter.
     * An existing file is deleted first and a missing parent directory is created.
     *
     * @param target The release file to write.
     * @throws NullPointerException     If the {@code target} parameter is <code>null</code>.
     * @throws IOException              If there is a problem writing the file, deleting the existing file or
     *                                  creating its parent directory.
     * @throws IllegalArgumentException
     * @see #save(OutputStream)
     */
    public void save(File target) throws IOException, NullPointerException, IllegalArgumentException
    {
        // Ensure that the target file's directory exists (if possible)
        File targetDir = target.getParentFile();
        // An existing file is removed first; if deletion fails, nothing is written.
        if (target.exists())
        {
            if (!target.delete())
            {
                throw new IOException("Unable to delete existing release file: " + target.getAbsolutePath());
            }
        }
        // Target file doesn't exists which implies that we must make sure we can at least write the file
        else if (targetDir != null && !targetDir.exists())
        {
            // the parent directory is missing, so we must be able to create it
            if (!targetDir.mkdirs())
            {
                // cannot create missing parent directory
                throw new IOException("Unable to create directory (" + targetDir.getAbsolutePath() +
                        ") for target file: " + target.getName());
            }
        }

        try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(target)))
        {
            // save(OutputStream) closes the stream itself; the try-with-resources close runs
            // afterwards.
            save(out);
        }
    }

    /**
     * This method creates the mappings from key names previously used in release files to the current key names.
     *
     * @return Mapping containing the key names previously used in the class into the key name
     * currently in the InstallationFile instances.
     */
    protected static Map<String, String> createMappings()
    {
        Map<String, String> data = new HashMap<String, String>();
        // CONFIG_FILE and VERSION are compile-time constants, so they hold their values here even
        // though mappings is initialised above their declarations. load compares these keys
        // case-insensitively.
        data.put("ConfigFile", CONFIG_FILE);
        data.put("Version", VERSION);
        return data;
    }

    /**
     * @param keyFormat format string for the key names associated with the elements in the {@code entries}.
     * This should be of the form "File%d" where the argument represents the integer value bound to the
     * entry.
     * @param entries The set of entries to write.
     * @return The map representation of the file entries.
     */
    protected static Map<String, String> formatList(String keyFormat, SortedSet<ILSInstallationInfo.FileEntry> entries)
    {
        // Indexes start at 0 and follow the set's sort order. For example, "File%d" yields File0,
        // File1 and so on.
        Map<String, String> fileMap = new HashMap<String, String>();
        int index = 0;
        for (ILSInstallationInfo.FileEntry entry : entries)
        {
            fileMap.put(String.format(keyFormat, index), entry.getPath());
            index++;
        }
        return fileMap;
    }

}
