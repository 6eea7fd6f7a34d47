package com.calrolia.usb;

import com.calrolia.jni.CLSNativeException;

/**
 * USB exception.
 */
public class USBException extends CLSNativeException {
    private final int code;
    private final int extra;

    public USBException(String message, Throwable cause) {
        super(message, cause, false);
        // Both codes stay zero, so getMessage returns the message unchanged and checkedErrorString
        // returns an empty string.
        this.code = this.extra = 0;
    }
    
    public USBException(String message, int errorCode, int extraErrorCode) {
        super(message);
        this.code  = errorCode;
        this.extra = extraErrorCode;
    }
    
    public USBException(String message, int errorCode) {
        // The extra code defaults to zero, which toErrorString leaves out.
        this(message, errorCode, 0);
    }

    public USBException(String message) {
        this(message, 0, 0);
    }

    public USBException() {
        this(null, 0, 0);
    }

    @Override
    public String getMessage() {
        // the error code isn't zero and the message doesn't already contain this info, append it to its end
        if (code!=0 && !super.getMessage().contains("USBRDR_ERROR"))
            return super.getMessage() + ", " + toErrorString();
        return super.getMessage();
    }

    public int getErrorCode() {
        return code;
    }
    
    public int getExtraErrorCode() {
        return extra;
    }    

    public String toErrorString() {
        // For example, code 5 with extra 3 gives the error text followed by " (error 5), extra
        // error 3"; with extra 0 nothing is added.
        return String.format("%s (error %d)%s", USBManager.getErrorString(code), code,
                extra!=0 ? ", extra error " + extra : "");
    }
    
    /**
     * Returns the USB error string with the error code if the error code
     * isn't zero, else returns an empty string.  If <code>prefix1</code> isn't 'null' and
     * the error code is different from 0, then <code>prefix1</code> prepends the string
     * representation of the error code.
     * @param prefix1 - text to put before the error string, or null
     */
    public String checkedErrorString(String prefix1) {
        // A zero code means no error, so the result can be appended unconditionally.
        if (this.code==0) return "";
        
        return prefix1 == null ? toErrorString() : prefix1 + toErrorString();
    }
    
    /**
     * Returns the USB error string with the error code if the error code
     * isn't zero, else returns an empty string.
     */
    public String checkedErrorString() {
        return checkedErrorString(null);
    }
}
