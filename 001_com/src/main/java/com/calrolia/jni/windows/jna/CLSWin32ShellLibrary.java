package com.calrolia.jni.windows.jna;

import com.calrolia.jni.CLSNativeManager;

/**
 * CLSWin32ShellLibrary uses JNA to retrieve 
 * platform-specific facilities from shell32.
 **/
public class CLSWin32ShellLibrary implements ILSWin32ShellConstants {
	public static String getFolderPath(int constant) {
		ILSWin32ShellLibrary dll = CLSNativeManager.getWindowsLibraries().getShellLibrary();
		// 512 chars is more than the MAX_PATH path SHGetFolderPath writes; any HRESULT other than
		// S_OK yields null.
		char[] pszString = new char[512]; // 512 characters max
		if (dll.SHGetFolderPath(
			null, // hwndOwner
			constant, // nFolder,
		    null, // hToken
		    null, // dwFlags
            pszString // LPTSTR pszPath
        ).longValue() != 0) // S_OK
			return null;
        
		return new String(pszString, 0, getStrlen(pszString));
	}
	
	private static int getStrlen(char[] data) {
		// This scans to the first '\0' character.
		int pos = 0;
		while (data[pos] != 0)
			pos++;
		return pos;
	}
}
