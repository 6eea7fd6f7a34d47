/*
 * Identifies the host operating system and processor architecture from the os.name, os.arch and
 * os.version system properties, and on Linux refines the answer by reading release files under
 * /etc and then /proc/version. Each constant may name a parent, forming a tree whose roots are
 * UNKNOWN, MSDOS, WINDOWS and UNIX, so queries such as isLinux or isWindows walk the parent chain
 * through isInstanceOf rather than comparing one value. getOS and getArch work out their answer on
 * the first call and keep it in static fields, so later calls return the cached constant. The
 * three property strings are read once when the enum is initialized.
 */
package com.calrolia.installer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.Serializable;

/**
 * Detect the current operating system as well as cache the results more than one call is needed
 */
public enum CLSOperatingSystem implements Serializable
{
    /**
     * Constants built with no argument are roots; every other constant names a parent declared
     * above it, and that link is all the hierarchy queries use.
     */
    UNKNOWN,
    MSDOS,
    WINDOWS,
    WINNT(WINDOWS),
    WIN2000(WINDOWS),
    WIN2000ADV(WIN2000),
    WIN2000PRO(WIN2000),
    WIN2000SRV(WIN2000),
    WINXP(WINDOWS),
    WINXPHOME(WINXP),
    WINXPPRO(WINXP),
    WIN2003(WINDOWS),
    WINNETENT(WIN2003),
    WINNETSTD(WIN2003),
    WINNETWEB(WIN2003),
    WINNETBUS(WIN2003),
    WINVISTA(WINDOWS),
    WINVISTAENT(WINVISTA),
    WINVISTASTD(WINVISTA),
    WINVISTAWEB(WINVISTA),
    WINVISTA2008(WINVISTA),
    WIN2008(WINDOWS),
    WIN2012(WINDOWS),
    WIN2012R2(WIN2012),
    WIN7(WINDOWS),
    WIN8(WINDOWS),
    WIN8_1(WIN8),

    UNIX,
    LINUX(UNIX),
    FEDORA(LINUX),
    /**
     * REDHAT sits under FEDORA, so the chain for CENTOS is CENTOS, REDHAT, FEDORA, LINUX, UNIX,
     * and CENTOS.isInstanceOf(FEDORA), isLinux() and isUnix() are all true.
     */
    REDHAT(FEDORA),
    CENTOS(REDHAT),
    DEBIAN(LINUX),
    UBUNTU(DEBIAN),
    SUSE(LINUX),
    OPENSUSE(SUSE),
    SUSEENT(SUSE),
    MANDRIVA(LINUX),
    MANDRAKE(LINUX),
    SOLARIS(UNIX),
    FREEBSD(UNIX),
    /**
     * MACOS descends from FREEBSD, so isFreeBSD() and isUnix() also return true for MACOS, MACOSX,
     * MACOSLEGACY, IPHONE and IPAD.
     */
    MACOS(FREEBSD),
    MACOSX(MACOS),
    MACOSLEGACY(MACOS),
    IPHONE(MACOS),
    IPAD(MACOS),
    NETWARE(UNIX),
    NETWARE6(NETWARE),
    HPUX(UNIX),
    AIX(UNIX),
    ANDROID(UNIX),

    /**
     * OS2 hangs under UNKNOWN, so its base OS is UNKNOWN and none of the isX queries return true
     * for it.
     */
    OS2(UNKNOWN);

    /**
     * Each value is compared exactly against os.version. Windows 7 and 2008 share "6.1", 2012 and
     * 8 share "6.2", and 2012 R2 and 8.1 share "6.3", so getOS tells each pair apart by whether
     * the name contains "server" and by the order of its tests.
     */
    private static final String WINDOWS_2000_VERSION = "5.0";
    private static final String WINDOWS_XP_VERSION = "5.1";
    private static final String WINDOWS_2003_VERSION = "5.2";
    private static final String WINDOWS_VISTA_VERSION = "6.0";
    private static final String WINDOWS_7_VERSION = "6.1";
    private static final String WINDOWS_2008_VERSION = "6.1";
    private static final String WINDOWS_2012_VERSION = "6.2";
    private static final String WINDOWS_2012R2_VERSION = "6.3";
    private static final String WINDOWS_8_VERSION = "6.2";
    private static final String WINDOWS_8_1_VERSION = "6.3";

