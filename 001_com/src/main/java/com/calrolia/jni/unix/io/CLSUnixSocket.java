/*
 * Wraps a native socket descriptor, driven through the ILSUnixCLibrary binding, behind the
 * java.net.Socket API, for either a filesystem (AF_UNIX) or an internet (AF_INET) peer. The static
 * openFile and openConnection factories create the descriptor, build the object and then bind or
 * connect it, closing the descriptor quietly if that step fails. Reads and writes go straight to
 * the native read and write calls, and the lazily built inner stream classes only delegate to
 * them. Open state is bClosed plus the two half-shutdown flags, which the I/O methods check first;
 * addr, set once by bind or connect, feeds the address getters.
 */
package com.calrolia.jni.unix.io;

import com.calrolia.jni.unix.ILSUnixCLibrary;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.ptr.IntByReference;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.channels.SocketChannel;
import java.util.Arrays;

public class CLSUnixSocket extends Socket {
    /** Linux's socket level of options, and its receive timeout option */
    private static final int SOL_SOCKET = 1, SO_RCVTIMEO = 20;

    /**
     * Set exactly once, by a successful bind or connect; while non-null, both of those methods
     * refuse to run again.
     */
    private UnixSocketAddress addr;

    /**
     * Native descriptor; 0 is treated everywhere as "no socket", which is why the factories reject
     * a descriptor of 0 or less.
     */
    private final int sock;

    /**
     * Address family passed at creation, AF_UNIX from openFile or AF_INET from openConnection;
     * isFile and isNetwork compare against it.
     */
    private final int family;

    /**
     * Chosen by the factories: true created the descriptor as SOCK_STREAM, false as SOCK_DGRAM.
     */
    private final boolean bBlocking;

    private boolean bClosed;

    private boolean bOutputClosed;

    private OutputStream out;

    private boolean bInputClosed;

    private InputStream in;

    /**
     * Running totals kept by the array read and write methods and by the single-byte read.
     */
    private volatile int bytesRead = 0;

    private volatile int bytesWritten = 0;


    private CLSUnixSocket (int sock, int family, boolean bBlocking)
        throws IOException
    {
        super ();

        // Checked here only after the factories have already called through INSTANCE to create the
        // descriptor.
        if( ILSUnixCLibrary.INSTANCE == null )
            throw new IOException("Unix sockets are not supported " +
                                  "on the current OS/platform");

        this.family = family;
        this.sock = sock;
        this.bBlocking = bBlocking;

        this.bClosed = false;
    }

    @Override
    protected void finalize()
        throws Throwable
    {
        // Releases the descriptor if the owner never closed it, swallowing any close failure
        // through unsafeClose.
        if( this.isOpen() )
            unsafeClose ();

        super.finalize();
    }

    public boolean isBlocking ()
    {
        return bBlocking;
    }

    @Override
    public boolean isClosed ()
    {
        // Exact negation of isOpen: a descriptor of 0, an explicit close, or both halves shut down
        // each count as closed.
        return ( sock == 0  ||  bClosed ||
                 ( bInputClosed  &&  bOutputClosed ) );
    }

    @Override
    public boolean isBound ()
    {
        // Bound and connected both mirror isOpen and do not look at addr.
        return isOpen ();
    }

    @Override
    public boolean isConnected ()
    {
        return isOpen ();
    }

    @Override
    public SocketChannel getChannel ()
    {
        return null;
    }

    public boolean isOpen ()
    {
        return ( sock != 0  &&  !bClosed  &&
                 ( !bInputClosed  ||  !bOutputClosed ) );
    }

    public boolean isFile ()
    {
        return ( family == ILSUnixCLibrary.AF_UNIX );
    }

    public boolean isNetwork ()
    {
        return ( family == ILSUnixCLibrary.AF_INET );
    }

    public int getSocket ()
    {
        return sock;
    }

