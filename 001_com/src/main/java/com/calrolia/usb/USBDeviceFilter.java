package com.calrolia.usb;

/**
 * Filter to find various USB devices. 
 */
public interface USBDeviceFilter {
   /**
    * Examine a USB device to see if it matches filter criteria.
    * 
    * @param device USB device.
    * 
    * @return True when <code>device</code> matches filter criteria. 
    * False otherwise. 
    */
   public boolean matches(USBDevice device);
}
