package com.calrolia.xmlrpc;

import java.util.Map;

/**
 * A value of an XML-RPC call: a reply, or a member of a struct
 */
public class CLSXmlRpcValue
{
	private final Object value;

	public CLSXmlRpcValue(Object value)
	{
		this.value = value;
	}

	public boolean isValid()
	{
		return value != null;
	}

	/**
	 * @return <code>true</code> when a reply holds no value
	 */
	public boolean isError()
	{
		// The exact opposite of isValid: a null value.
		return value == null;
	}

	public String getLastErrorText()
	{
		return isError() ? "no value in the reply" : null;
	}

	public boolean isStruct()
	{
		return value instanceof Map;
	}

	@SuppressWarnings("unchecked")
	public CLSXmlRpcStruct structValue()
	{
		// Call only after isStruct. A value that is not a map fails the cast, and the map is
		// wrapped, not copied.
		return new CLSXmlRpcStruct((Map<String, Object>) value);
	}

	public boolean isInteger()
	{
		return value instanceof Integer;
	}

	public int intValue()
	{
		// Fails on null or on any value that is not an Integer, so check isInteger first.
		return ((Integer) value).intValue();
	}

	public String stringValue()
	{
		return (value == null ? null : value.toString());
	}
}