    /**
     * Fixed once in the static initializer, so a property changed later at runtime is never seen
     * here or by the cached results.
     */
    private static final String osName;
    private static final String osArch;
    private static final String kernelVersion;
    private static String osVersion = null;
    /**
     * Stays null until the first getOS call, then holds the detected constant for all later calls.
     */
    private static CLSOperatingSystem OS = null;
    /**
     * Filled lazily by getArch. isX86 and is64Bit read it directly after making sure it has been
     * filled.
     */
    private static CLSOSArchitecture ourArch = null;

    static
    {
        osName = System.getProperty("os.name");
        osArch = System.getProperty("os.arch");
        kernelVersion = System.getProperty("os.version");
    }

    /**
     * The parent link is the only state a constant carries. Every lookup in isInstanceOf and
     * getBaseOS follows it upward.
     */
    CLSOperatingSystem(CLSOperatingSystem parent)
    {
        this.parent = parent;
    }

    CLSOperatingSystem()
    {
        this.parent = null;
    }

    public boolean isSolaris()
    {
        return isInstanceOf(SOLARIS);
    }

    public boolean isNetware()
    {
        return isInstanceOf(NETWARE);
    }

    public boolean isUnix()
    {
        return isInstanceOf(UNIX);
    }

    public boolean isLinux()
    {
        return isInstanceOf(LINUX);
    }

    public boolean isMacOS()
    {
        return isInstanceOf(MACOS);
    }

    public boolean isWindows()
    {
        return isInstanceOf(WINDOWS);
    }

    public boolean isFreeBSD()
    {
        return isInstanceOf(FREEBSD);
    }

    /**
     * Same result as getBaseOS: the root of this constant's chain.
     */
    public CLSOperatingSystem getPlatform()
    {
        return getBaseOS();
    }

    /**
     * Follows parent links until a constant with no parent is reached. For example, UBUNTU goes to
     * DEBIAN, then LINUX, then UNIX, and UNIX is returned. A root returns itself.
     */
    public CLSOperatingSystem getBaseOS()
    {
        CLSOperatingSystem os = this;
        while (os.parent != null)
        {
            os = os.parent;
        }
        return os;
    }

    /**
     * True when other is this constant or any ancestor; null gives false. For example, WINXPPRO
     * walks WINXPPRO, WINXP, WINDOWS and matches WINDOWS. WINXP.isInstanceOf(WINXPPRO) is false
     * because the walk only goes up.
     */
    public boolean isInstanceOf(final CLSOperatingSystem other)
    {
        if (other == null)
        {
            return false;
        }
        CLSOperatingSystem os = this;
        while (os != null)
        {
            if (os == other)
            {
                return true;
            }
            os = os.parent;
        }
        return false;
    }

