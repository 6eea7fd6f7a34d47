/*
 * Carries the server as source along with its old and new states. refresh creates one only when
 * the two states differ, and the old state can be null.
 */
package com.calrolia.usb;

/**
 * Event object for USB server status change.
 * 
 */
public class USBServerStateEvent extends USBNotificationEvent<USBServer> {

	private USBServerState oldState, newState;

	public USBServerStateEvent(USBServer src, USBServerState oldState, USBServerState newState) {
		super(src);
		this.oldState = oldState;
		this.newState = newState;
	}

	public USBServer getServer() {
		return this.getSource();
	}

	public USBServerState getOldState() {
		return oldState;
	}

	public USBServerState getNewState() {
		return newState;
	}

}
