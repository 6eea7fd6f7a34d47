/*
 * Narrows the generic notification event to a USB device source, readable through getDevice.
 */
package com.calrolia.usb;

public class USBDeviceEvent extends USBNotificationEvent<USBDevice> {
   public USBDeviceEvent(final USBDevice src) {
      super(src);
   }
   
   public USBDevice getDevice() {
      return super.getSource();
   }
}
