/*
 * Progress stages, declared in order from SHARING to DONE.
 */
package com.calrolia.usb;

public enum USBProgress {

	SHARING, SHARED, CONNECTING_DIRECT, CONNECTING_INDIRECT, DONE;

}