    @Override
    public void close ()
        throws IOException
    {
        // Repeat calls are no-ops; if the native close fails, the exception leaves bClosed false
        // so the call can be retried.
        if( bClosed  ||  sock == 0 )
            return;

        if( ILSUnixCLibrary.INSTANCE.close( sock ) == -1 )
            throw new IOException ("Unable to close socket("+sock+")");

        bClosed = true;
        in = null;
        out = null;
        // Marking both halves shut keeps isOpen false and drops the cached streams so they are not
        // handed out again.
        bInputClosed = bOutputClosed = true;
    }

    /**
     * Used on failure and finalization paths, where a close error must not replace the original
     * outcome.
     */
    private final void unsafeClose ()
    {
        try {
            close();
        } catch( Exception e ) {
        }
    }

    public void shutdown (boolean bInput, boolean bOutput)
        throws IOException
    {
        int how;

        if( bClosed  ||  sock == 0 )
            throw new IOException ("Unable to shutdown "+
                                   "socket because it is already " +
                                   "closed or has not yet been " +
                                   "opened/bound");

        // A half that is already shut is masked out, so asking again for it sends nothing to the
        // native call.
        if( bInputClosed )
            bInput = false;
        if( bOutputClosed )
            bOutput = false;

        // Maps the two flags to the native mode; for example (true, false) gives SHUT_RD, and
        // (false, false) gives -1, meaning nothing left to shut.
        how = bInput ?
            (bOutput ? ILSUnixCLibrary.SHUT_RDWR : ILSUnixCLibrary.SHUT_RD) :
            (bOutput ? ILSUnixCLibrary.SHUT_WR : -1);

        if( how == -1 )
            return;

        if( ILSUnixCLibrary.INSTANCE.shutdown(sock, how) == -1 )
            throw new IOException ("Unable to shutdown "+
                                   "socket("+sock+") "+
                                   "input/output");
        if( bInput ) {
            bInputClosed = true;
            in = null;
        }
        if( bOutput ) {
            bOutputClosed = true;
            out = null;
        }
        // Once both halves are shut, the descriptor itself is released; e.g. shutdownInput then
        // shutdownOutput ends with close().
        if( bInputClosed  &&  bOutputClosed )
            close();
    }

    public void shutdown ()
        throws IOException
    {
        shutdown( true, true );
    }

    @Override
    public void shutdownInput ()
        throws IOException
    {
        shutdown( true, false );
    }

    @Override
    public boolean isInputShutdown ()
    {
        return bInputClosed;
    }

    @Override
    public void shutdownOutput ()
        throws IOException
    {
        shutdown( false, true );
    }

    @Override
    public boolean isOutputShutdown ()
    {
        return bOutputClosed;
    }

