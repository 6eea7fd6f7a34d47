package com.calrolia.usb;

/**
 * A <code>USBDeviceEvent</code> for notifying a registered <code>USBEventListener</code> that a  
 * plugged in USB device has become unavailable.
 */
public class USBDeviceRemovedEvent extends USBDeviceEvent {

    /**
     * Constructor
     * 
     * @param src - the USB device that was removed
     */
    public USBDeviceRemovedEvent(USBDevice src) {        
        // The removed device is passed up as the source of this event, too.
        super(src);
    }
   
}
