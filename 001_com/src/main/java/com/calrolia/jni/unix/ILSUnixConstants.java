package com.calrolia.jni.unix;

/**
 * UNIX constants used in C standard library.
 */
@SuppressWarnings("unused")
public interface ILSUnixConstants
{

    // Error codes (errno.h)
    /** Operation not permitted */
    public static final int EPERM = 1;

    /** No such file or directory */
    public static final int ENOENT = 2;

    /** No such process */
    public static final int ESRCH = 3;

    /** Interrupted system call */
    public static final int EINTR = 4;

    /** I/O error */
    public static final int EIO = 5;

    /** No such device or address */
    public static final int ENXIO = 6;

    /** Argument list too long */
    public static final int E2BIG = 7;

    /** Exec format error */
    public static final int ENOEXEC = 8;

    /** Bad file number */
    public static final int EBADF = 9;

    /** No child processes */
    public static final int ECHILD = 10;

    /** Try again */
    public static final int EAGAIN = 11;

    /** Out of memory */
    public static final int ENOMEM = 12;

    /** Permission denied */
    public static final int EACCES = 13;

    /** Bad address */
    public static final int EFAULT = 14;

    /** Block device required */
    public static final int ENOTBLK = 15;

    /** Device or resource busy */
    public static final int EBUSY = 16;

    /** File exists */
    public static final int EEXIST = 17;

    /** Cross-device link */
    public static final int EXDEV = 18;

    /** No such device */
    public static final int ENODEV = 19;

    /** Not a directory */
    public static final int ENODIR = 20;

    /** Is a directory */
    public static final int EISDIR = 21;

    /** Invalid argument */
    public static final int EINVAL = 22;

    /** File table overflow */
    public static final int ENFILE = 23;

    /** Too many open files */
    public static final int EMFILE = 24;

    /** Not a typewriter */
    public static final int ENOTTY = 25;

    /** Text file busy */
    public static final int ETXTBSY = 26;

    /** File too large */
    public static final int EFBIG = 27;

    /** No space left on device */
    public static final int ENOSPC = 28;

    /** Illegal seek */
    public static final int ESPIPE = 29;

    /** Read-only file system */
    public static final int EROFS = 30;

    /** Too many links */
    public static final int EMLINK = 31;

    /** Broken pipe */
    public static final int EPIPE = 32;

    /** Deadlock condition. */
    public static final int EDEADLK = 35;

    /** Another name for EDEADLK. */
    public static final int EDEADLOCK = 35;

    /**
     * Shares the value 11 with EAGAIN, so a code check cannot tell them apart.
     */
    public static final int EWOULDBLOCK = EAGAIN; // Operation would block

    /**
     * Each row is {code, message}, with the code boxed as an Integer. EDEADLOCK and EWOULDBLOCK
     * have no rows of their own because they share 35 and 11 with other entries.
     */
    public static final Object[][] ERROR_CODES = new Object[][]{
            new Object[]{EPERM, "Operation not permitted"}, new Object[]{ENOENT, "No such file or directory"},
            new Object[]{ESRCH, "No such process"}, new Object[]{EINTR, "System call interrupted"},
            new Object[]{EIO, "IO error"}, new Object[]{ENXIO, "No such device or address"},
            new Object[]{E2BIG, "Argument list is too long"}, new Object[]{ENOEXEC, "Exec format incorrect"},
            new Object[]{EBADF, "Bad file descriptor"}, new Object[]{ECHILD, "No child processes"},
            new Object[]{EAGAIN, "Try again or would block"}, new Object[]{ENOMEM, "Out of memory"},
            new Object[]{EACCES, "Permission denied"}, new Object[]{EFAULT, "Bad address"},
            new Object[]{ENOTBLK, "Block device required"}, new Object[]{EBUSY, "Device or resource busy"},
            new Object[]{EEXIST, "File or directory exists"}, new Object[]{EXDEV, "Cross-device link"},
            new Object[]{ENODEV, "No such device"}, new Object[]{ENODIR, "Not a directory"},
            new Object[]{EISDIR, "Is a directory"}, new Object[]{EINVAL, "Invalid argument(s)"},
            new Object[]{ENFILE, "File table overflow"}, new Object[]{EMFILE, "Too many open files"},
            new Object[]{ENOTTY, "Not a text-capable terminal (tty)"}, new Object[]{ETXTBSY, "Text file busy"},
            new Object[]{EFBIG, "File too large"}, new Object[]{ENOSPC, "No space left on device"},
            new Object[]{ESPIPE, "Illegal seek position"}, new Object[]{EROFS, "Read-only file system"},
            new Object[]{EMLINK, "Too many links"}, new Object[]{EPIPE, "Broken pipe"},
            new Object[]{EDEADLK, "Action would cause resource deadlock"},};

