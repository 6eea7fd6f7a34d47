package com.calrolia.usb;

import java.util.EventListener;

/**
 * USB events listener.
 */
public interface USBEventListener  extends EventListener {
}
