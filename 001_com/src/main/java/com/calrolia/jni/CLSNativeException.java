package com.calrolia.jni;

/** Exceptions to hold user-friendly native exceptions */
public class CLSNativeException extends Exception {

	/** Whether the message, cause and stack trace are taken from the wrapped cause. */
	private boolean bEmulate;
	
	/**
	 * Constructor
	 * 
	 * @param message
	 *            The exception message
	 * @param cause
	 *            The exception cause
	 * @param bEmulateCause
	 *            Whether the message and cause information should be taken from the cause.
	 */
	public CLSNativeException(String message, Throwable cause, boolean bEmulateCause) {
		// With emulation on, getMessage and getCause read through the cause passed here, so it
		// must be the same object later given to emulate.
		super(message, cause);
		if (cause != null && bEmulateCause) {
			emulate(cause);
		}
	}
	
	/**
	 * Constructor which will extract the message and cause information from the throwable.
	 * 
	 * @param cause
	 *            The exception cause
	 * @param bEmulateCause
	 *            Whether the message and cause information should be taken from the cause.
	 */
	public CLSNativeException(Throwable cause, boolean bEmulateCause) {
		// Without emulation the message is the cause's toString, as for any Throwable built from a
		// cause alone.
		super(cause);
		if (cause != null && bEmulateCause) {
			emulate(cause);
		}
	}

	/**
	 * Constructor
	 * 
	 * @param message
	 *            The exception message
	 */
	public CLSNativeException(String message) {
		super(message);
	}
	
	
	/** Constructor which will extract the message and cause information from the throwable. */
	public CLSNativeException(Throwable cause) {
		super(cause);
		
		// Emulate the cause
		if(cause != null) {
			emulate(cause);
		}
	}
	
	protected CLSNativeException() {
		bEmulate = false;
	}
	
	protected void emulate(Throwable cause) {
		if(cause == null) {
			throw new NullPointerException("Cannot emulate a null cause");
		}
		bEmulate = true;
		this.setStackTrace(cause.getStackTrace());
	}

	@Override
	public String getMessage() {
		return (bEmulate ? super.getCause().getMessage() : super.getMessage());
	}
	
	@Override
	public Throwable getCause() {
		// When emulating, the wrapped cause is hidden: the chain goes on with the cause's own
		// cause.
		return (bEmulate ? super.getCause().getCause() : super.getCause());
	}
}
