/*
 * Stand-in for JUDS (Java Unix Domain Sockets, com.google.code.juds), which no registry here serves.
 * Only what the project's UnixDomainSocketServer and its callers use, built on the project's own
 * ILSUnixCLibrary instead of JUDS's native library. Socket type 1 is a stream socket: the server accepts
 * its first client when it is first read or written, then reads and writes that client. Any other type is
 * a datagram socket that receives.
 */
package com.google.code.juds;

import com.calrolia.jni.unix.ILSUnixCLibrary;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** A Unix domain socket bound to a socket file. */
public abstract class UnixDomainSocket {

	protected String socketFile;
	protected int socketType;
	protected int nativeSocketFileHandle;
	protected UnixDomainSocketInputStream in;
	protected UnixDomainSocketOutputStream out;

	/** The client a stream socket accepted, -1 until then. */
	private int clientHandle = -1;

	/** @return The handle of a new socket bound to the file (and listening, for a stream socket), or -1. */
	protected static int nativeCreate(String socketFile, int socketType) {
		ILSUnixCLibrary libc = ILSUnixCLibrary.INSTANCE;
		int sock = libc.socket(ILSUnixCLibrary.AF_UNIX, socketType, 0);
		if (sock == -1) {
			return -1;
		}
		ILSUnixCLibrary.UnixSockAddr addr = new ILSUnixCLibrary.UnixSockAddr(socketFile);
		if (libc.bind(sock, addr, addr.size()) == -1
				|| (socketType == ILSUnixCLibrary.SOCK_STREAM && libc.listen(sock, 1) == -1)) {
			libc.close(sock);
			return -1;
		}
		return sock;
	}

	/** @return The handle data goes through: the accepted client of a stream socket, else the socket. */
	private synchronized int dataHandle() throws IOException {
		if (socketType != ILSUnixCLibrary.SOCK_STREAM) {
			return nativeSocketFileHandle;
		}
		if (clientHandle == -1) {
			clientHandle = ILSUnixCLibrary.INSTANCE.accept(nativeSocketFileHandle, null, null);
			if (clientHandle == -1) {
				throw new IOException("Unable to accept a client on " + socketFile);
			}
		}
		return clientHandle;
	}

	public InputStream getInputStream() {
		return in;
	}

	public OutputStream getOutputStream() {
		return out;
	}

	/** Close the accepted client and the socket. */
	public synchronized void close() {
		if (clientHandle != -1) {
			ILSUnixCLibrary.INSTANCE.close(clientHandle);
			clientHandle = -1;
		}
		ILSUnixCLibrary.INSTANCE.close(nativeSocketFileHandle);
	}

	protected class UnixDomainSocketInputStream extends InputStream {

		@Override
		public int read() throws IOException {
			byte[] b = new byte[1];
			return (read(b, 0, 1) == -1 ? -1 : b[0] & 0xff);
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			byte[] buf = new byte[len];
			int count = ILSUnixCLibrary.INSTANCE.read(dataHandle(), buf, len);
			if (count == -1) {
				throw new IOException("Unable to read from " + socketFile);
			}
			if (count == 0 && len > 0) {
				return -1;
			}
			System.arraycopy(buf, 0, b, off, count);
			return count;
		}
	}

	protected class UnixDomainSocketOutputStream extends OutputStream {

		@Override
		public void write(int b) throws IOException {
			write(new byte[] { (byte) b }, 0, 1);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			byte[] buf = new byte[len];
			System.arraycopy(b, off, buf, 0, len);
			int written = 0;
			while (written < len) {
				int count = ILSUnixCLibrary.INSTANCE.write(dataHandle(), buf, len - written);
				if (count == -1) {
					throw new IOException("Unable to write to " + socketFile);
				}
				written += count;
				System.arraycopy(buf, count, buf, 0, len - written);
			}
		}
	}
}