    @Override
    public void connect (SocketAddress remoteaddr, int timeout)
        throws IOException, IllegalArgumentException
    {
        InetAddress inetaddr;
        ILSUnixCLibrary.NetSockAddr naddr;

        if( this.addr != null )
            throw new IOException ("Cannot connect a socket that "+
                                   "has already bound or connected");

        if( bClosed  ||  sock == 0 )
            throw new IOException ("Cannot connect to a socket "+
                                   "address from an uncreated or "+
                                   "closed socket");

        // Accepts any UnixSocketAddress or InetSocketAddress; a UnixSocketAddress that is neither
        // the domain nor the inet subclass matches no branch below and leaves the socket
        // unchanged.
        if( !(remoteaddr instanceof  UnixSocketAddress) &&
            !(remoteaddr instanceof InetSocketAddress) )
            throw new IllegalArgumentException("Cannot bind unix socket "+
                                               "to non-unix socket address "+
                                               "of type " +
                                               remoteaddr.getClass().getName());

        // Filesystem addresses are handed to bind, which performs the native connect for that case
        // and records addr itself.
        if( remoteaddr instanceof UnixDomainSocketAddress )
            bind( remoteaddr );

        else if( remoteaddr instanceof UnixInetSocketAddress  ||
                 remoteaddr instanceof InetSocketAddress ) {
            // Host and port come from whichever of the two inet address types was passed, then go
            // into a NetSockAddr for the native call.
            inetaddr = remoteaddr instanceof UnixInetSocketAddress ?
                ((UnixInetSocketAddress)remoteaddr).getInetAddress() :
                ((InetSocketAddress)remoteaddr).getAddress();
            naddr = new ILSUnixCLibrary.NetSockAddr (inetaddr,
                remoteaddr instanceof UnixInetSocketAddress ?
                ((UnixInetSocketAddress)remoteaddr).getPort() :
                ((InetSocketAddress)remoteaddr).getPort());

            if( ILSUnixCLibrary.INSTANCE.connect(sock, naddr, naddr.size()) == -1  )
                throw new IOException ("An error occurred while connecting to "+
                                       "remote socket address: " +
                                       inetaddr);

            // A plain InetSocketAddress is stored as a UnixInetSocketAddress so the inet address
            // getters, which test for that type, can read it.
            this.addr = remoteaddr instanceof UnixSocketAddress ?
                (UnixSocketAddress)remoteaddr :
                new UnixInetSocketAddress (((InetSocketAddress)remoteaddr).getAddress(),
                                           ((InetSocketAddress)remoteaddr).getPort());
        }
    }

    @Override
    public void bind (SocketAddress sockaddr)
        throws IOException, IllegalArgumentException
    {
        ILSUnixCLibrary.UnixSockAddr uaddr;

        if( this.addr != null )
            throw new IOException ("Cannot bind a socket that "+
                                   "has already bound or connected");

        if( bClosed  ||  sock == 0 )
            throw new IOException ("Cannot connect to a socket "+
                                   "address from an uncreated or "+
                                   "closed socket");

        if( sockaddr == null )
            throw new IllegalArgumentException ("Cannot bind to "+
                                                "a null socket address");
        // Only filesystem addresses are accepted here; inet peers go through connect instead.
        if( !(sockaddr instanceof UnixDomainSocketAddress) )
            throw new IllegalArgumentException ("Cannot bind unix "+
                                                "socket to a "+
                                                "non-UDS (unix domain "+
                                                "socket) address of "+
                                                "type: " +
                                                sockaddr.getClass().getName());

        // The path is made absolute by getPath before it is copied into the native UnixSockAddr.
        uaddr = new ILSUnixCLibrary.UnixSockAddr (((UnixDomainSocketAddress)sockaddr).getPath());

        // Issues a native connect to the socket file, so this method attaches the descriptor to an
        // existing listener path.
        if( ILSUnixCLibrary.INSTANCE.connect(sock, uaddr, uaddr.size()) == -1  )
            throw new IOException ("An error occurred while connecting to "+
                                   "local unix domain socket address: " +
                                   ((UnixDomainSocketAddress)sockaddr).getPath());

        // Recorded only after success, so a failed attempt can be repeated.
        this.addr = (UnixSocketAddress)sockaddr;
    }

    public void write (int b)
        throws IOException
    {
        if( bClosed  ||  sock == 0  )
            throw new IOException ("Unable to write to a socket "+
                                   "that is unbound and not connected");

        // A one-byte array is sent; this path does not add to bytesWritten.
        if( ILSUnixCLibrary.INSTANCE.write(sock,
                                           new byte[]{(byte)b},
                                           1) == -1 )
            throw new IOException ("An error occurred while writing "+
                                   "1 byte"+" "+
                                   "to the socket("+sock+")");
    }