    // IPC Flags
    public static final int IPC_CREAT = 000001000;  /* create if key is nonexistent */

    /**
     * The leading zeros make these octal: IPC_CREAT is 01000 (512), IPC_EXCL 02000 (1024),
     * IPC_NOWAIT 04000 (2048). Removing the zeros changes the values. Each is a single bit meant
     * to be ORed into a flags argument.
     */
    public static final int IPC_EXCL = 000002000;  /* fail if key exists */

    public static final int IPC_NOWAIT = 000004000;  /* return error on wait */

    /**
     * These are commands, not flags, and are passed alone as the command argument.
     */
    public static final int IPC_RMID = 0;    /* remove identifier */

    public static final int IPC_SET = 1;    /* set IPCSID options */

    public static final int IPC_STAT = 2;    /* get IPCSID options */

    public static final int IPC_INFO = 3;    /* see ipcs */

    // File testing (unistd.h)
    public static final int F_OK = 0;
    /**
     * X_OK, W_OK and R_OK are bits, so R_OK | W_OK is 6. F_OK (0) adds nothing when ORed in; used
     * alone it tests only for existence.
     */
    public static final int X_OK = 1;    /* Test for execute or search permission */

    public static final int W_OK = 2;    /* Test for write permission */

    public static final int R_OK = 4;    /* Test for read permission */

    // I/O streams file descriptors
    public static final int STDIN_FILENO = 0;    /* Standard input.  */

    public static final int STDOUT_FILENO = 1;    /* Standard output.  */

    public static final int STDERR_FILENO = 2;    /* Standard error output.  */

    // UNIX Sockets (sys/socket.h)
    public static final int AF_UNSPEC = 0;
    /**
     * Default family of UnixSockAddr; AF_INET below is the default of NetSockAddr. No IPv6 family
     * constant is defined here.
     */
    public static final int AF_UNIX = 1;    /* Local to host (pipes and file-domain).  */

    public static final int AF_LOCAL = AF_UNIX;    /* POSIX name for AF_UNIX.  */

    public static final int AF_INET = 2;    /* IP protocol family.  */

    /* Protocol families.  */
    public static final int PF_UNSPEC = AF_UNSPEC;    /* Unspecified.  */

    public static final int PF_UNIX = AF_UNIX;    /* UNIX and file domain IPC.  */

    public static final int PF_LOCAL = PF_UNIX;    /* POSIX name for PF_UNIX.  */

    public static final int PF_INET = AF_INET;    /* Internet IP protocols.  */

    /* Types of sockets.  */
    public static final int SOCK_STREAM = 1;    /* Sequenced, reliable, connection-based byte streams.  */

    public static final int SOCK_DGRAM = 2;    /* Connectionless, unreliable datagrams with fixed maximum length.  */

    public static final int SOCK_RAW = 3;    /* Raw protocol interface.  */

    public static final int SOCK_RDM = 4;    /* Reliable, connection-less oriented datagrams.  */

    public static final int SOCK_SEQPACKET = 5;    /* Sequenced, reliable, connection-based datagrams
						 * with fixed maximum length.  */

    /* Flag to control type of shutdown of socket. */
    public static final int SHUT_RD = 0x00;

    /**
     * These are values, not bits: SHUT_RDWR is 2, not SHUT_RD | SHUT_WR.
     */
    public static final int SHUT_WR = 0x01;

    public static final int SHUT_RDWR = 0x02;

