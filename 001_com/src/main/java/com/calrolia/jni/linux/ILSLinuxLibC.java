/*
 * Declares JNA bindings for Linux libc calls covering sockets, file descriptors, processes, users,
 * directory streams and file modes, plus option numbers for setsockopt and getsockopt. The nested
 * Structure classes mirror C structs. Each lists its fields in C order through getFieldOrder, so
 * JNA places them at the native offsets. CLSLinuxLibManager loads this interface against libc.so.6
 * and reads getpwnam results through passwd.
 */
package com.calrolia.jni.linux;

import com.calrolia.jni.unix.ILSUnixConstants;
import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.ptr.IntByReference;

import java.util.Arrays;
import java.util.List;

/**
 * The {@link Library} interface containing additional methods shared just among Linux <code>libc</code> libraries.
 * 
 */
public interface ILSLinuxLibC extends Library, ILSUnixConstants {

    // Define the options for the setsockopt and getsockopt functions
    public static final int IP_OPTIONS = 4;
    public static final int IP_HDRINCL = 3;
    public static final int IP_TOS = 1;
    public static final int IP_TTL = 2;
    public static final int IP_MULTICAST_IF = 32;
    public static final int IP_MULTICAST_TTL = 33;
    public static final int IP_MULTICAST_LOOP = 34;
    public static final int IP_ADD_MEMBERSHIP = 35;
    public static final int IP_DROP_MEMBERSHIP = 36;
    public static final int IP_DONTFRAGMENT = 10; // IP_MTU_DISCOVER, set to IP_PMTUDISC_DO (2)
    public static final int IP_ADD_SOURCE_MEMBERSHIP = 39;
    public static final int IP_DROP_SOURCE_MEMBERSHIP = 40;
    public static final int IP_BLOCK_SOURCE = 38;
    public static final int IP_UNBLOCK_SOURCE = 37;
    public static final int IP_PKTINFO = 8;
    public static final int TCP_NODELAY = 1;
    public static final int TCP_MAXSEG = 2;

    /**
     * These socket calls return -1 on failure, with the reason in errno.
     */
    int socket(int domain, int type, int protocol);
    int bind(int sockfd, Pointer addr, int addrlen);
    /**
     * addrlen is both input and output: it holds the buffer size on entry and the actual address
     * length on return.
     */
    int accept(int sockfd, Pointer addr, IntByReference addrlen);
    int connect(int sockfd, Pointer addr, int addrlen);
    int listen(int sockfd, int backlog);
    int shutdown(int sockfd, int how);

    int recv(int sockfd, Pointer buf, int len, int flags);
    int send(int sockfd, Pointer buf, int len, int flags);

    int setsockopt(int sockfd, int level, int optname, Pointer optval, int optlen);
    int getsockopt(int sockfd, int level, int optname, Pointer optval, IntByReference optlen);

    int read(int fd, Pointer buf, int count);
    int write(int fd, Pointer buf, int count);

    /**
     * fork returns 0 in the child, the child's pid in the parent, and -1 on failure.
     */
    int fork();
    void exit(int status);
    String strerror(int errnum);
    /**
     * readlink writes no terminating NUL; the returned count, or -1, tells how many bytes of the
     * buffer are valid.
     */
    short readlink(String path, Memory buffer, short bufsize);
    int execvp(String filename, String argv[]);
    int execve(String path, String argv[], String envp[]);

    /**
     * fildes needs room for two descriptors: index 0 receives the read end and index 1 the write
     * end.
     */
    int pipe(int[] fildes);
    int dup2(int oldfd, int newfd);
    int close(Pointer stream);

    int close(int fd);

    void umask(int mask);

    int setsid();

    Pointer freopen(String path, String mode, Pointer stream);

    int kill(int pid, int sig);

    /**
     * Returns the pid whose state changed, 0 under WNOHANG when none has changed, or -1; wstatus
     * receives the encoded status.
     */
    int waitpid(int pid, IntByReference wstatus, int options);

    int chdir(String path);

    int fputc(int character, Pointer stream);

    Pointer fdopen(Pointer stream, String mode);

    int fileno(Pointer stream);

    int getpid();
    
    int geteuid();

    int setreuid(int ruid, int euid);

