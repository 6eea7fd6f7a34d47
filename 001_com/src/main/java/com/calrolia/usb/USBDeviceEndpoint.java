package com.calrolia.usb;

/**
 * Destination where a {@link USBDevice} can be connected.
 *
 */
public interface USBDeviceEndpoint extends USBHandledObject {
}
