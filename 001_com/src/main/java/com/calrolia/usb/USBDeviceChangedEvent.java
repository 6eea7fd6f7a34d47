/*
 * Carries a device together with the state it left and the state it entered. USBDevice.refresh
 * builds one on every call, and the device then adopts its new state as its current state.
 */
package com.calrolia.usb;

/**
 * When a USB device changes state, this event is fired
 *
 */
public class USBDeviceChangedEvent extends USBDeviceEvent {
   private final USBDeviceState oldState;
   private final USBDeviceState newState;
   
   public USBDeviceChangedEvent(USBDevice src, USBDeviceState oldState, USBDeviceState newState) {
      super(src);
      this.oldState = oldState;
      this.newState = newState;
   }

   public USBDeviceState getOldState() {
      return oldState;
   }

   public USBDeviceState getNewState() {
      return newState;
   }
   
   @Override
   public String toString() {
      // Identifies the device by its handle alongside the event count.
      return "USB event id(" + getEventCount() + "), device(" + getSource().getHandle() + "), old state(" + oldState + "), new state(" + newState + ")";
   }
}
