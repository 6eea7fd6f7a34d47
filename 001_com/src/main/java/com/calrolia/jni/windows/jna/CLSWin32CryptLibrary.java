package com.calrolia.jni.windows.jna;

import com.calrolia.jni.CLSNativeException;
import com.calrolia.jni.CLSNativeManager;
import com.sun.jna.NativeLong;
import com.sun.jna.platform.win32.Crypt32Util;

import java.util.Formatter;

/**
 * CLSWin32CryptLibrary provides crypto functions built on the
 * Win32 crypt32 library.
 */
public class CLSWin32CryptLibrary {
	/** Bitmask value for CryptProtectData/CryptUnprotectData: The UI will not be presented for this operation */
	public static final int CRYPT_UI_FORBIDDEN = 0x1;
	/** Bitmask value for CryptProtectData/CryptUnprotectData: local machine */
	public static final int CRYPT_LOCAL_MACHINE = 0x4;

	/** Bitmask value for CryptProtectData/CryptUnprotectData */
	public static final int CRYPT_FLAGS = CRYPT_UI_FORBIDDEN;

	/**
	 * Returns a 3-digit string of the form XY0, where X,Y are the
	 * 2 hexadecimal digits of the argument b (i.e. in the range [0x00 - 0xFF]).
	 * A trailing zero is always appended to the 2 hex digits.
	 * 
	 * @param b a byte value whose 2 hex digits (possibly 
	 * including one leading 0x0 digit) are to be converted to string.
	 * @return a 3-digit string containing the 2 hex digits
	 * of the argument value followed by a zero (0). 
	 */
	private static String toHex(byte b) {
		// For b = 0x0F the format gives "0F" and the loop appends one "0", giving "0F0"; the
		// result is always three characters.
		String hex = String.format("%02X", b);
		while (hex.length() < 3)
			hex += "0";
		return hex;
	}

	/** Hexadecimal characters */
	private final static String hexChars = "0123456789ABCDEF";
	
	/**
	 * Returns the hexadecimal value (as a byte value) encoded by the 
	 * contiguous hex digits at this string's position given by the 
	 * second argument.
	 * 
	 * @param hexString a string whose contiguous characters
	 * at the specified position form a number in hexadecimal notation.
	 * @param fromPosition the position in the specified string from which
	 * the hexadecimal string begins.
	 * @return the hexadecimal value encoded by the hexadecimal characters
	 * at the specified position in the given string
	 */
	private static byte fromHex(String hexString, int fromPosition) {
		// A position at or past the end decodes as 0 instead of throwing.
		if (fromPosition >= hexString.length())
			return 0;
		
		char ch = hexString.charAt(fromPosition);
		int result = 0;
		
		// Only the upper-case digits in hexChars count; any other character, lower case included,
		// adds nothing instead of failing.
		if (ch != '0') {
			int hex = hexChars.indexOf(ch);
			if (hex > 0)
				result += hex * 16;
		}
		
		// A lone last digit is decoded as the high nibble only, with a low nibble of 0.
		if (fromPosition + 1 < hexString.length()) {
			ch = hexString.charAt(fromPosition + 1);
			int hex = hexChars.indexOf(ch);
			if (hex >= 0)
				result += hex;
		}
		
		// Values above 127 wrap into negative bytes, e.g. "FF" gives 255 and then (byte) -1.
		return (byte) result;
	}
	
	/**
	 * Returns a hexadecimal string representation of the specified 
	 * byte array.  The returned string is a multiple of 2 characters
	 * long, and is encoded as the concatenation of the hexadecimal
	 * representation of every byte of the argument byte array.
	 * @param bytes the array of bytes to be translated to a readable format
	 * @return a hexadecimal string representation of the argument byte array
	 */
	private static String toHexString(byte[] bytes) {
	    StringBuilder buf = new StringBuilder();
	    try (Formatter formatter = new Formatter(buf)) {
	       for (byte b : bytes) {
	           // Formatter prints a negative byte as its unsigned value, so (byte) -1 becomes "FF"
	           // and the result is always 2 * bytes.length characters.
	           formatter.format("%02X", b);
	       }
	    }
	    return buf.toString();
	}
	
	/**
     * Returns the byte array representation of the hexadecimal string
     * provided per the method's argument
     * @param strHex a hexadecimal string
	 * @return the byte array representation 
     * of the hexadecimal string provided per the method's argument
	 */
	private static byte[] toByteArray(String strHex) {
        try {
        	int numChars = strHex.length();
        	// For example, "ABC" yields the single byte 0xAB.
        	if ( (numChars % 2) == 1) {
			    // odd length: ignore the last char
        		numChars--;
        	}
		    byte[] bytes = new byte[numChars / 2]; // 2x hex digits required to represent a byte
	        for (int i = 0; i < numChars; i+=2 ) {
	            bytes[i/2] = fromHex(strHex, i);
	        }
	        return bytes;
         } catch (Exception e) {
             // This also covers a null argument, whose NullPointerException is rethrown as
             // IllegalArgumentException.
             throw new IllegalArgumentException ("Unable to convert hex string (" + strHex + ") to byte array", e);
         }
    }

