/*
 * Represents a USB server reached by host name and port. The shared local instance has handle 0,
 * and any other handle counts as remote. For a remote server, refresh resolves its address once,
 * asks native code for a state ordinal, maps that ordinal to USBServerState, and returns a
 * USBServerStateEvent only when the state has changed. Equality, hashing and ordering use the host
 * name, ignoring case, plus the port, and never the handle.
 */
package com.calrolia.usb;

import com.calrolia.util.CLSUserDataContainer;
import com.calrolia.util.network.CLSNetUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class USBServer extends CLSUserDataContainer implements USBDeviceEndpoint, Comparable<USBServer> {

	public static final long SERVER_PROCESSING_WAIT_TIME = 2500;

	/**
	 * The local instance has handle 0 and the machine's host name, so isLocal is true and its
	 * state is always CONNECTED.
	 */
	public static final USBServer LOCAL = new USBServer(20020);

	public final String hostname;
	public final int port;

	private InetAddress hostAddr;

	public final int hServer;

	private USBServerState state;

	private USBServer(String hostname, int port, int hServer, InetAddress hostAddr, boolean bInit) throws USBException {
		this.hostname = hostname;
		this.port = port;
		this.hServer = hServer;
		this.hostAddr = hostAddr;
		// Refresh runs at construction only when asked and the handle is positive. A negative
		// handle skips it but still counts as remote.
		if (bInit && hServer > 0) {
			this.refresh();
		}
	}

	private USBServer(int port) {
		this.port = port;
		this.hServer = 0;
		hostname = CLSNetUtils.getHostname();
	}

	@Override
	public int getHandle() {
		return hServer;
	}

	public String getHostName() {
		return hostname;
	}

	public int getPort() {
		return port;
	}

	public boolean isLocal() {
		return hServer == 0;
	}

	native USBDevice[] getDevicesImpl() throws USBException;

	public USBServerState getState() {
		// A remote server's state stays null until its first refresh sets it.
		if (isLocal())
			return USBServerState.CONNECTED;
		else
			return state;
	}

	public USBServerStateEvent refresh() throws USBException {
		// refresh state
		if (isLocal()) {
			this.state = USBServerState.CONNECTED;
			return null;
		} else {
			// The address is resolved only once. On failure the error is logged when a log exists,
			// then an exception is thrown and the state is left unchanged.
			if (hostAddr == null) {
				try {
					hostAddr = InetAddress.getByName(this.hostname);
				} catch (UnknownHostException ex) {
			        if (USBManager.hasLog())
			            USBManager.getLog().logError("Unable to resolve USB host: " + this.hostname);
			        throw new USBException("Unable to resolve USB host: " + this.hostname);
				}
			}
			// The old state is read before the native call so the event can report it. On a remote
			// server's first refresh it is null.
			USBServerState oldState = this.getState();
			// native side returns the ordinal of the server state
			int srvState = refreshImpl();
			USBServerState[] availableStates = USBServerState.values();
			// A value outside the enum range maps to UNKNOWN. With seven states, 7 or -1 gives
			// UNKNOWN and 0 gives CONNECTED.
			if (srvState >= 0 && srvState < availableStates.length)
				state = availableStates[srvState];
			else
				state = USBServerState.UNKNOWN;

			// Null is returned when nothing changed, so callers only pass on real transitions.
			if (oldState != state)
				return new USBServerStateEvent(this, oldState, state);
		}

		return null;
	}

	private native int refreshImpl() throws USBException;

	public boolean equals(Object obj) {
		if (obj != null && obj instanceof USBServer) {
			USBServer srv = (USBServer) obj;
			return this.hostname.equalsIgnoreCase(srv.hostname) && this.port == srv.port;
		} else {
			return false;
		}
	}

	public int hashCode() {
		// Lower-casing keeps the hash consistent with the case-insensitive equals. For example,
		// "Host" and "host" on the same port give the same hash.
		return this.hostname.toLowerCase().hashCode() + this.port;
	}

	public String toString() {
		if (isLocal())
			return "LocalUSBServer(" + port + ")";
		else
			return "RemoteUSBServer(" + hostname + ":" + port + ")";
	}

	@Override
	public int compareTo(USBServer obj) {
		int x = this.hostname.compareToIgnoreCase(obj.hostname);
		if (x != 0)
			return x;
		// Servers with the same host name are ordered by ascending port.
		return this.port - obj.port;
	}

	private static native int getServerHandle(String hostname, int port) throws USBException;

	private static class ServerKey implements Comparable<ServerKey> {

		public final String hostname;
		public final int port;

		public ServerKey(String hostname, int port) {
			this.hostname = hostname;
			this.port = port;
		}

		public int hashCode() {
			return hostname.hashCode() + port;
		}

		public boolean equals(Object key) {
			if (key == null || !(key instanceof ServerKey))
				return false;

			ServerKey svrKey = (ServerKey) key;
			return this.hostname.equals(svrKey.hostname) && this.port == svrKey.port;
		}

		public String toString() {
			return hostname + ":" + port;
		}

		@Override
		public int compareTo(ServerKey key) {
			if (key == null)
				return 1;

			int x = this.hostname.compareTo(key.hostname);
			if (x != 0)
				return x;
			return this.port - key.port;
		}
	}

}
