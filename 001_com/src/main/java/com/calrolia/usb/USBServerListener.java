/*
 * Receives an event each time a server's state changes.
 */
package com.calrolia.usb;

public interface USBServerListener extends USBEventListener {
	
	public void serverStateChanged(USBServerStateEvent evt);
	
}
