/*
 * Pairs an InetAddress with a port as the inet-side address for CLSUnixSocket, which stores it
 * after a successful connect and reads it back for getInetAddress and getPort; two instances are
 * equal when both address and port match.
 */
package com.calrolia.jni.unix.io;

import java.net.InetAddress;

public class UnixInetSocketAddress extends UnixSocketAddress {
    private final InetAddress addr;

    private final int port;


    public UnixInetSocketAddress (InetAddress addr, int port) {
        super();
        this.addr = addr;
        this.port = port;
    }

    /**
     * Defaults the port to 0, the form openConnection uses.
     */
    public UnixInetSocketAddress (InetAddress addr) {
        this( addr,
              0 );
    }

    public InetAddress getInetAddress () {
        return addr;
    }

    public int getPort () {
        return port;
    }

    @Override
    public boolean equals (Object obj) {
        UnixInetSocketAddress other;

        if( obj != null  &&  obj instanceof UnixInetSocketAddress ) {
            other = (UnixInetSocketAddress)obj;

            return addr.equals( other.addr )  &&  port == other.port;
        }

        return false;
    }

    @Override
    public int hashCode () {
        // Sum of the address hash and port, consistent with equals since both fields take part.
        return addr.hashCode() + port;
    }

    @Override
    public String toString () {
        return "UnixInetSocketAddress["+addr+":"+port+"]";
    }
}
