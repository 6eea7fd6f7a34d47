package com.calrolia.xmlrpc;

import java.net.URL;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

/**
 * XML-RPC client of one server, over Apache XML-RPC
 */
public class CLSXmlRpcClient
{
	private final XmlRpcClient client = new XmlRpcClient();
	private URL serverURL;

	/**
	 * Must be called before execute or getPort. Each call replaces the configuration. getPort
	 * returns -1 when the URL has no port.
	 */
	public void initialize(URL url)
	{
		serverURL = url;
		XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
		config.setServerURL(url);
		client.setConfig(config);
	}

	public URL getServerURL()
	{
		return serverURL;
	}

	public int getPort()
	{
		return serverURL.getPort();
	}

	/**
	 * Calls a method of the server
	 * @param method method name
	 * @param params the struct passed as the only parameter, or <code>null</code> for none
	 * @return the value the server returned
	 * @throws CLSXmlRpcException when the call fails or the server answers with a fault
	 */
	public CLSXmlRpcValue execute(String method, CLSXmlRpcStruct params) throws CLSXmlRpcException
	{
		try
		{
			// A null struct sends no parameters. Otherwise the struct's map is sent as the single
			// parameter.
			return new CLSXmlRpcValue(client.execute(method, (params == null ? new Object[0] : new Object[] { params.getData() })));
		}
		catch (XmlRpcException ex)
		{
			// The library's message is kept unchanged.
			throw new CLSXmlRpcException(ex.getMessage(), ex);
		}
	}
}
