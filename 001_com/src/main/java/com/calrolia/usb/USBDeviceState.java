package com.calrolia.usb;

/**
 * USB device states
 */
public enum USBDeviceState {
  
    /**
     * Constants are grouped by kind; reordering or inserting one shifts the ordinal() value of
     * every later constant.
     */
    PLUGGEDIN,
    UNKNOWN,
    INITIALIZED,
    AVAILABLE,
    BUSY,
    UNPLUGGED,

    // connection states
    CONNECTED,      // the device is in a connected state
    DISCONNECTED,   // the devices has been disconnected
    UNAVAILABLE,    // the device is unavailable (for instance, the LUN is offline)
  
    INACTIVE,       // the local Linux has not yet initialized everything needed for the device
  
    // share states
    UNSHARED,       // the device in question has not yet been shared
    UNINITIALIZED   // the device in question has not been initialized for sharing yet
}