    public void write (final byte[] b, int offset, int length)
        throws IOException
    {
        int written;

        if( bClosed  ||  sock == 0  )
            throw new IOException ("Unable to write to a socket "+
                                   "that is unbound and not connected");

        // With offset 0 the caller's array is passed as is, since the native call reads from its
        // start; otherwise the slice is copied to a fresh array starting at 0.
        final byte[] buf = offset == 0 ?
            b : new byte[ length ];

        if( buf != b )
            System.arraycopy(b, offset,
                             buf, 0,
                             length);

        if( (written=ILSUnixCLibrary.INSTANCE.write(sock,
                                                    buf,
                                                    length)) == -1 )
            throw new IOException ("An error occurred while writing "+
                                   length+" "+
                                   "bytes to the socket("+sock+")");

        // Counted before any retry, and the recursive call adds its own part, so each byte is
        // counted once.
        bytesWritten += written;

        // The native write may send only part of the buffer: send the rest
        if( written < length )
            write( Arrays.copyOfRange(buf, written, length), 0, length - written );
    }

    public int read ()
        throws IOException
    {
        byte []b;
        int readCount;

        if( bClosed  ||  sock == 0 )
            throw new IOException ("Unable to read from a socket "+
                                   "that is unbound and not connected");

        b = new byte[ 1 ];

        if( (readCount=ILSUnixCLibrary.INSTANCE.read(sock,
                                                     b,
                                                     1)) == -1 )
            throw new IOException ("An error occurred while reading "+
                                   "1"+" "+
                                   "byte from the socket("+sock+")");

        // The peer closed the connection: end of stream
        if( readCount == 0 )
            return -1;

        ++bytesRead;

        // Masking keeps a data byte of 0xFF as 255 so it cannot be mistaken for the -1
        // end-of-stream value.
        return b[ 0 ] & 0xff;
    }

    public int read (byte[] b, int offset, int length)
        throws IOException
    {
        int readCount;

        if( bClosed  ||  sock == 0 )
            throw new IOException ("Unable to read from a socket "+
                                   "that is unbound and not connected");

        // With offset 0 the native read fills the caller's array directly; otherwise it reads into
        // a temporary array that is copied to offset afterwards.
        final byte[] buf = offset == 0 ?
            b : new byte[ length ];

        if( (readCount=ILSUnixCLibrary.INSTANCE.read(sock,
                                                     buf,
                                                     length)) == -1 )
            throw new IOException ("An error occurred while reading "+
                                   length+" "+
                                   "bytes from the socket("+sock+")");

        // The peer closed the connection: end of stream
        if( readCount == 0  &&  length > 0 )
            return -1;

        // Copies only the bytes actually read, e.g. readCount 5 into b starting at offset.
        if( buf != b )
            System.arraycopy(buf, 0,
                             b, offset,
                             readCount);
        bytesRead += readCount;

        return readCount;
    }

    @Override
    public InputStream getInputStream ()
        throws IOException
    {
        if( !isOpen() )
            throw new IOException ("Unable to open an input stream "+
                                   "for a closed or not-yet-opened "+
                                   "socket");

        // Created on first request and cached; shutdown and close clear the cache.
        return in == null ?
            in = new UnixSocketInputStream () : in;
    }

    @Override
    public OutputStream getOutputStream ()
        throws IOException
    {
        if( !isOpen() )
            throw new IOException ("Unable to open an output stream "+
                                   "for a closed or not-yet-opened "+
                                   "socket");

        return out == null ?
            out = new UnixSocketOutputStream () : out;
    }

    public File getSocketFile ()
    {
        // Only a filesystem address has a socket file; inet peers and unconnected sockets give
        // null.
        return addr == null  ||  !(addr instanceof UnixDomainSocketAddress) ?
            null : ((UnixDomainSocketAddress)addr).getSocketFile();
    }

    @Override
    public InetAddress getInetAddress ()
    {
        return addr == null  ||  !(addr instanceof UnixInetSocketAddress) ?
            null : ((UnixInetSocketAddress)addr).getInetAddress();
    }

