package com.calrolia.usb;

/**
 * An object that is abstracted by a USBMgr driver handle.
 */
public interface USBHandledObject {

    /**
     * Returns a USBMgr driver handle for this object.
     */
    public int  getHandle();

}
