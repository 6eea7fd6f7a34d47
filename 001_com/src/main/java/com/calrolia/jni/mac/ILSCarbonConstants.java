package com.calrolia.jni.mac;

/**
 * The constants used by the Mac Carbon APIs.
 * 
 */
public interface ILSCarbonConstants {

	/**
	 * As an int, 0xFFFFFFFF is -1, the same bit pattern as kCGEventSourceStatePrivate.
	 */
	int kCGAnyInputEventType = 0xFFFFFFFF;
	int kCGEventSourceStatePrivate = -1;
	int kCGEventSourceStateCombinedSessionState = 0;
	int kCGEventSourceStateHIDSystemState = 1;
}
