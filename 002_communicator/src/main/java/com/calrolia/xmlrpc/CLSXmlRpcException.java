package com.calrolia.xmlrpc;

/**
 * A failed XML-RPC call: the transport failed or the server answered with a fault. The message is the underlying one.
 */
public class CLSXmlRpcException extends Exception
{
	/**
	 * The cause keeps the library's exception, so a fault can still be inspected.
	 */
	public CLSXmlRpcException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
