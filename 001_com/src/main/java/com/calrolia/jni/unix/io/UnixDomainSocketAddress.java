/*
 * Names a filesystem socket endpoint by its File; CLSUnixSocket's bind accepts only this address
 * type and sends getPath, the absolute form, to the native layer, while equality and hashing use
 * the File exactly as given.
 */
package com.calrolia.jni.unix.io;

import java.io.File;

public class UnixDomainSocketAddress extends UnixSocketAddress {
    private final File socketFile;


    public UnixDomainSocketAddress (File socketFile) {
        super ();
        this.socketFile = socketFile;
    }

    public UnixDomainSocketAddress (String filePath) {
        this( new File(filePath) );
    }

    public File getSocketFile () {
        return socketFile;
    }

    public String getPath () {
        return socketFile.getAbsolutePath();
    }

    @Override
    public boolean equals (Object obj) {
        UnixDomainSocketAddress other;

        if( obj != null  &&  obj instanceof UnixDomainSocketAddress ) {
            other = (UnixDomainSocketAddress)obj;

            // Compares the stored File objects, so a relative and an absolute path for the same
            // socket are unequal.
            return socketFile.equals( other.socketFile );
        }

        return false;
    }

    @Override
    public int hashCode () {
        return socketFile.hashCode();
    }

    @Override
    public String toString () {
        return "UnixDomainSocketAddress[" + socketFile + "]";
    }
}
