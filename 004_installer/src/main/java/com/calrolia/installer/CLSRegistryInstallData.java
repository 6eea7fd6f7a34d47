/*
 * Stores a product's installation details as string values in a java.util.prefs node named after
 * the product, under the current user's preferences root. The node is looked up at construction
 * but created only by the first write through setString; until then getters return "" and prefs
 * still points at the user root. Each getter and setter wraps getString or setString with a fixed
 * key such as "InstallPath" or "Version". isLoaded counts the product as present once its node
 * exists and holds an InstallPath key, and commit flushes pending changes to the backing store.
 */
package com.calrolia.installer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class CLSRegistryInstallData implements ILSInstallationInfo
{
    /**
     * Uses SimpleDateFormat's default pattern and locale; it serves only the Date overload of
     * setInstallDate.
     */
    private static final SimpleDateFormat dateFormatter = new SimpleDateFormat();

    private final String productName;
    private boolean bExists = false;
    private boolean bLoaded = false;
    /**
     * Stays the user root until the product node is found or created, then points at that node.
     * Every read and write goes through it.
     */
    private Preferences prefs;

    public CLSRegistryInstallData(String productName)
    {
        this.productName = productName;

        this.prefs = Preferences.userRoot();
        try
        {
            // nodeExists only checks, whereas node() would create the node, so a missing product
            // leaves the store unchanged here.
            if (this.prefs.nodeExists(productName))
            {
                this.prefs = this.prefs.node(productName);
                this.bExists = true;
            }
            else
            {
                this.bExists = false;
            }
        }
        catch (BackingStoreException bse)
        {
            this.bExists = false;
        }
    }

    @Override
    public String getFullProductName()
    {
        return this.getString("FullName");
    }

    @Override
    public String getInstallDate()
    {
        return this.getString("InstallDate");
    }

    @Override
    public String getInstallPath()
    {
        return this.getString("InstallPath");
    }

    @Override
    public String getLastConfigFile()
    {
        return this.getString("ConfigurationFile");
    }

    @Override
    public String getProductName()
    {
        return productName;
    }

    @Override
    public String getReleaseDate()
    {
        return this.getString("ReleaseDate");
    }

    @Override
    public void setReleaseDate(String ts)
    {
        this.setString("ReleaseDate", ts);
    }

    @Override
    public String getVersion()
    {
        return this.getString("Version");
    }

    @Override
    public boolean isLoaded()
    {
        try
        {
            // Re-checks existence so that a node created after construction, for example by
            // another instance, is picked up and prefs moves to it.
            if (!this.bExists && this.prefs.nodeExists(this.productName))
            {
                this.bExists = true;
                this.prefs = this.prefs.node(this.productName);
            }
            // Once true, bLoaded stays true. A false result is worked out again on each call.
            if (!bLoaded)
            {
                this.bLoaded = this.bExists && this.hasString("InstallPath");
            }
        }
        catch (BackingStoreException bse)
        {
            this.bLoaded = false;
        }
        return this.bLoaded;
    }

    @Override
    public boolean isValid()
    {
        try
        {
            // True when loaded. Otherwise the result comes from nodeExists on the current prefs
            // node, which is the user root until the product node has been found or created.
            return this.isLoaded() || !this.prefs.nodeExists(this.productName);
        }
        catch (BackingStoreException bse)
        {
            return false;
        }
    }

    @Override
    public Set<Map.Entry<String, String>> properties()
    {
    	// TODO: Implement this method
        return null;
    }

    @Override
    public String removeProperty(String key)
    {
        // Passing true makes a missing key return null instead of "", so nothing is removed and
        // null tells the caller the key was absent.
        String oldValue = this.getString(key, true);
        if (oldValue != null)
        {
            this.removeString(key);
        }
        return oldValue;
    }

    @Override
    public void setFullProductName(String fullProductName)
    {
        this.setString("FullName", fullProductName);
    }

    @Override
    public void setInstallDate(String date)
    {
        this.setString("InstallDate", date);
    }

    @Override
    public void setInstallDate(Date date)
    {
        this.setString("InstallDate", dateFormatter.format(date));
    }

    @Override
    public void setInstallPath(String path)
    {
        this.setString("InstallPath", path);
    }

    @Override
    public void setLastConfigFile(String path)
    {
        this.setString("ConfigurationFile", path);
    }

    @Override
    public void setProductName(String name)
    {
        throw new UnsupportedOperationException("Product names for registry-backed installation data can not be changed");
    }

    @Override
    public String setProperty(String key, String value)
    {
        // When the key is missing the old value comes back as "", because this overload uses "" as
        // its default.
        String oldValue = this.getString(key);
        this.setString(key, value);
        return oldValue;
    }

    @Override
    public void setVersion(int major, int minor, int build, int patch)
    {
        this.setString("Version", String.format("%d.%d.%d.%d", major, minor, build, patch));
    }

    @Override
    public boolean setVersion(String ver)
    {
        this.setString("Version", ver);
        return true;
    }

    /**
     * Get a string value from the parameters
     * 
     * @param subKeyName
     *        The name of the key whose value is to be retrieved
     * @param bAllowNull
     *        'true' if the value does not exist and the key does not yet exist. In this case null is returned instead of
     *        the default value of "" if a key/value pair is missing.
     * @return The value of the parameters for the given key or null
     */
    private String getString(String subKeyName, boolean bAllowNull)
    {
        if (!this.bExists)
        {
            // Without a product node, the default is returned without touching the store.
            return (bAllowNull ? null : "");
        }
        return this.prefs.get(this.toKey(subKeyName), (bAllowNull ? null : ""));
    }

    private String getString(String subKeyName)
    {
        return getString(subKeyName, false);
    }

    private void setString(String subKeyName, String value)
    {
        if (value == null)
        {
            // Null becomes "" because Preferences.put rejects a null value.
            value = "";
        }
        if (!this.bExists)
        {
            // node() creates the product node under the user root, so the first write creates it
            // and later reads see it.
            this.prefs = this.prefs.node(this.productName);
            this.bExists = true;
        }
        this.prefs.put(this.toKey(subKeyName), value);
    }

    private boolean hasString(String subKeyName)
    {
        try
        {
	        String[] keys = this.prefs.keys();
	        for (String key : keys)
	        {
	            // Key names are matched ignoring case here, while prefs.get in getString needs the
	            // exact name.
	            if (key.equalsIgnoreCase(subKeyName))
	            {
	                return true;
	            }
	        }
	        return false;
        }
        catch (BackingStoreException bse)
        {
            return false;
        }
    }

    private void removeString(String subKeyName)
    {
        this.prefs.remove(this.toKey(subKeyName));
    }

    private String toKey(String subKeyName)
    {
        // Identity mapping; every key lookup, write and removal passes through it.
        return subKeyName;
    }

    public String[] getKeys()
    {
        try
        {
            return this.prefs.keys();
        }
        catch (BackingStoreException bse)
        {
            return new String[0];
        }
    }

    /**
     * Writes pending changes to the backing store. Returns false when the store reports a failure.
     */
    public boolean commit()
    {
        try
        {
            this.prefs.flush();
            return true;
        }
        catch (BackingStoreException bse)
        {
            return false;
        }
    }
}
