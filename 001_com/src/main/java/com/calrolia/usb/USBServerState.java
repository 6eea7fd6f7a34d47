/*
 * Server states; refresh maps native ordinals by this declaration order.
 */
package com.calrolia.usb;

/**
 * USB Server states.
 * 
 */
public enum USBServerState {

	CONNECTED, DISCONNECTED, BLACKLISTED, CONFLICT_PLATFORM, CONFLICT_VERSION, POOL_FULL, UNKNOWN;

}
