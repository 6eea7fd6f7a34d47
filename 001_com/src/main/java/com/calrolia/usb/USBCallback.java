package com.calrolia.usb;

/**
 * Interface that must be implemented in order to receive callback events
 * from Calrolia USB redirection server. 
 */
public interface USBCallback {
   /**
    * Implementation method for sharing a callback USB device.
    * 
    * @param device Device to be shared.
    * @param context User's context object.
    * 
    * @return True if device was shared successfully. False otherwise.
    */
   boolean usbDeviceShared(USBDevice device, Object context);
   
   /**
    * Implementation callback method to report progress while sharing a 
    * USB device.
    * 
    * @param device Device that is being shared.
    * @param progress Operation in progress and percentage completed.
    */
   void usbDeviceProgress(USBDevice device, USBProgress progress);
}