    @Override
    public SocketAddress getLocalSocketAddress ()
    {
        // Returns the recorded address only for filesystem sockets, and null otherwise.
        return addr == null  ||  !(addr instanceof UnixDomainSocketAddress) ?
            null : addr;
    }

    @Override
    public SocketAddress getRemoteSocketAddress ()
    {
        return addr;
    }

    @Override
    public InetAddress getLocalAddress ()
    {
        // For inet peers this reports the local host lookup, not an address taken from the
        // descriptor, and null if that lookup fails.
        if( addr == null  ||  !(addr instanceof UnixInetSocketAddress) )
            return null;

        try {
            return InetAddress.getLocalHost ();

        } catch( UnknownHostException uhe ) {
            return null;
        }
    }

    @Override
    public int getPort ()
    {
        // Port of the recorded inet peer; 0 for filesystem sockets, unconnected sockets, and
        // openConnection, which connects with port 0.
        return addr == null  ||  !(addr instanceof UnixInetSocketAddress) ?
            0 : ((UnixInetSocketAddress)addr).getPort();
    }

    @Override
    public int getLocalPort ()
    {
        return 0;
    }

    /**
     * Reads an int-sized option at SOL_SOCKET level; the length reference carries the buffer size
     * in and the size written back out, and optionName is used only in error text.
     */
    protected int getIntSocketOption (String optionName,
                                      int optionId)
        throws SocketException
    {
        IntByReference nLen;
        IntByReference pValue;


        pValue = new IntByReference ();
        nLen = new IntByReference (Native.getNativeSize(pValue.nativeType()));

        if( ILSUnixCLibrary.INSTANCE.getsockopt(sock,
                                                SOL_SOCKET,
                                                optionId,
                                                pValue.getPointer(),
                                                nLen) != 0 )
            throw new SocketException ("Error retrieving boolean "+
                                       "value for socket option("+
                                       String.format("%s: %08x",
                                                     optionName,
                                                     optionId)+")");

        // A zero or negative length back from the native call means no value was written, so the
        // int would be meaningless.
        if( nLen.getValue() <= 0 )
            throw new SocketException ("Value returned for socket "+
                                       "option("+
                                       String.format("%s: %08x",
                                                     optionName,
                                                     optionId)+") "+
                                       "had no length");

        return pValue.getValue();
    }

    protected boolean getBooleanSocketOption (String optionName,
                                              int optionId)
        throws SocketException
    {
        // True only when the native value is exactly 1; any other value, including other non-zero
        // values, reads as false.
        return getIntSocketOption( optionName,
                                   optionId ) == 1;
    }

    protected void setIntSocketOption (String optionName,
                                       int optionId,
                                       int nValue)
        throws SocketException
    {
        IntByReference pValue;

        // The value is placed in native int memory and its size passed alongside, mirroring the
        // getter's layout.
        pValue = new IntByReference ( nValue );

        if( ILSUnixCLibrary.INSTANCE.setsockopt(sock,
                                                SOL_SOCKET,
                                                optionId,
                                                pValue.getPointer(),
                                                Native.getNativeSize(pValue.nativeType())) != 0 )
            throw new SocketException ("Error retrieving boolean "+
                                       "value for socket option("+
                                       String.format("%s: %08x",
                                                     optionName,
                                                     optionId)+")");
    }

    protected void setBooleanSocketOption (String optionName,
                                           int optionId,
                                           boolean bValue)
        throws SocketException
    {
        // Booleans are stored as 1 or 0 through the int path.
        setIntSocketOption( optionName,
                            optionId,
                            bValue ? 1 : 0 );
    }

    @Override
    public boolean getOOBInline ()
        throws SocketException
    {
        return getBooleanSocketOption ("OOB inline",
                                       10);
    }

    @Override
    public void setOOBInline(boolean bOn)
        throws SocketException
    {
        setBooleanSocketOption ("OOB inline",
                                10,
                                bOn);
    }

