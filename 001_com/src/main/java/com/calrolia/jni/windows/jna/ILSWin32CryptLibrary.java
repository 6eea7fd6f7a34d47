package com.calrolia.jni.windows.jna;

import com.sun.jna.Memory;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.WString;
import com.sun.jna.platform.win32.Crypt32;

import java.util.Arrays;
import java.util.List;

/**
 * These declarations take raw Pointers, so callers pass the memory of a DATA_BLOB they have
 * written themselves.
 */
public interface ILSWin32CryptLibrary extends Crypt32 {
	boolean CryptProtectData (
		Pointer pDataIn, // where the original data is as a DATA_BLOB
		WString pszDataDescr, // description of the data, may be null
		Pointer pOptionalEntropy, // pointer to additional salt as a DATA_BLOB
		Pointer pvReserved, // reserved but interface requires the param
		Pointer pPromptStruct, // info desribing the UI presentation to use during the call
		NativeLong dwFlags, // flags used to control the process
		Pointer pDataOut // where the encrypted data is described as a DATA_BLOB
    );

	boolean CryptUnprotectData(
			Pointer pDataIn, // where the encrypted data is as a DATA_BLOB
			WString pszDataDescr, // description of the data, may be null
			Pointer pOptionalEntropy, // pointer to additional salt as a DATA_BLOB
			Pointer pvReserved, // reserved but interface requires the param
			Pointer pPromptStruct, // info desribing the UI presentation to use during the call
			NativeLong dwFlags, // flags used to control the process
			Pointer pDataOut // where the decrypted data is described as a DATA_BLOB
	    );
		 
	/**
	 * JNA lays out fields in getFieldOrder() order, which must stay size first, then pointer.
	 * NativeLong is 32 bits on Windows, matching DWORD.
	 */
	public static class DATA_BLOB extends Structure {

		public NativeLong cbSize; //  data blob length in bytes
		public Pointer cbData; // pointer to the blob's data

		public DATA_BLOB(byte[] bData) {
			if (bData == null) {
		    	  // A null array gives an empty blob, used as an output that the native call
		    	  // fills.
		    	  cbSize = new NativeLong(0);
				  cbData = Pointer.NULL;
			} else {
		    	  // The Memory is owned by this object and is released once it becomes
		    	  // unreachable, so the blob must stay referenced through the native call.
		    	  cbData = new Memory(bData.length); // allocates a pointer to a memory area
				  cbData.write(0, bData, 0, bData.length); // copies the data to the memory area
				  cbSize = new NativeLong(bData.length);
			}
		}

		@Override
		protected List getFieldOrder() {
			return Arrays.asList(new String[] { "cbSize", "cbData"});
		}
	}
}