    int symlink(String target, String linkPath);

    /**
     * Both lookups return NULL when no entry matches. Otherwise they point at storage that a later
     * lookup may overwrite, which is why the passwd constructor reads it at once.
     */
    Pointer getpwnam(String username);

    Pointer getpwuid(int uid);

    int chmod(String path, int mode);

    /**
     * The Java representation of Linux <code>struct passwd</code> data structure.
     * 
     */
    public static class passwd extends Structure {

	public String pw_name;
	public String pw_passwd;
	public int pw_uid;
	public int pw_gid;
	public String pw_gecos;
	public String pw_dir;
	public String pw_shell;

	/**
	 * A null pointer leaves every field at its Java default; otherwise the structure is mapped
	 * onto the native memory and read into the fields.
	 */
	public passwd(Pointer p) {
	    super();
		if (p != null) {
			super.useMemory(p);
			super.read();
		}
	}
	
	public String getName() {
		return this.pw_name;
	}
	
	public int getUserID() {
		return this.pw_uid;
	}

	@Override
	protected List getFieldOrder() {
	    return Arrays.asList("pw_name", "pw_passwd", "pw_uid", "pw_gid", "pw_gecos", "pw_dir", "pw_shell");
	}

    }

    // Open a directory stream
	Pointer opendir(String name);
	
	// Read next entry from a directory stream
	dirent64 readdir64(Pointer dirp);
	
	// Close a directory stream
	int closedir(Pointer dirp);
	
	/**
     * @see <linux/dirent.h>
     */	
	public static class dirent64 extends Structure {
		public long d_ino;
		public long d_off;
		public short d_reclen;
		public byte d_type;
		public byte[] d_name = new byte[256];
		
		// The name starts at byte offset 19 of the native entry
		public String getName() {
			// The 19 comes from d_ino (8 bytes) plus d_off (8) plus d_reclen (2) plus d_type (1).
			// getString reads up to the first NUL.
			return getPointer().getString(19);
		}

		@Override
		protected List getFieldOrder() {
		    return Arrays.asList("d_ino", "d_off", "d_reclen", "d_type", "d_name");
		}

    }

    /**
     * @see <linux/dirent.h>
     */
    public static class dirent extends Structure {
	/**
	 * NativeLong follows the platform width of C long, 4 or 8 bytes, whereas dirent64 fixes both
	 * counters at 8.
	 */
	public NativeLong d_ino;
	public NativeLong d_off;
	public short d_reclen;
	public byte d_type;
	public byte[] d_name = new byte[256];

	@Override
	protected List getFieldOrder() {
	    return Arrays.asList("d_ino", "d_off", "d_reclen", "d_type", "d_name");
	}

    }

    /**
     * The Java representation of the Linux <code>struct sockaddr</code> structure.
     * 
     */
    public static class sockaddr extends Structure {

	public short sa_family;
	
	/**
	 * With the 2-byte family field this makes 16 bytes, the size of the generic C sockaddr.
	 */
	public byte[] sa_data = new byte[14];

	@Override
	protected List getFieldOrder() {
	    return Arrays.asList("sa_family", "sa_data");
	}

	/**
	 * A by-reference structure for the {@link sockaddr} class
	 * 
	 */
	public static class ByReference extends sockaddr implements Structure.ByReference {
	}

    }

    /**
     * The Java representation of the Linux <code>struct sockaddr_un</code> structure.
     * 
     */
    public static class sockaddr_un extends Structure {

	public short sun_family;
	
	public byte[] sun_path = new byte[108];

	@Override
	protected List getFieldOrder() {
	    return Arrays.asList("sun_family", "sun_path");
	}

    }

    /**
     * The Java representation of the Linux <code>struct iovec</code> structure.
     * 
     */
    public static class iovec extends Structure {

	public Pointer iov_base;  // first element of buffer
	
	public NativeLong/*size_t*/ iov_len;   // buffer size, in bytes
	

	@Override
	protected List getFieldOrder() {
	    return Arrays.asList("iov_base", "iov_len");
	}

    }

    /**
     * nice adds inc to the process niceness; -1 can be a valid result, so only errno tells a
     * failure apart.
     */
    int nice(int inc);
}
