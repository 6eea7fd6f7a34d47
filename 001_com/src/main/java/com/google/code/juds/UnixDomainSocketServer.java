package com.google.code.juds;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An implementation of Unix Domain Sockets for the server side.
 */
public class UnixDomainSocketServer extends UnixDomainSocket {

	/** Constructor */
	public UnixDomainSocketServer(String socketFile, int socketType) throws IOException {
		this.socketFile = socketFile;
		this.socketType = socketType;
		
		// nativeCreate reports failure as -1.
		nativeSocketFileHandle = nativeCreate(socketFile, socketType);
		
		if(nativeSocketFileHandle == -1) {
			throw new IOException("Unable to open Unix domain socket");
		}
		
		in = new UnixDomainSocketInputStream();
		// Only socket type 1 has an output stream
		if(socketType == 1) {
			out = new UnixDomainSocketOutputStream();
		}
	}

	@Override
	public OutputStream getOutputStream() {
		// Other socket types have no output stream, so this throws rather than returning null.
		if(socketType == 1) {
			return out;
		}
		
		throw new UnsupportedOperationException();
	}
}