    /**
     * On the first call the lowercased name is tested against substrings in a fixed order, and the
     * first match wins. Linux names are handed to determineLinuxDistribution.
     */
    public static CLSOperatingSystem getOS()
    {
        if (OS == null)
        {
            final String name = osName.toLowerCase();

            if (name.contains("linux"))
            {
                OS = determineLinuxDistribution();
            }
            else if (name.contains("mac os x"))
            {
                // Reached only for names containing "mac os x". This test must stay ahead of the
                // plain "mac os" test, which would also match them.
                OS = CLSOperatingSystem.MACOSX;
            }
            else if (name.contains("mac os"))
            {
                OS = CLSOperatingSystem.MACOS;
            }
            else if (name.contains("sunos") || name.contains("solaris"))
            {
                OS = CLSOperatingSystem.SOLARIS;
            }
            else if (name.contains("freebsd"))
            {
                OS = CLSOperatingSystem.FREEBSD;
            }
            else if (name.contains("windows nt"))
            {
                // Checked before the general "windows" branch, so an NT name never goes through
                // the kernel-version tests below.
                OS = CLSOperatingSystem.WINNT;
            }
            else if (name.contains("windows"))
            {
                // Each branch accepts either an exact os.version match or a name substring.
                // Because several versions are shared, the order of these branches decides the
                // result.
                if (kernelVersion.equals(WINDOWS_2000_VERSION) || name.contains("windows 2000"))
                {
                    OS = CLSOperatingSystem.WIN2000;
                }
                else if (kernelVersion.equals(WINDOWS_XP_VERSION) || name.contains("windows xp"))
                {
                    OS = CLSOperatingSystem.WINXP;
                }
                else if (kernelVersion.equals(WINDOWS_2003_VERSION) || name.contains("windows 2003"))
                {
                    OS = CLSOperatingSystem.WIN2003;
                }
                else if ((kernelVersion.equals(WINDOWS_7_VERSION) && !name.contains("server")) || name.contains("windows 7"))
                {
                    // With kernel 6.1, a name without "server" stops here as WIN7. A 6.1 name such
                    // as "windows server 2008 r2" fails here and at the Vista test, then matches
                    // the 2008 version and becomes WIN2008.
                    OS = CLSOperatingSystem.WIN7;
                }
                else if (kernelVersion.equals(WINDOWS_VISTA_VERSION) || name.contains("windows vista"))
                {
                    OS = CLSOperatingSystem.WINVISTA;
                }
                else if (kernelVersion.equals(WINDOWS_2008_VERSION) || name.contains("windows 2008"))
                {
                    OS = CLSOperatingSystem.WIN2008;
                }
                else if ((kernelVersion.equals(WINDOWS_2012_VERSION) && name.contains("server")) || name.contains("windows 2012"))
                {
                    // With kernel 6.2, a name containing "server" gives WIN2012. Without it, this
                    // test fails and the next one gives WIN8.
                    OS = CLSOperatingSystem.WIN2012;
                }
                else if (kernelVersion.equals(WINDOWS_8_VERSION) || name.equals("windows 8"))
                {
                    OS = CLSOperatingSystem.WIN8;
                }
                else if ((kernelVersion.equals(WINDOWS_2012R2_VERSION) && name.contains("server")) || name.contains("windows 2012 r2"))
                {
                    // Worked case: kernel 6.3 with the name "windows server 2012 r2" fails the
                    // 2012 test (not 6.2, and the name lacks the exact text "windows 2012") and
                    // the WIN8 test, then lands here. The same kernel without "server" falls
                    // through to WIN8_1.
                    OS = CLSOperatingSystem.WIN2012R2;
                }
                else if (kernelVersion.equals(WINDOWS_8_1_VERSION) || name.contains("windows 8.1"))
                {
                    OS = CLSOperatingSystem.WIN8_1;
                }
                else
                {
                    // Any other Windows name whose kernel matches none of the versions above, such
                    // as kernel "10.0", ends up as plain WINDOWS.
                    OS = CLSOperatingSystem.WINDOWS;
                }
            }
            else if (name.contains("netware"))
            {
                OS = CLSOperatingSystem.NETWARE;
            }
            else if (name.contains("unix"))
            {
                OS = UNIX;
            }
            else
            {
                // A name matching none of the substrings is recorded as UNKNOWN and cached like
                // any other answer.
                OS = UNKNOWN;
            }
        }
        // Every later call skips the tests and returns this cached constant.
        return OS;
    }

    public static enum CLSOSArchitecture
    {
        X86,
        X86_64,
        ITANIUM,
        PPC,
        SPARC,
        UNKNOWN,
    }