	/**
	 * Encrypts the argument raw data into a hexadecimal string with
	 * 2 hex digits per byte. 
	 * The string returned is a multiple of 2 digits long and represents
	 * the encrypted data equivalent to what is encrypted by the Win32 crypt32
	 * library.
	 * 
	 * @param rawData data to be encrypted
	 * @param dataDesc null or descriptive string of raw data used for disambiguation
	 * @return the encrypted raw data into a hexadecimal string
	 * representation.
	 */
	public static String encrypt(String rawData, String dataDesc) throws Exception {
		if (rawData == null)
			throw new NullPointerException("cannot encrypt a null string");

		// The UTF-16LE encoding here must match the decoding in decrypt(), or round trips return
		// garbled text.
		byte[] encryptedData = Crypt32Util.cryptProtectData(rawData.getBytes("UTF-16LE"), null, 0, dataDesc, null);
		return toHexString(encryptedData);
	}

	/**
	 * Returns the original data used to produce the input hex string
	 * provided the method's argument.
	 * 
	 * @param encryptedData a hexadecimal string with 2 hex digits
	 * per byte, multiple of 2
	 * @return the original data that used to produce the input hex
	 * string provided the method's argument
	 * @throws CLSNativeException on any error involving the Windows
	 * API calls.
	 */
	public static String decrypt(String encryptedData) throws CLSNativeException {

		if (encryptedData == null)
			throw new NullPointerException("cannot decrypt a null string");

		ILSWin32CryptLibrary crypt = 
				CLSNativeManager.getWindowsLibraries().getCryptLibrary();
		ILSWin32KernelLibrary kernel = 
				CLSNativeManager.getWindowsLibraries().getKernelLibrary();

		if (crypt == null || kernel == null)
			throw new CLSNativeException ("Unable to load the Win32 crypto32.dll or kernel32.dll");

		byte[] decodedBytes = toByteArray(encryptedData);
		ILSWin32CryptLibrary.DATA_BLOB dataOut = null;

		try {
			ILSWin32CryptLibrary.DATA_BLOB dataIn = new ILSWin32CryptLibrary.DATA_BLOB(decodedBytes);
			// write() copies the Java fields into the structure's native memory; without it the
			// native call would see an empty blob.
			dataIn.write();
			// The output blob starts empty (size 0, null pointer), and CryptUnprotectData fills it
			// with memory it allocates.
			dataOut = new ILSWin32CryptLibrary.DATA_BLOB(null);
			dataOut.write();

			// Calls through the same crypt library instance are serialized across threads.
			synchronized (crypt) {
				boolean bResult = 
				    crypt.CryptUnprotectData(dataIn.getPointer(), null, null, null, null, 
					new NativeLong(CRYPT_FLAGS), dataOut.getPointer());

			    // false means failure
			    if (!bResult)
				    throw new Exception ("Error decrypting provided data string: native call reported an error, error " + kernel.GetLastError());
			
			    // read() copies the native results back into cbSize and cbData; without it both
			    // keep their initial empty values.
			    dataOut.read();
			} // end synchronized (crypt)

		    // An empty result is treated as a failure, so an empty plaintext cannot be returned.
		    if (dataOut.cbSize == null || dataOut.cbSize.intValue() <= 0)
			    throw new Exception ("Error encrypting provided data string: no encrypted data was returned, error " + kernel.GetLastError());

		    byte[] bytes = new byte[dataOut.cbSize.intValue()];
		    dataOut.cbData.read(0, bytes, 0, bytes.length);
		    return new String(bytes, 0, bytes.length, "UTF-16LE");
		} catch (Exception e) {
			// Every failure above, including the encoding lookup, reaches the caller as a
			// CLSNativeException.
			throw new CLSNativeException(e);
		} finally {
			// The buffer is released in finally on success and on failure; any Throwable here is
			// swallowed so cleanup never replaces the original exception.
			try {
		        // LocalFree the cbData field (the decrypted data) in the dataOut structure
			    if (kernel != null)
			    synchronized(kernel) {
			  	    if (dataOut != null)
			  	        kernel.LocalFree(dataOut.cbData);
			    }
			} catch (Throwable t) {
				// noop
			}
		}

	}

}
