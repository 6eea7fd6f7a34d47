package com.calrolia.usb;

/**
 * Interface to be notified when various USB device tasks occur on the local
 * PC running Calrolia USB Redirection Server.
 */
public interface USBDeviceListener extends USBEventListener {
   /**
    * Notify if a USB device was recognized.
    * 
    * @param event New device recognized event.
    */
   public void deviceRecognized(USBDeviceRecognizedEvent event);
   
   /**
    * Notify that a USB device was removed from list of devices 
    * actively managed by the USB redirection server.
    * 
    * @param event Device removed event.
    */
   public void deviceRemoved(USBDeviceRemovedEvent event);
   
   /**
    * Notify if a USB device state had changed.
    * 
    * @param event Device state change event.
    */
   public void deviceChanged(USBDeviceChangedEvent event);
}