    /**
     * Matches os.version's sibling os.arch by case-insensitive prefix. "x86_64" is tested before
     * "x86" because it also starts with "x86". So "amd64" gives X86_64, "i386" and "i686" give
     * X86, and "ia64" gives ITANIUM.
     */
    public static CLSOSArchitecture getArch()
    {
        if (ourArch == null)
        {
            if (startsWithIgnoreCase(osArch, "x86_64", "amd64"))
            {
                ourArch = CLSOSArchitecture.X86_64;
            }
            else if (startsWithIgnoreCase(osArch, "x86", "i386" ))
            {
                ourArch = CLSOSArchitecture.X86;
            }
            else if (startsWithIgnoreCase(osArch, "i686"))
            {
                ourArch = CLSOSArchitecture.X86;
            }
            else if (startsWithIgnoreCase(osArch, "ppc"))
            {
                ourArch = CLSOSArchitecture.PPC;
            }
            else if (startsWithIgnoreCase(osArch, "sparc"))
            {
                ourArch = CLSOSArchitecture.SPARC;
            }
            else if (startsWithIgnoreCase(osArch, "ia"))
            {
                // Any value beginning with "ia" counts as ITANIUM; anything left over becomes
                // UNKNOWN.
                ourArch = CLSOSArchitecture.ITANIUM;
            }
            else
            {
                ourArch = CLSOSArchitecture.UNKNOWN;
            }
        }
        return ourArch;
    }

    /**
     * Calls getArch only to fill the cache, then tests the field. Both 32-bit and 64-bit x86
     * count.
     */
    public static boolean isX86()
    {
        if (ourArch == null)
        {
            getArch();
        }
        return (ourArch == CLSOSArchitecture.X86 || ourArch == CLSOSArchitecture.X86_64);
    }

    /**
     * Only ITANIUM and X86_64 count as 64-bit; every other architecture constant gives false.
     */
    public static boolean is64Bit()
    {
        if (ourArch == null)
        {
            getArch();
        }
        return (ourArch == CLSOSArchitecture.ITANIUM || ourArch == CLSOSArchitecture.X86_64);
    }

    /**
     * The raw os.name string, not lowercased as getOS uses it.
     */
    public static String getName()
    {
        return osName;
    }

    public static String getKernelVersion()
    {
        return kernelVersion;
    }

    private static CLSOperatingSystem determineLinuxDistribution()
    {
        FilenameFilter filter = new FilenameFilter()
        {
            @Override
            public boolean accept(final File dir, final String name)
            {
                return name.endsWith("-release");
            }
        };
        // listFiles returns null when /etc cannot be listed, which skips straight to the
        // /proc/version check. Its order is unspecified, so with several release files the first
        // match in listing order decides.
        File[] etcList = (new File("/etc")).listFiles(filter);
        if (etcList != null)
        {
            for (File etcEntry : etcList)
            {
                if (etcEntry.isFile())
                {
                    // toString gives the whole path, such as "/etc/redhat-release", so the
                    // substring tests run on the full lowercased path rather than just the file
                    // name.
                    String name = etcEntry.toString().toLowerCase();
                    if (name.contains("redhat") || name.contains("red-hat"))
                    {
                        return CLSOperatingSystem.REDHAT;
                    }
                    else if (name.contains("mandrake"))
                    {
                        return CLSOperatingSystem.MANDRAKE;
                    }
                    else if (name.contains("mandriva"))
                    {
                        return CLSOperatingSystem.MANDRIVA;
                    }
                    else if (name.contains("suse"))
                    {
                        return CLSOperatingSystem.SUSE;
                    }
                    else
                    {
                        try
                        {
                            // Contents are only read when the path named nothing recognizable, for
                            // example "/etc/os-release". A read failure is swallowed and the loop
                            // moves on to the next file.
                            String contents = getFileContentsAsString(etcEntry).toLowerCase();
                            // An empty file decides nothing, so the loop continues with the next
                            // entry.
                            if (contents.length() > 0)
                            {
                            	// "centos" is tested before the Red Hat terms so that a file
                            	// mentioning both gives CENTOS, the more specific constant under
                            	// REDHAT.
                            	if (contents.contains("centos"))
                            	{
                            		return CLSOperatingSystem.CENTOS;
                            	}
	                            else if (contents.contains("red hat") || contents.contains("redhat") || contents.contains("red-hat") || contents.contains("fedora"))
	                            {
	                                return CLSOperatingSystem.REDHAT;
	                            }
	                            else if (contents.contains("ubuntu"))
	                            {
	                                return CLSOperatingSystem.UBUNTU;
	                            }
	                            else if (contents.contains("debian"))
	                            {
	                                return CLSOperatingSystem.DEBIAN;
	                            }
	                            else if (contents.contains("suse"))
	                            {
	                                return CLSOperatingSystem.SUSE;
	                            }
	                            else if (contents.contains("mandrake"))
	                            {
	                                return CLSOperatingSystem.MANDRAKE;
	                            }
	                            else if (contents.contains("mandriva"))
	                            {
	                                return CLSOperatingSystem.MANDRIVA;
	                            }
                            }
                        }
                        catch (IOException ex)
                        {
                            // eat the exception
                        }
                    }
                }
            }
        }
        // The kernel banner is checked with the same ordered substring tests as the release files.
        File versionFile = new File("/proc/version");
        if (versionFile.isFile() && versionFile.exists())
        {
            try
            {
                String contents = getFileContentsAsString(versionFile).toLowerCase();
                if (contents.length() > 0)
                {
                	if (contents.contains("centos"))
                	{
            			return CLSOperatingSystem.CENTOS;	
                	}
                    else if (contents.contains("red hat") || contents.contains("redhat") || contents.contains("red-hat") || contents.contains("fedora"))
                    {
                        return CLSOperatingSystem.REDHAT;
                    }
                    else if (contents.contains("ubuntu"))
                    {
                        return CLSOperatingSystem.UBUNTU;
                    }
                    else if (contents.contains("debian"))
                    {
                        return CLSOperatingSystem.DEBIAN;
                    }
                    else if (contents.contains("suse"))
                    {
                        return CLSOperatingSystem.SUSE;
                    }
                    else if (contents.contains("mandrake"))
                    {
                        return CLSOperatingSystem.MANDRAKE;
                    }
                    else if (contents.contains("mandriva"))
                    {
                        return CLSOperatingSystem.MANDRIVA;
                    }
                }
            }
            catch (IOException ex)
            {
                // eat the exception
            }
        }

        // Reached when no release file or banner matched, or when none could be read.
        return CLSOperatingSystem.LINUX;
    }

