/*
 * Exception for failed Windows API native calls that carries an int error code alongside the
 * message and cause handed to CLSNativeException; constructors that receive no code store -1.
 */
package com.calrolia.jni.windows;

import com.calrolia.jni.CLSNativeException;

/**
 * Exception thrown from windows API calls native calls.
 */
public class APIException extends CLSNativeException 
{

   /**
    * Holds -1 when no code was supplied; setErrorCode can replace it after construction.
    */
   private int errorCode;

   public APIException(Throwable cause, String msg, int errorCode) 
   {
      super(msg, cause, false);
      this.errorCode = errorCode;
   }

   public APIException(Throwable cause, int errorCode) 
   {
      super(cause, false);
      this.errorCode = errorCode;
   }

    public APIException(Throwable cause, String msg) 
    {
      super(msg, cause, false);
      this.errorCode = -1;
    }
   
    /**
     * bEmulate goes unchanged to the superclass; the cause-only constructor passes true, while
     * those taking a message or code pass false.
     */
    public APIException(Throwable cause, boolean bEmulate) 
    {
      super(cause, bEmulate);
      this.errorCode = -1;
    }
   
    public APIException(Throwable cause) 
    {
      super(cause, true);
      this.errorCode = -1;
    }

    /**
     * Passes no message or cause to the superclass.
     */
    public APIException(int errorCode) 
    {
        this.errorCode = errorCode;
    }
    
    public APIException(String msg) 
    {
      super(msg);
      this.errorCode = -1;
    }
    
    public APIException(String msg, int errorCode) 
    {
      super(msg);
      this.errorCode = errorCode;
    }
    
    public APIException() 
    {
       this.errorCode = -1;
   }
    
   public int getErrorCode() 
   {
      return errorCode;
   }

   public void setErrorCode(int errorCode) {
      this.errorCode = errorCode;
   }
   
   /**
    * Reports whether a cause Throwable is attached, judged only by getCause.
    */
   public boolean hasException() 
   {
      return this.getCause() != null;
   }
}
