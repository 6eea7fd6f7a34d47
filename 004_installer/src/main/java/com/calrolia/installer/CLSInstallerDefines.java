package com.calrolia.installer;

import java.io.File;
import java.net.URISyntaxException;

/**
 * This class contains defined values used in various places internally by the installation process related
 * to application jars or "environment variables" internally set by jar applications.
 *
 */
public class CLSInstallerDefines {

    /** Environment variable names. */
    public static final String ENV_UPGRADE_KIT      = "UPGRADE_KIT";
    public static final String ENV_UPGRADE_XML      = "UPGRADE_XML";
    public static final String ENV_INSTALL_PATH     = "INSTALL_PATH";
    public static final String ENV_APPLICATION_JAR  = "APPLICATION_JAR";
    public static final String ENV_LOG_FILE         = "LOG_FILE";

    /** Installer config variables. */
    public static final String VAR_PREFIX           = "${";
    /**
     * A config variable is written as ${NAME}.
     */
    public static final String VAR_SUFFIX           = "}";

    /** Installer environment variables. */
    public static final String ENV_PREFIX           = "ENV[";
    /**
     * An environment variable is written as ENV[NAME].
     */
    public static final String ENV_SUFFIX           = "]";

    /** The directory containing this installer jar. */
    public static final File installDir = getInstallDirectory();

    /** Default security library path on system being installed to. */
    public static final String SECURITY_LIB_PATH = getLibSecurityPath();

    public static final String AGENT_CONFIG_FILENAME = "leostreamagent.conf";
    public static final String CONNECT_CONFIG_FILENAME = "lc.conf";

    public static final boolean IS_64_BIT = CLSOperatingSystem.is64Bit();

    /**
     * These flags are fixed at class load from the detected operating system.
     */
    public static final boolean IS_UNIX = CLSOperatingSystem.getOS().isUnix();
    public static final boolean IS_LINUX = CLSOperatingSystem.getOS().isLinux();
    public static final boolean IS_DEBIAN_LINUX = CLSOperatingSystem.getOS().isInstanceOf(CLSOperatingSystem.DEBIAN);
    public static final boolean IS_SUSE_LINUX = CLSOperatingSystem.getOS().isInstanceOf(CLSOperatingSystem.SUSE);
    public static final boolean IS_REDHAT_LINUX = CLSOperatingSystem.getOS().isInstanceOf(CLSOperatingSystem.FEDORA);
    public static final boolean IS_MACOSX = (CLSOperatingSystem.getOS() == CLSOperatingSystem.MACOSX);
    public static final boolean IS_MANDRIVA_LINUX = (CLSOperatingSystem.getOS() == CLSOperatingSystem.MANDRIVA);
    public static final boolean IS_SYSTEMD = CLSInstallUtils.isSystemd();

    /**
     * Evaluated once at class load, so an install done later in the same run is not reflected.
     */
    public static final boolean IS_CALROLIA_AGENT_INSTALLED = CLSProductCatalog.isProductInstalled(CLSProductCatalog.CALROLIA_AGENT_NAME);
    public static final boolean IS_CALROLIA_CONNECT_INSTALLED =
                CLSProductCatalog.isProductInstalled(CLSProductCatalog.CALROLIA_CONNECT_NAME);

    /**
     * This gets the default installation directory in which to install the application based on this jar.
     * This directory is determined by the location of this executable jar file.  If an URI syntax exception
     * occurs in the process of determining the parent directory, then the directory is set to the
     * user's current working directory.
     * @return The installation directory.
     */
    private static File getInstallDirectory()
    {
        File jarDir;
        try
        {
            // The location of the jar or class directory holding this class; the install directory
            // is its parent.
            File jarFile = new File(
                    CLSInstallerDefines.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            jarDir = jarFile.getParentFile();
        }
        catch (URISyntaxException e)
        {
            // fall back to the current working directory
            jarDir = new File(".").getAbsoluteFile();
        }
        return jarDir;
    }

    private static String getLibSecurityPath()
    {
        String libPath;
        // Attempt to discover the proper security library directory
        if (CLSOperatingSystem.is64Bit())
        {
            // Attempt to discovery the proper path
            libPath = "/lib/x86_64-linux-gnu/security";
            if (!new File(libPath).isDirectory())
            {
                libPath = "/lib64/security";
                if (!new File(libPath).isDirectory())
                {
                    libPath = "/lib/security";
                    if (!new File(libPath).isDirectory())
                    {
                        libPath = "/usr/lib64/security";
                        if (!new File(libPath).isDirectory())
                        {
                            libPath = "/usr/lib/security";
                            if (!new File(libPath).isDirectory())
                            {
                                libPath = "/lib/security";
                            }
                        }
                    }
                }
            }
        }
        else
        {
            libPath = "/lib/i386-linux-gnu/security";
            if (!new File(libPath).isDirectory())
            {
                libPath = "/lib/security";
                if (!new File(libPath).isDirectory())
                {
                    libPath = "/usr/lib/security";
                    if (!new File(libPath).isDirectory())
                    {
                        libPath = "/lib/security";
                    }
                }
            }
        }
        return libPath;
    }
}
