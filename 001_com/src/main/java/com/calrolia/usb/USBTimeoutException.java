/*
 * Timeout error that keeps the device involved and, optionally, the endpoint. The endpoint is null
 * for every constructor that does not take one, and the cause is set only by the constructors that
 * receive one.
 */
package com.calrolia.usb;

public class USBTimeoutException extends USBException {

	private final USBDevice src;
	private final Object endpoint;

	public USBTimeoutException(USBDevice src, Object endpoint, String msg, Throwable t) {
		super(msg, t);
		this.src = src;
		this.endpoint = endpoint;
	}

	public USBTimeoutException(USBDevice src, String msg, Throwable t) {
		super(msg, t);
		this.src = src;
		this.endpoint = null;
	}

	public USBTimeoutException(USBDevice src, Object endpoint, String msg) {
		super(msg);
		this.src = src;
		this.endpoint = endpoint;
	}

	public USBTimeoutException(USBDevice src, String msg) {
		super(msg);
		this.src = src;
		this.endpoint = null;
	}

	public USBTimeoutException(USBDevice src, Throwable cause) {
		this(src);
		// initCause succeeds here because the delegated constructor set no cause. Throwable
		// rejects a second call to initCause.
		super.initCause(cause);
	}

	public USBTimeoutException(USBDevice src) {
		super();
		this.src = src;
		this.endpoint = null;
	}

	public USBDevice getSource() {
		return this.src;
	}

	public Object getEndpoint() {
		return this.endpoint;
	}

}
