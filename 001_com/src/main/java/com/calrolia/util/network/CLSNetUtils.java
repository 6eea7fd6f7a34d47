package com.calrolia.util.network;

import java.net.InetAddress;
import java.net.UnknownHostException;

/** Network helpers. */
public class CLSNetUtils {

	/** @return The name of this machine, or the loopback name if it cannot be resolved. */
	public static String getHostname() {
		try {
			// Never throws; falls back when the local name does not resolve.
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException uhe) {
			return InetAddress.getLoopbackAddress().getHostName();
		}
	}
}
