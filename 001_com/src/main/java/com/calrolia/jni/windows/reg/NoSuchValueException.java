package com.calrolia.jni.windows.reg;

import com.calrolia.jni.windows.APIException;

/**
 * Exception thrown when a value is not found.
 *
 */
public class NoSuchValueException extends APIException {
   /**
    * Constructor.
    */
   public NoSuchValueException() {
      super();
   }
   
   /**
    * Constructor.
    * 
    * @param msg Error message.
    */
   public NoSuchValueException(final String msg) {
      // Uses a fixed error code of 2 when no registry error is given.
      super(msg, 2);
   }
   
   /**
    * Constructor.
    * 
    * @param msg Error message.
    * @param regErr Windows registry error.
    */
   public NoSuchValueException(final String msg, 
         final int regErr) {
      super(msg, regErr);
   }
}
