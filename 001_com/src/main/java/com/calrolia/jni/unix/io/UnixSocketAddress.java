/*
 * Common base for the two address kinds, with overloaded newInstance factories that pick the
 * subclass from the argument type: an InetAddress gives an inet address, a File gives a filesystem
 * one.
 */
package com.calrolia.jni.unix.io;

import java.io.File;
import java.net.InetAddress;
import java.net.SocketAddress;

public abstract class UnixSocketAddress extends SocketAddress {
    public static UnixInetSocketAddress newInstance (InetAddress inetaddr, int port)
    {
        return new UnixInetSocketAddress( inetaddr, port );
    }

    public static UnixInetSocketAddress newInstance (InetAddress inetaddr)
    {
        // The port defaults to 0 through the single-argument constructor.
        return new UnixInetSocketAddress( inetaddr );
    }

    public static UnixDomainSocketAddress newInstance (File socketFile)
    {
        return new UnixDomainSocketAddress( socketFile );
    }
}