    @Override
    public int getSoTimeout ()
        throws SocketException
    {
        // The receive timeout is a struct timeval: seconds, then microseconds
        Memory tv = new Memory (2 * NativeLong.SIZE);
        // The length in/out reference starts at the full size of the two-long buffer.
        IntByReference nLen = new IntByReference ((int)tv.size());

        if( ILSUnixCLibrary.INSTANCE.getsockopt(sock,
                                                SOL_SOCKET,
                                                SO_RCVTIMEO,
                                                tv,
                                                nLen) != 0 )
            throw new SocketException ("Error retrieving value "+
                                       "for socket option(Receive timeout)");

        // Converts to milliseconds: seconds times 1000 plus microseconds over 1000; e.g. 2 s and
        // 500000 us give 2500.
        return (int)( tv.getNativeLong(0).longValue() * 1000 +
                      tv.getNativeLong(NativeLong.SIZE).longValue() / 1000 );
    }

    @Override
    public void setSoTimeout(int timeout)
        throws SocketException
    {
        // Builds the same two-long layout the getter reads back.
        Memory tv = new Memory (2 * NativeLong.SIZE);
        tv.setNativeLong(0, new NativeLong(timeout / 1000));
        // Example: 2500 ms stores 2 seconds and (2500 % 1000) * 1000 = 500000 microseconds.
        tv.setNativeLong(NativeLong.SIZE, new NativeLong((timeout % 1000) * 1000L));

        if( ILSUnixCLibrary.INSTANCE.setsockopt(sock,
                                                SOL_SOCKET,
                                                SO_RCVTIMEO,
                                                tv,
                                                (int)tv.size()) != 0 )
            throw new SocketException ("Error setting value "+
                                       "for socket option(Receive timeout)");
    }

    @Override
    public int getSendBufferSize ()
        throws SocketException
    {
        return getIntSocketOption ("Send buffer size",
                                   7);
    }

    @Override
    public void setSendBufferSize (int size)
        throws SocketException
    {
        setIntSocketOption ("Send buffer size",
                            7,
                            size);
    }

    @Override
    public int getReceiveBufferSize ()
        throws SocketException
    {
        return getIntSocketOption ("Receive buffer size",
                                   8);
    }

    @Override
    public void setReceiveBufferSize (int size)
        throws SocketException
    {
        setIntSocketOption ("Receive buffer size",
                            8,
                            size);
    }

    @Override
    public boolean getKeepAlive ()
        throws SocketException
    {
        return getBooleanSocketOption ("Keep alive",
                                       9);
    }

    @Override
    public void setKeepAlive (boolean bOn)
        throws SocketException
    {
        setBooleanSocketOption ("Keep alive",
                                9,
                                bOn);
    }

    @Override
    public boolean getReuseAddress ()
        throws SocketException
    {
        return getBooleanSocketOption ("Reuse address",
                                       2);
    }

    @Override
    public void setReuseAddress (boolean bOn)
        throws SocketException
    {
        setBooleanSocketOption ("Reuse address",
                                2,
                                bOn);
    }

    @Override
    public boolean getTcpNoDelay ()
        throws SocketException
    {
        // Options without a native mapping in this class throw instead of silently doing nothing.
        throw new SocketException ("Option unsupported by unix domain sockets");
    }

    @Override
    public void setTcpNoDelay (boolean bOn)
        throws SocketException
    {
        throw new SocketException ("Option unsupported by unix domain sockets");
    }

    @Override
    public int getSoLinger ()
        throws SocketException
    {
        throw new SocketException ("Option unsupported by unix domain sockets");
    }

    @Override
    public void setSoLinger (boolean bOn, int linger)
        throws SocketException
    {
        throw new SocketException ("Option unsupported by unix domain sockets");
    }

    @Override
    public int getTrafficClass ()
        throws SocketException
    {
        throw new SocketException ("Option unsupported by unix domain sockets");
    }

