package com.calrolia.xmlrpc;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * An XML-RPC struct: the parameters of a call, or a reply. A reply's error code is its ERROR member, and its
 * error text the ERROR_TEXT member.
 */
public class CLSXmlRpcStruct
{
	/** Length of the call GUID sent with each call */
	public static final int callUUIDLength = 8;

	/**
	 * The map is not copied, so changes made through the struct or through the caller's map show
	 * in both.
	 */
	private final Map<String, Object> data;

	public CLSXmlRpcStruct()
	{
		this(new HashMap<String, Object>());
	}

	public CLSXmlRpcStruct(Map<String, Object> data)
	{
		this.data = data;
	}

	public void setArgument(String name, String value)
	{
		data.put(name, value);
	}

	public void setArgument(String name, int value)
	{
		data.put(name, value);
	}

	/**
	 * Sets a member of any XML-RPC type; a struct is stored as its data
	 */
	public void setArgumentAsObject(String name, Object value)
	{
		// A nested struct is stored as its map, the type the library sends as a struct.
		data.put(name, (value instanceof CLSXmlRpcStruct ? ((CLSXmlRpcStruct) value).getData() : value));
	}

	public CLSXmlRpcValue getArgument(String name)
	{
		return new CLSXmlRpcValue(data.get(name));
	}

	public Set<Map.Entry<String, Object>> entries()
	{
		return data.entrySet();
	}

	public boolean hasError()
	{
		// True only when ERROR is an Integer. An absent member or another type counts as no error.
		// getErrorCode should be called only after this returns true.
		return getArgument("ERROR").isInteger();
	}

	public int getErrorCode()
	{
		return getArgument("ERROR").intValue();
	}

	public String getErrorText()
	{
		return getArgument("ERROR_TEXT").stringValue();
	}

	public Map<String, Object> getData()
	{
		return data;
	}
}