    /* SOL_SOCKET-level options. */
    public static final int SO_DEBUG = 0x0001;
    /**
     * These are option names passed one per call as optname; they are not ORed together. Below
     * 0x1000 each is a single bit, and from 0x1001 they are consecutive.
     */
    public static final int SO_ACCEPTCONN = 0x0002;
    public static final int SO_REUSEADDR = 0x0004;
    public static final int SO_KEEPALIVE = 0x0008;
    public static final int SO_DONTROUTE = 0x0010;
    public static final int SO_BROADCAST = 0x0020;
    public static final int SO_USELOOPBACK = 0x0040;
    public static final int SO_LINGER = 0x0080;
    public static final int SO_OOBINLINE = 0x0100;
    public static final int SO_SNDBUF = 0x1001;
    public static final int SO_RECVBUF = 0x1002;
    public static final int SO_SNDLOWAT = 0x1003;
    public static final int SO_RCVLOWAT = 0x1004;
    public static final int SO_SNDTIMEO = 0x1005;
    public static final int SO_RCVTIMEO = 0x1006;
    public static final int SO_ERROR = 0x1007;
    public static final int SO_TYPE = 0x1008;
    /**
     * Names the same option as SO_RCVTIMEO.
     */
    public static final int SO_TIMEOUT = SO_RCVTIMEO;

    /* Flags to send and receive operations */
    public static final int MSG_OOB = 0x0001;    /* process out-of-band data */

    /**
     * MSG_* values are bits that may be ORed into the flags of send and recv.
     */
    public static final int MSG_PEEK = 0x0002;    /* peek at incoming message */

    public static final int MSG_DONTROUTE = 0x0004;    /* send without using routing tables */

    /**
     * Shares bit 0x0004, so a flag word cannot distinguish it from MSG_DONTROUTE; MSG_EOF and
     * MSG_FIN likewise share 0x0200.
     */
    public static final int MSG_TRYHARD = MSG_DONTROUTE;    /* Synonym for MSG_DONTROUTE */

    public static final int MSG_CTRUNC = 0x0008;    /* data discarded before delivery */

    public static final int MSG_PROBE = 0x0010;    /* do not send. Only probe path f.e. for MTU */

    public static final int MSG_TRUNC = 0x0020;    /* data truncated before delivery */

    public static final int MSG_DONTWAIT = 0x0040;    /* this message should be nonblocking */

    public static final int MSG_EOR = 0x0080;    /* data completes record */

    public static final int MSG_WAITALL = 0x0100;    /* wait for full request or error */

    public static final int MSG_FIN = 0x0200;

    public static final int MSG_SYN = 0x0400;

    public static final int MSG_CONFIRM = 0x0800;    /* Confirm path validity */

    public static final int MSG_RST = 0x1000;

    public static final int MSG_ERRQUEUE = 0x2000;    /* Fetch message from error queue */

    public static final int MSG_NOSIGNAL = 0x4000;    /* Do not generate SIGPIPE */

    public static final int MSG_MORE = 0x8000;    /* Sender will send more */

    public static final int MSG_EOF = MSG_FIN;

    /* IP options */
    public static final int SOL_IP = 0;
    /**
     * Levels use IP protocol numbers, such as 6 for TCP and 17 for UDP.
     */
    public static final int SOL_TCP = 6;
    public static final int SOL_UDP = 17;
    public static final int SOL_IPV6 = 41;
    public static final int SOL_ICMPV6 = 58;
    public static final int SOL_SCTP = 132;
    public static final int SOL_UDLITE = 136;
    public static final int SOL_RAW = 255;

    /* Paths */
    public static final int SUN_PATH_SIZE = 108;

    /**
     * Same value as SUN_PATH_SIZE but a separate constant; UnixSockAddr sizes and scans sun_path
     * with SUN_PATH_SIZE only.
     */
    public static final int UNIX_PATH_LEN = 108;

    /* Socket priorities */
    public static final int SOPRI_INTERACTIVE = 0;
    public static final int SOPRI_NORMAL = 1;
    public static final int SOPRI_BACKGROUND = 2;

    /* Signals */
    public static final int SIGINT = 2;    /* Interactive attention signal.  */

    /**
     * Signal numbers are passed to kill as plain values, not bits.
     */
    public static final int SIGQUIT = 3;    /* Interactive termination signal.  */

    public static final int SIGILL = 4;    /* Illegal instruction.  */

    public static final int SIGABRT = 6;    /* Abnormal termination.  */

    public static final int SIGFPE = 8;    /* Erroneous arithmetic operation.  */

    /**
     * This signal cannot be caught or ignored by the receiving process.
     */
    public static final int SIGKILL = 9;    /* Termination.  */

    public static final int SIGSEGV = 11;    /* Invalid access to storage.  */

    public static final int SIGPIPE = 13;    /* Broken pipe.  */

    public static final int SIGALRM = 14;    /* Alarm clock.  */

    public static final int SIGTERM = 15;    /* Termination.  */
}
