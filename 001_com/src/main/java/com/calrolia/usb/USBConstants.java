/*
 * Groups the integer codes used across the USB redirection layer: server connection results,
 * connection mode and IP filter bits, device states, device option flags, platform identifiers and
 * error codes. Fields declared in an interface are implicitly public, static and final. Any class
 * can read them, and implementing types inherit them without a qualifier. USBDevice.unshare
 * compares a USBException error code against two of the error constants here.
 */
package com.calrolia.usb;

/**
 * USB definitions for various Calrolia USB redirection entities.
 *  
 */
public interface USBConstants {
   /** USB redirection server is connected to a callback agent. */
   static final int ServerConnected       = 0x0000;
   /** USB redirection server is disconnected from a callback agent. */
   static final int ServerDisconnected    = 0x0001;
   /** The remote agent is blacklisted by this local server. */
   static final int ServerInBlackList     = 0x0002;
   /** Platform conflict with the remote agent. */
   static final int ServerPlatformConflict= 0x0003;
   /** Remote agent version is incompatible. */
   static final int ServerVersionConflict = 0x0004;
   /** The maximum allowable connections to the local USB redirection server 
    * has been reached. */
   static final int ServerPoolFull        = 0x0005;

   /**
    * Connection mode bits: masking a mode value with ConnectionModeMask keeps bit 0, which is 0
    * for NormalMode and 1 for AutoMode; for example 0x0003 & 0x0001 gives 1, AutoMode.
    * CallbackEnabled and CallbackMode share the value 0x0002, so either name tests the same bit.
    */
   static final int ConnectionModeMask    = 0x0001;
   static final int NormalMode            = 0x0000;
   static final int AutoMode              = 0x0001;
   static final int CallbackEnabled       = 0x0002;
   static final int CallbackMode          = 0x0002;
   /**
    * IP filter bits: IPFilterModeMask isolates 0x0008, which reads as IPFilterOnlyDeny when clear
    * and IPFilterOnlyAllow when set; IPFilterDisabled (0x0004) and RDPClient (0x0010) each occupy
    * a bit of their own.
    */
   static final int IPFilterDisabled      = 0x0004;
   static final int IPFilterModeMask      = 0x0008;
   
   static final int IPFilterOnlyDeny      = 0x0000;
   static final int IPFilterOnlyAllow     = 0x0008;
   static final int RDPClient             = 0x0010;
   
   /**
    * Device state codes run consecutively from 0 to 11 (0x000B), so each name has a distinct
    * value.
    */
   static final int UsbDevice             = 0x0000;
   static final int UsbDeviceUnknown      = 0x0001;
   static final int UsbDeviceInit         = 0x0002;
   static final int UsbDeviceAvailable    = 0x0003;
   static final int UsbDeviceBusy         = 0x0004;
   static final int UsbDeviceNotPlugged   = 0x0005;
   static final int UsbDeviceConnected    = 0x0006;
   static final int UsbDeviceDisconnected = 0x0007;
   static final int UsbDeviceNotAvailable = 0x0008;
   static final int UsbDeviceInactive     = 0x0009;
   static final int UsbDeviceNotShared    = 0x000A;
   static final int UsbDeviceDeInit       = 0x000B;
   
   static final int MaxUSBServersValue    = 0x0040;
   
   /**
    * Device option flags are distinct single bits from 0x0001 to 0x0020, so they can be combined
    * with | and tested with &; for example AutoPlugDevice | SharedDevice is 0x0009, and 0x0009 &
    * ExcludeDevice is 0.
    */
   static final int AutoPlugDevice        = 0x0001;
   static final int ExcludeDevice         = 0x0002;
   static final int UseInactiveTimeout    = 0x0004;
   static final int SharedDevice          = 0x0008;
   static final int SerialNumberPresent   = 0x0010;
   static final int NickNamePresent       = 0x0020;
   
   /**
    * Platform identifiers: the 32-bit Windows names sit at 0x0050 to 0x0053, the 64-bit ones at
    * 0x0070 to 0x0072 and Linux at 0x0090.
    */
   static final int Windows2000           = 0x0050;
   static final int WindowsXP             = 0x0051;
   static final int Windows2003           = 0x0052;
   static final int WindowsVista          = 0x0053;
   static final int WindowsXP64           = 0x0070;
   static final int Windows200364         = 0x0071;
   static final int WindowsVista64        = 0x0072;
   static final int Linux                 = 0x0090;
   
   /**
    * Error codes here follow their own small sequential numbering starting at 0, so for example
    * ERROR_FILE_NOT_FOUND is 12 in this list. Value 8 has no name.
    */
   static final int ERROR_SUCCESS         = 0;      
   static final int ERROR_ACCESS_DENIED   = 1;  
   static final int SYNC_ERROR            = 0x00000003;  
   static final int ERROR_DEVICE_STATE    = 4;   
   static final int ERROR_UNBIND_DEVICE   = 5;   
   static final int ERROR_BIND_DEVICE     = 6;  
   static final int ERROR_INVALID_PARAMETER = 7;  
   
   /**
    * USBDevice.unshare ignores a failure whose code is this value (9) or ERROR_FILE_NOT_FOUND (12)
    * and rethrows every other code.
    */
   static final int ERROR_DEVICE_REINITIALIZATION_NEEDED = 9;
   static final int ERROR_LICENSE_QUOTA_EXCEEDED = 10;
   static final int ERROR_ALREADY_EXISTS  = 11;
   static final int ERROR_FILE_NOT_FOUND  = 12;
   static final int ERROR_INVALID_STATE   = 13;
   static final int ERROR_DEVICE_NOT_AVAILABLE = 14;
   static final int ERROR_DEVICE_IN_USE   = 15;
   static final int ERROR_DEVICE_NOT_CONNECTED = 16;
   static final int ERROR_TIMEOUT         = 17;
   static final int ERROR_CRC             = 18;
   static final int ERROR_FILE_OFFLINE    = 19;
   static final int ERROR_CONNECTION_COUNT_LIMIT = 20;
   static final int RPC_X_WRONG_ES_VERSION = 21;
   static final int ERROR_OLD_WIN_VERSION = 22;
   static final int ERROR_CONNECTION_REFUSED = 23;
   static final int ERROR_INVALID_HANDLE  = 24;
   static final int ERROR_ALREADY_REGISTERED = 25;
   static final int ERROR_INVALID_ACCESS  = 26;
   static final int ERROR_DEVICE_DOES_NOT_EXIST = 27;
   static final int ERROR_INVALID_FUNCTION = 28;
   static final int ERROR_DEV_NOT_FOUND   = 29;
   static final int ERROR_BAD_COMMAND    = 30;
   static final int ERROR_SERVICE_CANNOT_ACCEPT_CTRL = 31;
   static final int ERROR_PARTIAL_COPY   = 32;
   static final int ERROR_IPC            = 33;
   static final int ERROR_MUTEX          = 34;
   static final int ERROR_INIT_STATUS_NEEDED    = 35;
   static final int ERROR_ALREADY_INITIALIZED   = 36;
   static final int ERROR_INSTALL_PACKAGE_VERSION = 37; 
   static final int ERROR_TOO_MANY_SESS = 38;
   static final int ERROR_CALLBACK_SUPPLIED_INVALID_DATA = 39;
   /**
    * Shares the value 39 with ERROR_CALLBACK_SUPPLIED_INVALID_DATA, the highest code listed, so it
    * matches the last code only while no higher one is added.
    */
   static final int ERROR_MAX_VALUE       = 39;
}
