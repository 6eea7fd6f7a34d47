package com.calrolia.jni.unix;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.ptr.IntByReference;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;

/**
 * Interface defining UNIX C <code>libc</code> library used by JNA as wrapper around native <code>libc</code> UNIX C
 * library. Note that different versions of Linux/UNIX have differently built versions of <code>libc</code>
 * interfaces.
 */
public interface ILSUnixCLibrary
        extends Library, ILSUnixConstants
{

    /**
     * Loads libc when this interface is first initialised, independently of the instance that
     * CLSUnixLibManager keeps.
     */
    ILSUnixCLibrary INSTANCE = Native.loadLibrary("c", ILSUnixCLibrary.class);

    /**
     * The message is copied into a Java String, so libc reusing its buffer later does not change
     * the returned value.
     */
    String strerror(int errnum);

    int umask(int mask);

    int chmod(String filename, int mode);

    int mbstowcs(char[] wcstr, byte[] mbstr, int n);

    int mbtowc(char[] pwc, byte[] s, int n);

    int wcstombs(byte[] mbstr, char[] wcstr, int n);

    int wctomb(String s, char wc);

    /**
     * len must not exceed name.length; if the host name is truncated, the result may lack a
     * terminating zero.
     */
    int gethostname(byte[] name, int len);

    int sethostname(String name, int len);

    /**
     * Common base type so bind, connect, sendto and recvfrom accept either a UnixSockAddr or a
     * NetSockAddr.
     */
    abstract class SockAddr
            extends Structure
    {

        protected SockAddr(Pointer p)
        {
            super(p);
        }

        protected SockAddr()
        {
            super();
        }
    }

    /**
     * Native layout is a 2-byte family followed by a SUN_PATH_SIZE (108) byte path.
     */
    class UnixSockAddr extends SockAddr
    {

        /**
         * Source of the terminating zero in setSunPath; the array is shared by every instance, so
         * it must stay {0}.
         */
        public static final byte[] ZERO_BYTE = {0};

        public short sun_family = AF_UNIX;

        public byte[] sun_path = new byte[SUN_PATH_SIZE];

        public UnixSockAddr(String p)
        {
            this();
            setSunPath(p);
        }

        /**
         * A null pointer leaves a fresh AF_UNIX address with an empty path; otherwise the
         * structure views that native memory and reads it.
         */
        public UnixSockAddr(Pointer p)
        {
            super();
            if (p != null) {
                useMemory(p);
                read();
            }
        }

        public UnixSockAddr()
        {
            super();
        }

        /**
         * Stops at the first zero byte, or takes all 108 bytes when there is none, and decodes
         * with the platform default charset.
         */
        public String getSunPath()
        {
            int i;

            for (i = 0; i < SUN_PATH_SIZE; i++) {
                if (sun_path[i] == 0) {
                    break;
                }
            }
            return new String(sun_path, 0, i);
        }

        /**
         * Encodes with the platform default charset. The bytes plus the terminating zero must fit
         * in 108, so a path is at most 107 bytes; a longer one throws
         * ArrayIndexOutOfBoundsException. Bytes after the zero keep earlier contents, which
         * readers ignore.
         */
        public void setSunPath(String p)
        {
            byte[] bytes = p.getBytes();
            System.arraycopy(bytes, 0, sun_path, 0, bytes.length);

            // set 0 byte at the end of the string
            System.arraycopy(ZERO_BYTE, 0, sun_path, bytes.length, 1);
        }

        /**
         * JNA lays out native memory in this order, and each name must match a public field
         * exactly.
         */
        @Override
        protected List getFieldOrder()
        {
            return Arrays.asList(new String[]{"sun_family", "sun_path"});
        }
    }

    /**
     * sa_data holds the port in bytes 0 and 1, then the address from offset 2 for IPv4 or offset 6
     * for IPv6.
     */
    class NetSockAddr extends SockAddr
    {

        /** The address's length, which Linux's sockaddr does not hold */
        short sa_len;

        public short sa_family = AF_INET;

        /** As in sockaddr_in and sockaddr_in6: the port in network byte order, then the address */
        public byte[] sa_data = new byte[26];

        public NetSockAddr(InetAddress address)
        {
            this();
            setInetAddress(address);
        }

        /**
         * The port is stored big-endian and only its low 16 bits are kept: 8080 gives bytes 0x1F,
         * 0x90. The address is set first because setting it never touches bytes 0 and 1.
         */
        public NetSockAddr(InetAddress address, int port)
        {
            this(address);
            sa_data[0] = (byte) (port >> 8);
            sa_data[1] = (byte) port;
        }

        /**
         * A null pointer leaves a fresh AF_INET address with zeroed data; otherwise the structure
         * views that native memory and reads it.
         */
        public NetSockAddr(Pointer p)
        {
            super();
            if (p != null) {
                useMemory(p);
                read();
            }
        }

        public NetSockAddr()
        {
            super();
        }

        public void setInetAddress(InetAddress address)
        {
            // getAddress yields 4 bytes for IPv4 and 16 for IPv6, both of which fit in the 26-byte
            // sa_data.
            setInetAddress(address.getAddress());
        }

        public boolean setInetAddress(String address)
        {
            // Resolution may perform a name lookup. On any failure this returns false and leaves
            // the structure unchanged, since the exception comes before any field is written.
            try {
                setInetAddress(InetAddress.getByName(address));
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        public void setInetAddress(byte[] address)
        {
            // An IPv6 address (AF_INET6, 10 on Linux) follows 4 bytes of flow information
            int offset = (address.length == 16 ? 6 : 2);
            sa_family = (short) (address.length == 16 ? 10 : AF_INET);
            // 2 + 4 = 6 and 6 + 16 = 22 both fit in 26, so only an address longer than 24 bytes
            // gets a new, larger array.
            if (address.length + offset > sa_data.length) {
                sa_data = new byte[address.length + offset];
            } else {
                // Clears from byte 2 on, which keeps the port but wipes the tail of any longer
                // address written before.
                Arrays.fill(sa_data, 2, sa_data.length, (byte) 0);
            }
            System.arraycopy(address, 0, sa_data, offset, address.length);

            // 4 + 4 = 8 for IPv4 and 16 + 4 = 20 for IPv6.
            sa_len = (short) (address.length + 4);
        }

        @Override
        protected List getFieldOrder()
        {
            // sa_len is left out, so it takes no native memory; the layout is the family followed
            // by sa_data.
            return Arrays.asList(new String[]{"sa_family", "sa_data"});
        }
    }

    /**
     * Mirrors the passwd record that getpwnam and getpwuid point to; the field order must match
     * that record.
     */
    class UserEntry
            extends Structure
    {

        public String pw_name;

        public String pw_passwd;

        public int pw_uid;

        public int pw_gid;

        public String pw_gecos;

        public String pw_dir;

        public String pw_shell;

        /**
         * Fields are copied once here. A null pointer, meaning no such user, leaves the strings
         * null and the ids 0.
         */
        public UserEntry(Pointer pointer)
        {
            if (pointer != null) {
                useMemory(pointer);
                read();
            }
        }

        @SuppressWarnings("unused")
        public String getName()
        {
            return pw_name;
        }

        @SuppressWarnings("unused")
        public int getUserID()
        {
            return pw_uid;
        }

        @Override
        protected List getFieldOrder()
        {
            return Arrays
                    .asList(new String[]{"pw_name", "pw_passwd", "pw_uid", "pw_gid", "pw_gecos", "pw_dir", "pw_shell",});
        }
    }

    /**
     * Entry returned by readdir64, with 64-bit inode and offset fields.
     */
    class DirectoryEntry64
            extends Structure
    {

        public long d_ino;

        public long d_off;

        public short d_reclen;

        public byte d_type;

        public byte[] d_name;

        /**
         * d_name must be sized before useMemory and read, because JNA computes the structure size
         * from the array length.
         */
        public DirectoryEntry64(Pointer pointer)
        {
            d_name = new byte[256];
            if (pointer != null) {
                useMemory(pointer);
                read();
            }
        }

        public DirectoryEntry64()
        {
            d_name = new byte[256];
        }

        public String getName()
        {
            // 8 + 8 + 2 + 1 = 19 is where d_name starts. The name is read from native memory up to
            // its first zero, not from the copied d_name array.
            return getPointer().getString(19L);
        }

        @Override
        protected List getFieldOrder()
        {
            return Arrays.asList(new String[]{"d_ino", "d_off", "d_reclen", "d_type", "d_name"});
        }
    }

    /**
     * Entry returned by readdir; NativeLong makes the inode and offset follow the platform's long
     * size.
     */
    class DirectoryEntry
            extends Structure
    {

        public NativeLong d_ino;

        public NativeLong d_off;

        public short d_reclen;

        public byte d_type;

        /**
         * Initialised at declaration so the size is known before the pointer constructor reads.
         */
        public byte[] d_name = new byte[256];

        public DirectoryEntry(Pointer pointer)
        {
            if (pointer != null) {
                useMemory(pointer);
                read();
            }
        }

        public DirectoryEntry()
        {
        }

        @Override
        protected List getFieldOrder()
        {
            return Arrays.asList(new String[]{"d_ino", "d_off", "d_reclen", "d_type", "d_name"});
        }
    }

    class TIMESPEC
            extends Structure
    {

        public int tv_secs;

        public NativeLong tv_nsecs;

        public TIMESPEC(Pointer p)
        {
            super(p);
        }

        public TIMESPEC()
        {
            tv_nsecs = new NativeLong(0);
        }

        @Override
        protected List getFieldOrder()
        {
            return Arrays.asList(new String[]{"tv_secs", "tv_nsecs"});
        }
    }

    class SharedMemoryData
            extends Structure
    {

        public int key;

        public int uid;

        public int gid;

        public int cuid;

        public int cgid;

        public short mode;

        public short seq;

        public SharedMemoryData(Pointer pointer)
        {
            if (pointer != null) {
                useMemory(pointer);
                read();
            }
        }

        public SharedMemoryData()
        {
        }

        @Override
        protected List getFieldOrder()
        {
            return Arrays.asList(new String[]{"key", "uid", "gid", "cuid", "cgid", "mode", "seq"});
        }
    }

    /**
     * JNA frees the native stub when this Java object is collected, so keep a strong reference for
     * as long as it is registered with atexit.
     */
    interface ApplicationExitCallback
            extends Callback
    {

        void exited();
    }

    /**
     * Wraps <code>calloc</code> standard call from {@code libc}.
     */
    Pointer calloc(int nmemb, int size);

    /**
     * Wraps <code>malloc</code> standard call from {@code libc}.
     */
    Pointer malloc(int size);

    /**
     * Wraps <code>realloc</code> standard call from {@code libc}.
     */
    Pointer realloc(Pointer ptr, int size);

    /**
     * Wraps <code>free</code> standard call from {@code libc}.
     */
    void free(Pointer ptr);

    /**
     * Wraps <code>memset</code> standard call from {@code libc}.
     */
    Pointer memset(Pointer dst, int val, int count);

    /**
     * Wraps <code>memset</code> standard call from {@code libc}.
     */
    Pointer memset(Pointer dst, Pointer val, int count);

    /**
     * Wraps <code>memcpy</code> standard call from {@code libc}.
     */
    Pointer memcpy(Pointer dst, Pointer src, int count);

    /**
     * Wraps <code>memcpy</code> standard call from {@code libc}.
     */
    Pointer memcpy(Pointer dst, byte[] src, int count);

    /**
     * Wraps <code>memmove</code> standard call from {@code libc}.
     */
    Pointer memmove(Pointer dst, byte[] src, int count);

    /**
     * Wraps <code>memmove</code> standard call from {@code libc}.
     */
    Pointer memmove(Pointer dst, Pointer src, int count);

    /**
     * Wraps <code>rename</code> standard call from {@code libc}.
     */
    int rename(String oldname, String newname);

    /**
     * Wraps <code>symlink</code> standard call from {@code libc}.
     */
    int symlink(String target, String path);

    /**
     * Wraps <code>readlink</code> standard call from {@code libc}.
     */
    int readlink(String path, byte[] buffer, int size);

    /**
     * Wraps <code>chdir</code> standard call from {@code libc}.
     */
    int chdir(String path);

    /**
     * Wraps <code>fdopen</code> standard call from {@code libc}.
     */
    Pointer fdopen(Pointer fd, String mode);

    /**
     * Wraps <code>freopen</code> standard call from {@code libc}.
     */
    Pointer freopen(String filename, String mode, int fd);

    /**
     * Wraps <code>freopen</code> standard call from {@code libc}.
     */
    Pointer freopen(String filename, String mode, Pointer stream);

    /**
     * Wraps <code>fputc</code> standard call from {@code libc}.
     */
    int fputc(int c, int stream);

    /**
     * Wraps <code>fputc</code> standard call from {@code libc}.
     */
    int fputc(int c, Pointer stream);

    /**
     * Wraps <code>ungetc</code> standard call from {@code libc}.
     */
    int ungetc(int c, Pointer stream);

    /**
     * Wraps <code>fopen</code> standard call from {@code libc}.
     */
    Pointer fopen(String filename, String mode);

    /**
     * Wraps <code>fclose</code> standard call from {@code libc}.
     */
    int fclose(Pointer stream);

    /**
     * Wraps <code>fileno</code> standard call from {@code libc}.
     */
    int fileno(Pointer stream);

    /**
     * Wraps <code>ferror</code> standard call from {@code libc}.
     */
    int ferror(Pointer stream);

    /**
     * Wraps <code>clearerr</code> standard call from {@code libc}.
     */
    void clearerr(Pointer stream);

    /**
     * Wraps <code>feof</code> standard call from {@code libc}.
     */
    int feof(Pointer stream);

    /**
     * Wraps <code>opendir</code> standard call from {@code libc}.
     */
    Pointer opendir(String name);

    /**
     * Wraps <code>fflush</code> standard call from {@code libc}.
     */
    int fflush(Pointer stream);

    /**
     * Wraps <code>readdir</code> standard call from {@code libc}.
     */
    Pointer readdir(Pointer dir);

    /**
     * Wraps <code>readdir64</code> standard call from {@code libc}.
     */
    Pointer readdir64(Pointer dir);

    /**
     * Wraps <code>closedir</code> standard call from {@code libc}.
     */
    int closedir(Pointer dir);

    /**
     * Wraps <code>getpwnam</code> standard call from {@code libc}.
     */
    Pointer getpwnam(String name);

    /**
     * Wraps <code>getpwuid</code> standard call from {@code libc}.
     */
    Pointer getpwuid(int uid);

    /**
     * Wraps <code>getenv</code> standard call from {@code libc}.
     */
    String getenv(String name);

    /**
     * Wraps <code>putenv</code> standard call from {@code libc}.
     */
    int putenv(String string);

    /**
     * Wraps <code>setenv</code> standard call from {@code libc}.
     */
    int setenv(String name, String value, int overwrite);

    /**
     * Wraps <code>unsetenv</code> standard call from {@code libc}.
     */
    void unsetenv(String name);

    /**
     * Wraps <code>atexit</code> standard call from {@code libc}.
     */
    int atexit(ApplicationExitCallback callback);

    /**
     * Wraps <code>system</code> standard call from {@code libc}.
     */
    int system(String command);

    /**
     * Wraps <code>fork</code> standard call from {@code libc}.
     */
    int fork();

    /**
     * Wraps <code>exit</code> standard call from {@code libc}.
     */
    void exit(int status);

    /**
     * Wraps <code>kill</code> standard call from {@code libc}.
     */
    int kill(int pid, int sig);

    /**
     * Wraps <code>waitpid</code> standard call from {@code libc}.
     */
    int waitpid(int pid, IntByReference status, int options);

    /**
     * Wraps <code>execvp</code> standard call from {@code libc}.
     */
    int execvp(String file, String[] args);

    /**
     * Wraps <code>execve</code> standard call from {@code libc}.
     */
    int execve(String path, String argv[], String envp[]);

    /**
     * Wraps <code>setsid</code> standard call from {@code libc}.
     */
    int setsid();

    /**
     * Wraps <code>getpid</code> standard call from {@code libc}.
     */
    int getpid();

    /**
     * Wraps <code>geteuid</code> standard call from {@code libc}.
     */
    int geteuid();

    /**
     * Wraps <code>setreuid</code> standard call from {@code libc}.
     */
    int setreuid(int ruid, int euid);

    /**
     * Wraps <code>pipe</code> standard call from {@code libc}.
     */
    int pipe(int[] fildes);

    /**
     * Wraps <code>dup2</code> standard call from {@code libc}.
     */
    int dup2(int fd1, int fd2);

    /**
     * Wraps <code>close</code> standard call from {@code libc}.
     */
    int close(int fd);

    /**
     * Wraps <code>close</code> standard call from {@code libc}.
     */
    int close(Pointer fd);

    /**
     * Wraps <code>read</code> standard call from {@code libc}.
     */
    int read(int fd, byte[] buffer, int count);

    /**
     * Wraps <code>read</code> standard call from {@code libc}.
     */
    int read(int fd, Pointer buffer, int count);

    /**
     * Wraps <code>read</code> standard call from {@code libc}.
     */
    int read(Pointer fd, byte[] buffer, int count);

    /**
     * Wraps <code>read</code> standard call from {@code libc}.
     */
    int read(Pointer fd, Pointer buffer, int count);

    /**
     * Wraps <code>write</code> standard call from {@code libc}.
     */
    int write(int fd, byte[] buffer, int count);

    /**
     * Wraps <code>write</code> standard call from {@code libc}.
     */
    int write(Pointer fd, byte[] buffer, int count);

    /**
     * Wraps <code>write</code> standard call from {@code libc}.
     */
    int write(int fd, Pointer buffer, int count);

    /**
     * Wraps <code>write</code> standard call from {@code libc}.
     */
    int write(Pointer fd, Pointer buffer, int count);

    /**
     * Wraps <code>popen</code> standard call from {@code libc}.
     */
    Pointer popen(String command, String type);

    /**
     * Wraps <code>pclose</code> standard call from {@code libc}.
     */
    int pclose(Pointer stream);

    /**
     * Wraps <code>socket</code> standard call from {@code libc}.
     */
    int socket(int domain, int type, int protocol);

    /**
     * Wraps <code>socketpair</code> standard call from {@code libc}.
     */
    int socketpair(int domain, int type, int protocol, int[] pair);

    /**
     * Wraps <code>shutdown</code> standard call from {@code libc}.
     */
    int shutdown(int sock, int how);

    /**
     * Wraps <code>send</code> standard call from {@code libc}.
     */
    int send(int sock, Pointer buffer, int nbytes, int flags);

    /**
     * Wraps <code>send</code> standard call from {@code libc}.
     */
    int send(int sock, byte[] buffer, int nbytes, int flags);

    /**
     * Wraps <code>recv</code> standard call from {@code libc}.
     */
    int recv(int sock, Pointer buffer, int nbytes, int flags);

    /**
     * Wraps <code>recv</code> standard call from {@code libc}.
     */
    int recv(int sock, byte[] buffer, int nbytes, int flags);

    /**
     * Wraps <code>setsockopt</code> standard call from {@code libc}.
     */
    int setsockopt(int socket, int level, int optname, Pointer optval, int optlen);

    /**
     * Wraps <code>getsockopt</code> standard call from {@code libc}.
     */
    int getsockopt(int socket, int level, int optname, Pointer optval, IntByReference optlen);

    /**
     * Wraps <code>getsockname</code> standard call from {@code libc}.
     */
    int getsockname(int sock, Pointer buffer, IntByReference pLength);

    /**
     * Wraps <code>bind</code> standard call from {@code libc}.
     */
    int bind(int sock, SockAddr address, int addrLength);

    /**
     * Wraps <code>connect</code> standard call from {@code libc}.
     */
    int connect(int sock, SockAddr address, int addrLength);

    /**
     * Wraps <code>recvfrom</code> standard call from {@code libc}.
     */
    int recvfrom(int sockfd, byte[] buffer, int len, int flags, SockAddr from, IntByReference addrLength);

    /**
     * Wraps <code>recvfrom</code> standard call from {@code libc}.
     */
    int recvfrom(int sockfd, Pointer buffer, int len, int flags, SockAddr from, IntByReference addrLength);

    /**
     * Wraps <code>sendto</code> standard call from {@code libc}.
     */
    int sendto(int sockfd, byte[] buffer, int len, int flags, SockAddr to, int addrLength);

    /**
     * Wraps <code>sendto</code> standard call from {@code libc}.
     */
    int sendto(int sockfd, Pointer buffer, int len, int flags, SockAddr to, int addrLength);

    /**
     * Wraps <code>accept</code> standard call from {@code libc}.
     */
    int accept(int sock, NetSockAddr addr, IntByReference addrLength);

    /**
     * Wraps <code>listen</code> standard call from {@code libc}.
     */
    int listen(int sock, int backlog);

    /**
     * Wraps <code>getpeername</code> standard call from {@code libc}.
     */
    int getpeername(int sock, Pointer address, IntByReference pLength);

    /**
     * Wraps <code>sem_init</code> standard call from {@code libc}.
     */
    int sem_init(Pointer sem, boolean pshared, int value);

    /**
     * Wraps <code>sem_wait</code> standard call from {@code libc}.
     */
    int sem_wait(Pointer sem);

    /**
     * Wraps <code>sem_trywait</code> standard call from {@code libc}.
     */
    int sem_trywait(Pointer sem);

    /**
     * Wraps <code>sem_timedwait</code> standard call from {@code libc}.
     */
    int sem_timedwait(Pointer sem, TIMESPEC timespec);

    /**
     * Wraps <code>sem_post</code> standard call from {@code libc}.
     */
    int sem_post(Pointer sem);

    /**
     * Wraps <code>sem_getvalue</code> standard call from {@code libc}.
     */
    int sem_getvalue(Pointer sem, IntByReference sval);

    /**
     * Wraps <code>sem_destroy</code> standard call from {@code libc}.
     */
    int sem_destroy(Pointer sem);

}
