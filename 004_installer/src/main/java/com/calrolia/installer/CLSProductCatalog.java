package com.calrolia.installer;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Some static utility routines that allow an application to access information about a product that is or will be
 * installed.
 */
public class CLSProductCatalog
{

    /**
     * The file (or registry node) where the installer stashed some critical information for later use by the application
     * installed.
     */
    public static final String CALROLIA_AGENT_NAME = "CalroliaAgent";

    /**
     * The file (or registry node) where Calrolia Connect saves some critical information for later use by the
     * application.
     */
    public static final String CALROLIA_CONNECT_NAME = "CalroliaConnect";
    
    /**
     * Cache of the installation information already looked up, keyed by the lower-case product name.
     */
    private static final Map<String, ILSInstallationInfo> products;

    /**
     * The central location for some persistent caches; So Calrolia should maintain a directory or node called
     * .calrolia in the current user's home directory (or home node)
     */
    private static final File productInfoUserDir;

    /**
     * The root location for some common persistent caches: the /etc directory
     */
    private static final File productInfoCommonDir;

    static 
    {
        products = new HashMap<String, ILSInstallationInfo>();
        productInfoUserDir = new File(System.getProperty("user.home"), ".calrolia");
        productInfoCommonDir = new File("/etc");
    }
    
    /**
     * Look up the installation information of a product (registry tree; filesystem), or null if none is found
     */
    public static ILSInstallationInfo getInstallInfo(String productName)
    {
        // productName must not be null. The cache key is lower-case, so "CalroliaAgent" and
        // "calroliaagent" share one entry.
        String lcProductName = productName.toLowerCase();
        ILSInstallationInfo info = products.get(lcProductName);
        if (info != null)
        {
            return info;
        }
        
        if (CLSOperatingSystem.getOS().isWindows())
        {
            // On Windows an entry is created and cached even when the registry node is absent, so
            // callers must check isValid() and isLoaded(). The node uses the name in its original
            // case.
            info = new CLSRegistryInstallData(productName);
            products.put(lcProductName, info);
            return info;
        }
        else
        {
            // Lookup order is /etc/<name>-release, then /etc/<name>.release, then the same two
            // names in ~/.calrolia. The first file that exists wins.
            File productFile = new File(productInfoCommonDir, lcProductName + "-release");
            if (!productFile.exists())
            {
                productFile = new File(productInfoCommonDir, lcProductName + ".release");
                if (!productFile.exists())
                {
                    productFile = new File(productInfoUserDir, lcProductName + "-release");
                    if (!productFile.exists())
                    {
                        productFile = new File(productInfoUserDir, lcProductName + ".release");
                    }
                }
            }
            if (productFile.exists())
            {
            	try
            	{
	                info = new CLSInstallationFile(productFile);
	                products.put(lcProductName, info);
	                return info;	
            	}
            	catch (IOException ioe)
            	{
            		// An unreadable file is still cached, as an empty CLSInstallationFile, so it
            		// is not opened again on later calls.
            		info = new CLSInstallationFile();
	                products.put(lcProductName, info);
            		return info;
            	}
            }
            else
            {
                // A miss is not cached, so a file created later is found on the next call.
                return null;
            }
        }
    }

    /**
     * Does the product exist? (Registry tree; filesystem)
     */
    public static boolean isProductInstalled(String productName)
    {
        ILSInstallationInfo info = getInstallInfo(productName);
        if (info == null)
        {
            return false;
        }
        // An absent product gives false rather than an exception.
        return info.isValid() && info.isLoaded();
    }
}