    /**
     * @param str
     * @param query
     * @param bCaseInsensitive
     * @return Returns true if the string "str" contains the string "query"
     */
    public static boolean stringContains(final String str, final String query, final boolean bCaseInsensitive)
    {
        // Case-insensitive mode lowercases both strings before the substring test.
        if (bCaseInsensitive)
        {
            return (str.toLowerCase().contains(query.toLowerCase()));
        }
        else
        {
            return (str.contains(query));
        }
    }

    /**
     * Return all the data from a file into a String Object. New lines are converted from DOS (0x0d 0x0a) to UNIX (0x0a)
     * 
     * @param file
     *        The file to open
     * @return The contents of the file as a single string (Java conforms to the POSIX standard for new lines)
     * @throws IOException
     *         Thrown if the file cannot be opened or read
     */
    private static String getFileContentsAsString(final File file) throws IOException
    {
        // A null file gives an empty string, which callers treat as "nothing matched".
        if (file == null)
        {
            return "";
        }
        // try-with-resources closes the reader even when reading fails. The IOException still
        // reaches the caller.
        try (BufferedReader reader = new BufferedReader(new FileReader(file)))
        {
            StringBuilder buf = new StringBuilder();
            String line = null;
            // readLine strips "\n", "\r" and "\r\n". Lines are rejoined with a single '\n' and no
            // trailing newline, so "a\r\nb\r\n" becomes "a\nb".
            while ((line = reader.readLine()) != null)
            {
                if (buf.length() > 0)
                {
                    buf.append('\n');
                }
                buf.append(line);
            }
            return buf.toString();
        }
    }
    
    /**
     * Lowercases both sides and returns true on the first prefix that matches. With no candidate
     * prefixes it returns false.
     */
    private static boolean startsWithIgnoreCase(String str, String... candidatePrefixes)
    {
    	str = str.toLowerCase();
    	for (String candidatePrefix : candidatePrefixes)
		{
    		if (str.startsWith(candidatePrefix.toLowerCase()))
    		{
    			return true;
    		}
		}
    	return false;
    }

    /**
     * Null only for root constants; isInstanceOf and getBaseOS stop when they reach it.
     */
    private final CLSOperatingSystem parent;

}