    @Override
    public void setTrafficClass (int tc)
        throws SocketException
    {
        throw new SocketException ("Option unsupported by unix domain sockets");
    }

    @Override
    public void sendUrgentData (int data)
        throws IOException
    {
        throw new IOException ("Urgent data is unsupported by unix domain sockets");
    }


    public static CLSUnixSocket openFile (String path,
                                          boolean bBlocking)
        throws IOException
    {
        int sock;
        CLSUnixSocket socket;

        // A descriptor of 0 or less is rejected because 0 is this class's "no socket" value.
        if((sock=ILSUnixCLibrary.INSTANCE.socket(ILSUnixCLibrary.AF_UNIX,
                                                 bBlocking ?
                                                 ILSUnixCLibrary.SOCK_STREAM : ILSUnixCLibrary.SOCK_DGRAM,
                                                 0)) <= 0 )
            throw new IOException ("Unable to create new unix domain socket");

        socket = new CLSUnixSocket (sock, ILSUnixCLibrary.AF_UNIX, bBlocking);

        // If binding fails, the new descriptor is closed before the error is rethrown, so nothing
        // is left open.
        try {
            socket.bind( new UnixDomainSocketAddress (path) );
            return socket;

        } catch( IOException ioe ) {
            socket.unsafeClose();
            throw ioe;
        }
    }

    public static CLSUnixSocket openFile (String path)
        throws IOException
    {
        return openFile( path, true );
    }

    public static CLSUnixSocket openConnection (InetAddress remoteAddr,
                                                boolean bBlocking)
        throws IOException
    {
        int sock;
        CLSUnixSocket socket;

        if((sock=ILSUnixCLibrary.INSTANCE.socket(ILSUnixCLibrary.AF_INET,
                                                 bBlocking ?
                                                 ILSUnixCLibrary.SOCK_STREAM : ILSUnixCLibrary.SOCK_DGRAM,
                                                 0)) <= 0 )
            throw new IOException ("Unable to create new unix inet socket");

        socket = new CLSUnixSocket (sock, ILSUnixCLibrary.AF_INET, bBlocking);

        try {
            // The single-argument address uses port 0; on failure the descriptor is closed before
            // the error propagates.
            socket.connect( new UnixInetSocketAddress (remoteAddr) );
            return socket;

        } catch( IOException ioe ) {
            socket.unsafeClose();
            throw ioe;
        }
    }

    public static CLSUnixSocket openConnection (InetAddress remoteAddr)
        throws IOException
    {
        return openConnection( remoteAddr, true );
    }


    /**
     * Thin adapter giving the socket's reads an InputStream face; it holds no state of its own.
     */
    private class UnixSocketInputStream extends InputStream {
        public UnixSocketInputStream () {}

        @Override
        public int read (byte[] buf, int offset, int length)
            throws IOException
        {
            return CLSUnixSocket.this.read( buf, offset, length );
        }

        @Override
        public int read ()
            throws IOException
        {
            return CLSUnixSocket.this.read();
        }

        @Override
        public void close ()
            throws IOException
        {
            // Closing the stream shuts down only the input half; the socket closes fully once
            // output is shut too.
            CLSUnixSocket.this.shutdownInput();
        }
    }


    /**
     * Thin adapter giving the socket's writes an OutputStream face; it holds no state of its own.
     */
    private class UnixSocketOutputStream extends OutputStream {
        public UnixSocketOutputStream () {}

        @Override
        public void write (byte[] buf, int offset, int length)
            throws IOException
        {
            CLSUnixSocket.this.write( buf, offset, length );
        }

        @Override
        public void write (int b)
            throws IOException
        {
            CLSUnixSocket.this.write( b );
        }

        @Override
        public void close ()
            throws IOException
        {
            // Closing the stream shuts down only the output half; the socket closes fully once
            // input is shut too.
            CLSUnixSocket.this.shutdownOutput();
        }
    }
}
