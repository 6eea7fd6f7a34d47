package com.calrolia.usb;

/**
 * A <code>USBDeviceEvent</code> for notifying a registered <code>USBEventListener</code> of newly plugged in USB  
 * devices.
 */
public class USBDeviceRecognizedEvent extends USBDeviceEvent {

    /**
     * Constructor
     * 
     * @param src - the USB device that was recognized
     */
    public USBDeviceRecognizedEvent(USBDevice src) {        
        // The recognized device is passed up as the source of this event.
        super(src);
    }
   
}
