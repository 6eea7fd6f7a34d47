/*
 * Models one USB device known to the local redirection server and drives it through share,
 * unshare, connect and disconnect. Each operation calls a native method and then blocks in
 * waitForStatus, which polls the volatile state field on a shared thread pool until an expected
 * state appears or a 45 second timeout passes. waitForStatus only reads state; the field changes
 * when refresh() stores the result of the native refreshImpl, so an operation can finish only if
 * refresh() is called while it waits. Instances are cached per server and device handle pair by
 * getDevice, and a one-permit semaphore keeps share, unshare and connectToClient from overlapping
 * on the same device.
 */
package com.calrolia.usb;

import com.calrolia.util.CLSRefPtr;
import com.calrolia.util.CLSUserDataContainer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

/**
 * USB device that can be recognized by Calrolia USB redirection server
 * 
 */
public class USBDevice extends CLSUserDataContainer
implements USBHandledObject {
   /**
    * Cache searched by getDevice under this list's own monitor; getDevice only appends to it.
    */
   private static final List<USBDevice> cachedDevices = 
      new ArrayList<USBDevice>();
   /**
    * Each waitForStatus call that does not return early submits one polling task here; a cached
    * pool creates threads on demand and reuses idle ones.
    */
   private static final ExecutorService deviceExecutor =
      Executors.newCachedThreadPool();
   
   /**
    * 45000 ms, i.e. 45 seconds, the wait used by share, unshare and connectToClient.
    */
   private static final int DEFAULT_USB_TIMEOUT = 45000;
   
   private USBServer server;
   
   /**
    * The hServer and hDevice pair is the identity getDevice matches on.
    */
   private int 
      hDevice, 
      hServer;
   
   private String 
      nickname,
      deviceDesc,
      instanceId;
   
   private short 
      vendorID, 
      productID;
   
   private byte
      deviceClass,
      deviceSubclass,
      deviceProtocol;
   
   /**
    * Raw code from refreshImpl, kept so log messages can show it next to the mapped state.
    */
   protected int nState = 0;
   /**
    * Volatile so the polling thread in waitForStatus sees values written by refresh() on another
    * thread without taking a lock.
    */
   public volatile USBDeviceState state = USBDeviceState.UNKNOWN;
   
   /**
    * Recorded only after connectToClient reaches the wanted state; share and disconnect set it
    * back to null.
    */
   private USBDeviceEndpoint connectedEndpoint = null;
   
   /**
    * Fair single-permit lock taken uninterruptibly by share, unshare and connectToClient.
    * Semaphore permits are not reentrant, so unshare can call disconnect while holding it only
    * because disconnect does not acquire it.
    */
   private final Semaphore 
      opLock = new Semaphore(1, true);
   
   private String cachedDisplayText = null;

   /**
    * Private, so instances come only from getDevice, which keeps one object per handle pair.
    */
   private USBDevice(final int hServer, final int hDevice) {
      super(false);
      this.server = USBServer.LOCAL;
      this.hServer = hServer;
      this.hDevice = hDevice;
   }
   
   @Override
   public int getHandle() {
      return hDevice;
   }
   
   public USBDeviceState getState() {
      return state;
   }

   /**
    * Caches the trimmed native text; when the native call returns null the cache stays empty and
    * the next call asks again.
    */
   public String getDisplayText() {
      if (cachedDisplayText == null) {
         cachedDisplayText = getDisplayTextImpl();
         if (cachedDisplayText != null) {
            cachedDisplayText = cachedDisplayText.trim();
         }
      }
      return cachedDisplayText;
   }
      
   private native String getDisplayTextImpl();
   
   public synchronized String getInstanceID() {
      return instanceId;
   }
   
   public String getDescription() {
      return deviceDesc;
   }
   
   public synchronized short getVendorID() {
      return vendorID;
   }
   
   public synchronized short getProductID() {
      return productID;
   }
   
   public synchronized byte getDeviceClass() {
      return deviceClass;
   }

   public synchronized byte getDeviceSubclass() {
      return deviceSubclass;
   }

   public synchronized byte getDeviceProtocol() {
      return deviceProtocol;
   }

   /**
    * Returns at once if the state already matches any expected state; otherwise it blocks until
    * the polling task ends. Failures are not thrown: they are stored in pError (cleared to null on
    * success), so callers must check it afterwards. With a null pError, errors are only logged.
    */
   private void waitForStatus(final int timeout, 
                              final String opName,
                              final CLSRefPtr<USBException> pError, 
                              final USBDeviceState... expectedStates)
   throws InterruptedException {
      final StringBuffer stateBuf = new StringBuffer();
      for (USBDeviceState expectedState : expectedStates) {
         if (stateBuf.length() > 0) {
            stateBuf.append(",");
         }
         stateBuf.append(expectedState);
      }
      if (USBManager.hasLog()) {
         USBManager.getLog().logDiag(
               "Waiting for state(" + stateBuf + "), USB device(" + 
               hDevice + "), op(" + opName + ")");
      }
      for (USBDeviceState expectedState : expectedStates) {
         if (getState() == expectedState) {
            if (USBManager.hasLog()) {
               USBManager.getLog().logDiag(
                     "USB device(" + hDevice + ") already in state(" + 
                     getState() + ")");
            }
            return;
         }
      }
      // Starts with zero permits, so acquire below blocks until the polling task's finally block
      // releases one.
      final Semaphore sem = new Semaphore(0, true);
      
      final long startTime = System.currentTimeMillis();
      final long maxTime = (startTime + timeout);
      
      deviceExecutor.submit(new Runnable () {
         @Override
         public void run() {
            try {
               long curTime;
               boolean bExpected = false;
               // Each pass checks the state and then sleeps 250 ms, so the loop exits on the pass
               // after a match is seen. With the 45000 ms timeout that is about 180 passes at
               // most.
               while ((curTime = System.currentTimeMillis()) < maxTime && !bExpected) {
                  bExpected = false;
                  for (USBDeviceState expectedState : expectedStates) {
                     if (state == expectedState) {
                        bExpected = true;
                        break;
                     }
                  }
                  try {
                     Thread.sleep(250);
                  } catch (InterruptedException ie) { 
                     if (pError != null) {
                        pError.set(new USBException("Unable to poll device status, thread " +
                                                    "interrupted when " + opName + " device(" + 
                                                    hDevice + ")", ie));
                     }
                     return;
                  }
               }
               
               if (bExpected) {
                  if (pError != null) {
                     pError.set(null);
                  }
                  if (USBManager.hasLog()) {
                     USBManager.getLog().logTrace(
                           "Done waiting for state(" + getState() + 
                           "), device(" + hDevice + ")");
                  }
                  return;
               } 
               // Reached when the deadline passed without a match; the message reports the actual
               // elapsed milliseconds.
               if (curTime >= maxTime) {
                  if (pError != null) {
                     pError.set(new USBTimeoutException(USBDevice.this, 
                                                      "Timeout after waiting " + (curTime - startTime) + " ms, " +
                                                      opName + " USB device(" + hDevice + "), " + 
                                                      "state(" + getState() + ")"));
                  }
                  return;
               }
               if (pError != null) {
                  pError.set(new USBException(String.format(
                        "Error occurred while %s USB device(%d), found state %s, instead of %s",
                        opName, hDevice, getState(), stateBuf)));
               }
               if (USBManager.hasLog()) {
                  USBManager.getLog().logWarn(
                        "Unable to wait for expected state(" + stateBuf + ") for device(" + 
                        hDevice + "), found " + getState() + "(" + nState + ") instead");
               }
            } catch (final Exception e) {
               if (pError != null) {
                  pError.set(new USBException("Error waiting for device status", e));
               } else {
                  if (USBManager.hasLog()) {
                     USBManager.getLog().logError(e, 
                           "Failed to wait for device(" + hDevice + ") to " +
                           "enter state(" + stateBuf + ") from state(" + getState() + ")");
                  }
               }
            } finally {
               // Releasing in finally wakes the caller whichever way the task ends, including
               // after an exception.
               if (sem != null) {
                  sem.release(1);
               }
            }
         }
      });
      if (sem != null) {
         // Interruptible: if the caller is interrupted here it receives InterruptedException while
         // the polling task keeps running until it finishes.
         sem.acquire();
      }
   }
   
   public void share() throws USBTimeoutException, USBException {
      opLock.acquireUninterruptibly();
      try {
         // AVAILABLE, BUSY, CONNECTED and UNPLUGGED all count as shared, so sharing in any of them
         // only logs a warning.
         if (hasSharedState()) {
            if (USBManager.hasLog()) {
               USBManager.getLog().logWarn(
                     "Not sharing device(" + hDevice + ") because it " +
                     "is already in shared state(" + getState() + ")");
            }
            return;
         } 
         final CLSRefPtr<USBException> pException = 
            new CLSRefPtr<USBException>();
         try {
            shareImpl();
            // After the native share call, success means the device reaches AVAILABLE.
            waitForStatus(DEFAULT_USB_TIMEOUT, "sharing", pException, 
                          USBDeviceState.AVAILABLE);
            if (connectedEndpoint != null && USBManager.hasLog()) {
               USBManager.getLog().logWarn(
                     "Clearing stale connected endpoint for USB device(" + 
                     hDevice + ")");
            }
            // The endpoint is cleared before the stored error is checked, so it is null even when
            // sharing fails.
            connectedEndpoint = null;
            if (pException.get() != null) {
               throw pException.get();
            }
         } catch (InterruptedException ie) {
            // The interruption becomes a USBException with no cause attached.
            throw new USBException("Unable to share USB device(" + hDevice + 
                                  "), was interrupted before it finished being shared");
         }
      } finally {
         opLock.release();
      }
   }
   
   private synchronized native void shareImpl() throws USBException;
   
   /*
    * File-not-found and reinitialization-needed errors are ignored when 
    * unsharing.
    */
   public void unshare() 
   throws USBTimeoutException, USBException {
      opLock.acquireUninterruptibly();
      try {
         if (hasSharedState()) {
            final CLSRefPtr<USBException> pException = 
               new CLSRefPtr<USBException>();
            try {
               // A BUSY device is disconnected first; disconnect takes no lock, so this does not
               // deadlock on opLock.
               if (getState() == USBDeviceState.BUSY) {
                  disconnect();
               }
               unshareImpl();
               // Either PLUGGEDIN or UNSHARED counts as successfully unshared.
               waitForStatus(DEFAULT_USB_TIMEOUT, "unsharing", pException, 
                             USBDeviceState.PLUGGEDIN, USBDeviceState.UNSHARED);
               if (pException.get() != null) {
                  throw pException.get();
               }
            } catch (InterruptedException ie) {
               throw new USBException("Unable to unshare USB device(" + hDevice + 
                                      "), was interrupted before it finished being unshared");
            }
         } else {
            if (USBManager.hasLog()) {
               USBManager.getLog().logDiag(
                     "Not unsharing USB device(" + hDevice + "), state(" + nState + "), " +
                     "already unshared");
            }
         }
      } catch (USBException usbe) {
         // The filter also covers failures from disconnect and from the wait, not only from
         // unshareImpl.
         int err = usbe.getErrorCode();
         if (err != USBConstants.ERROR_FILE_NOT_FOUND && 
             err != USBConstants.ERROR_DEVICE_REINITIALIZATION_NEEDED) {
            throw usbe;
         }
      } finally {
         opLock.release();
      }
   }
   
   private synchronized native void unshareImpl() throws USBException;
   
   private synchronized native void connectServerImpl(int hServer) throws USBException;

   public void connectToClient(final USBCallbackClient client) 
   throws USBTimeoutException, USBException, NullPointerException {
      // The null check runs before opLock is taken, so a null client never blocks on the lock.
      if (client == null) {
         throw new NullPointerException(
               "Unable to connect device(" + hDevice + "), client unspecified");
      }
      opLock.acquireUninterruptibly();
      try {
         if (!hasSharedState()) {
            throw new USBException(
                  "Cannot connect unshared device(" + hDevice + ") to client(" + 
                  client.hClient + ")");
         }
         final CLSRefPtr<USBException> pException = 
            new CLSRefPtr<USBException>();
         try {
            connectClientImpl(client.hClient);
            // BUSY and CONNECTED both count as connected.
            waitForStatus(DEFAULT_USB_TIMEOUT, "connecting", pException, 
                          USBDeviceState.BUSY, USBDeviceState.CONNECTED);
            if (pException.get() != null) {
               throw pException.get();
            }
            connectedEndpoint = client;
         } catch (InterruptedException ie) {
            throw new USBException("Operation interrupted while connecting USB " + 
                                   "device(" + hDevice + ") to client(" + client.hClient + ")");
         }
      } finally {
         opLock.release();
      }
   }
   
   private synchronized native void connectClientImpl(int hClient) throws USBException;
   
   /**
    * Not serialized by opLock and does not wait for a state change; if disconnectImpl throws, the
    * recorded endpoint is kept.
    */
   public void disconnect() throws USBException {
      disconnectImpl();
      if (connectedEndpoint != null) {
         if (USBManager.hasLog()) {
            USBManager.getLog().logDiag(
                  "Clear USB connection endpoint for device(" + hDevice + ")");
         }
         connectedEndpoint = null;
      }
   }
   
   private synchronized native void disconnectImpl() throws USBException;
   
   public boolean isConnected() {
      return getState() == USBDeviceState.CONNECTED;
   }
   
   public boolean isUnknownState() {
      return getState() == USBDeviceState.UNKNOWN;
   }
   
   public boolean isAvailable() {
      return getState() == USBDeviceState.AVAILABLE;
   }

   public boolean isUnplugged() {
      return getState() == USBDeviceState.UNPLUGGED;
   }
   
   public boolean isBusy() {
      return getState() == USBDeviceState.BUSY;
   }
   
   public boolean isInit() {
      return getState() == USBDeviceState.INITIALIZED;
   }
   
   public boolean isPluggedInState() {
      final USBDeviceState uds = getState();
      // A null state is treated as plugged in.
      return uds == null || uds == USBDeviceState.PLUGGEDIN;
   }
   
   public boolean hasSharedState() {
      return (isAvailable() || isBusy() || 
              isConnected() || isUnplugged());
   }

   /*
    * Keyboards, mice, wireless devices and a few specific devices are not
    * supported.
    */
   public boolean isSupported() {
      // HID class 3 with subclass below 2 and protocol 1 or 2 is rejected. The subclass test
      // compares a signed byte, so values 0x80 to 0xFF read as negative and also satisfy it.
      if (deviceClass == 3 && deviceSubclass < 2 && 
          (deviceProtocol == 1 || deviceProtocol == 2)) {
         return false;
      } else if (deviceClass == (byte)0xE0) {
         // Wireless controller class.
         return false;
      } else if (vendorID == 0x46DL && (productID & 0xFFFF) == 0xC313L) {
         // Known unsupported device.
         return false;
      } else if (vendorID == 0x461L && productID == 0x4E04L) {
         // Known unsupported device.
         return false;
      } else if (deviceDesc != null && !deviceDesc.isEmpty()) {
         // Lowercased with the default locale; the display text below is checked as well, which
         // may trigger the native display text lookup.
         final String desc = deviceDesc.toLowerCase();
         if (desc.contains("keyboard") || desc.contains("wireless")) {
            return false;
         }
      }
      String desc = getDisplayText();
      if (desc != null && !desc.isEmpty()) {
         desc = desc.toLowerCase();
         if (desc.contains("keyboard") || desc.contains("wireless")) {
            return false;
         }
      }
      return true;
   }
   
   synchronized USBDeviceChangedEvent refresh() throws USBException {
      // Codes outside the enum's range map to UNKNOWN: for example 3 selects
      // USBDeviceState.values()[3], while -1 or a code at or past the enum length gives UNKNOWN.
      nState = refreshImpl();
      USBDeviceState[] availableStates = USBDeviceState.values();
      USBDeviceChangedEvent changeEvent = new USBDeviceChangedEvent(this, state, ((nState >= 0 && nState < availableStates.length) ? availableStates[nState] : USBDeviceState.UNKNOWN));
      // The event is returned even when the old and new states are equal, so callers must compare
      // them to detect a real change.
      state = changeEvent.getNewState();
      return changeEvent;
   }
   
   private synchronized native int refreshImpl() throws USBException;
   
   @Override
   public String toString() {
      // The instance id is appended only when it is non-null and non-empty.
      return "USB device(" + hDevice + "), server(" + hServer + "), state(" + state + "), " + deviceDesc + (instanceId != null && !instanceId.isEmpty() ? " (" + instanceId + ")" : "");
   }
   
   public String getSummary() {
      return toString() + ", class(" + getDeviceClass() + "), subclass(" + getDeviceSubclass() + "), protocol(" + getDeviceProtocol() + "), vendor(" + getVendorID() + "), product(" + getProductID() + ")";
   }
   
   /**
    * Linear search; a miss creates and caches a new device, so repeated calls with the same pair
    * return the same object.
    */
   static USBDevice getDevice(final int hServer, final int hDevice) {
      synchronized (cachedDevices) {
         for (final USBDevice dev : cachedDevices) {
            if (dev.hServer == hServer && dev.hDevice == hDevice) {
               return dev;
            }
         }
         final USBDevice dev = new USBDevice(hServer, hDevice);
         cachedDevices.add(dev);
         return dev;
      }
   }
   
   private static class DeviceKey implements Serializable {
      public final int hServer;
      public final int hDevice;
      public DeviceKey(final int hServer, final int hDevice) {
         this.hServer = hServer;
         this.hDevice = hDevice;
      }
      @Override
      public int hashCode() {
         // Combines the handles as hServer * 1000 + hDevice, e.g. (2, 5) gives 2005. Pairs such as
         // (1, 0) and (0, 1000) collide at 1000, but equals still tells them apart.
         return hServer * 1000 + hDevice;
      }
      @Override
      public boolean equals(final Object obj) {
         if (obj == null || !(obj instanceof USBDevice.DeviceKey)) {
            return false;
         }
         return ((DeviceKey)obj).hServer == hServer && ((DeviceKey)obj).hDevice == hDevice;
      }
      @Override
      public String toString() {
         return "DeviceKey[device(" + hDevice + ")@server(" + hServer + ")]";
      }
   }
}
