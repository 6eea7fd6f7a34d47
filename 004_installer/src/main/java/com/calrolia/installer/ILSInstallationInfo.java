package com.calrolia.installer;

import java.io.File;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * This interface defines methods for managing information about the Calrolia
 * Connect installations.
 */
public interface ILSInstallationInfo {

    /**
     * Determine whether this data has been loaded. This is typically
     * providing direct access methods for retrieving installation data
     * from a file.
     * @return true if the data has been loaded, false otherwise.
     */
    public boolean isLoaded();

    /**
     * Determine whether this data is valid. This may depend on whether
     * data has been loaded.
     * @return true if the data is valid, false otherwise.
     */
    public boolean isValid();

    /**
     * @return the product name.
     */
    public String getProductName();

    /**
     * Set the product name.
     * @param name The name for the product.
     */
    public void setProductName(String name);

    /**
     * @return the full product name.
     */
    public String getFullProductName();

    /**
     * Set the full product name.
     * @param name The full name for the product.
     */
    public void setFullProductName(String name);

    /**
     * @return the release date for this installation.
     */
    public String getReleaseDate();

    /**
     * Set the release date for this installation.
     * @param date The date.
     */
    public void setReleaseDate(String date);

    /**
     * @return the version this installation.
     */
    public String getVersion();

    /**
     * Set the version for this installation.
     * @param major The major point value.
     * @param minor The minor point value.
     * @param rev The revision value.
     * @param build The build value.
     */
    public void setVersion(int major, int minor, int rev, int build);

    /**
     * Set the version for this installation.
     * @param ver A string representing the installation version.
     * @return true if the version has been set.
     */
    public boolean setVersion(String ver);

    /**
     * @return the path to this installation.
     */
    public String getInstallPath();

    /**
     * Set the installation path.
     * @param path The installation path.
     */
    public void setInstallPath(String path);

    /**
     * @return the date this installation was installed.
     */
    public String getInstallDate();

    /**
     * Set the installation date.
     * @param date The installation date.
     */
    public void setInstallDate(String date);

    /**
     * Set the installation date.
     * @param date The installation date.
     */
    public void setInstallDate(Date date);

    /**
     * @return the last configuration file this installation was configured
     * against.
     */
    public String getLastConfigFile();

    /**
     * Set the configuration file used for this installation.
     * @param file The configuration file used for this installation.
     */
    public void setLastConfigFile(String file);

    /**
     * Set a property on this installation. If this is not needed, leave the
     * implementation as returning null.
     * @param name The name of the property.
     * @param value The value of the property.
     * @return the old value of the property.
     */
    public String setProperty(String name, String value);

    /**
     * Remove a property from this installation. If this is not needed, leave
     * the implementation as returning null.
     * @param name The name of the property to remove.
     * @return The value of the removed property.
     */
    public String removeProperty(String name);

    /**
     * Returns a set of the additional properties defined for this object
     * implementation. If there are no additional properties, an empty set
     * should be returned. This is not allowed to be modified and any change
     * to the map set will not alter the representation.
     * @return the set of additional properties.
     */
    public Set<Map.Entry<String, String>> properties();

    /**
     * This class defines a set of file entries.
     */
    public static class FileEntrySet extends TreeSet<FileEntry> {
	/**
	 * Creates a set containing the given entries.
	 * @param src Defines the set of entires to use.
	 */
	public FileEntrySet(Collection<? extends FileEntry> src) {
	    /* Need to provide a comparators that compares the index. */
	    super(new Comparator<FileEntry>() {
		@Override
		public int compare(FileEntry a, FileEntry b) {
		    // Null entries are rejected, so a set never holds null.
		    if ((a == null) || (b == null)) {
			throw new NullPointerException("Cannot compare null objects");
		    }
		    // Orders by index only, so two entries with equal indexes but different paths count as
		    // duplicates.
		    return a.index - b.index;
		}
	    });

	    // An entry whose index is already present is dropped; the first one added stays.
	    addAll(src);
	}

	/**
	 * Defines a default constructor.
	 */
	public FileEntrySet() {
	    /* Need to provide a comparators that compares the index. */
	    super(new Comparator<FileEntry>() {
		@Override
		public int compare(FileEntry a, FileEntry b) {
		    if ((a == null) || (b == null)) {
			throw new NullPointerException("Cannot compare null objects");
		    }
		    // Same ordering as the copying constructor.
		    return a.index - b.index;
		}
	    });			
	}
    }

    /**
     * This class defines a file entry that points to the location of a file.
     */
    public static class FileEntry implements Comparable<FileEntry> {
	/**
	 * Define index so we can compare the order of this list of objects
	 * and the order in the original card file.
	 */
	public int index;

	/**
	 * The path to the file relative to the installation directory.
	 */
	public final String path;

	/**
	 * Creates a new instance.
	 * @param index The index into a the set of files.
	 * @param path The path to the file.
	 */
	public FileEntry(int index, String path) {
	    // index is public and mutable; changing it while the entry is in a set breaks the set's
	    // order and hashing.
	    this.index = index;
	    this.path = path;
	}

	/**
	 * @return the path to the file.
	 */
	public String getPath() {
	    return path;
	}

	/**
	 * @return an abstract representation of this file.
	 */
	public File getFile() {
	    return new File(path);
	}

	/**
	 * @return the index of this file. If the file corresponds to a line
	 * in a file, this is equal to the line number.
	 */
	public int getIndex() {
	    return index;
	}

	@Override
	public int hashCode() {
	    // Hashes by index alone, which agrees with equals because equal entries share an index.
	    return index;
	}

	@Override
	public boolean equals(Object obj) {
	    if ((obj != null) && (obj instanceof FileEntry)) {
		FileEntry fe = (FileEntry) obj;
		// Compares paths through File.equals, whose case sensitivity depends on the platform.
		// compareTo returning 0 therefore does not imply equals.
		return (fe.index == index) && getFile().equals(fe.getFile());
	    }
	    return false;
	}

	@Override
	public int compareTo(FileEntry fe) {
	    // A null argument makes this entry compare as smaller.
	    return (fe == null ? -1 : index - fe.index);
	}
    }
}
