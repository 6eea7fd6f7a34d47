package com.calrolia.communicator;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * A REST request of the broker: its command path and its form-encoded parameters
 */
public class CLSRestURL
{
	private String command;
	private final StringBuilder parameters = new StringBuilder();

	public CLSRestURL(String command)
	{
		this.command = command;
	}

	public void addParameter(String name, String value)
	{
		// An ampersand goes only between parameters, never before the first.
		if (parameters.length() > 0)
		{
			parameters.append('&');
		}
		// Names and values are URL-encoded in UTF-8, with a space becoming "+". A null value is
		// sent as "null".
		parameters.append(URLEncoder.encode(name, StandardCharsets.UTF_8)).append('=').append(URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8));
	}

	public void addParameter(String name, boolean value)
	{
		addParameter(name, String.valueOf(value));
	}

	public void addParameter(String name, int value)
	{
		addParameter(name, String.valueOf(value));
	}

	public String getCommand()
	{
		return command;
	}

	/**
	 * Starts another request: the parameters are cleared
	 */
	public void setCommand(String command)
	{
		this.command = command;
		parameters.setLength(0);
	}

	/**
	 * @return the parameters, form-encoded
	 */
	public String getParameters()
	{
		return parameters.toString();
	}

	/**
	 * @return the command with its parameters as query
	 */
	@Override
	public String toString()
	{
		// The question mark appears only when there are parameters. Command "list" with a=1 gives
		// "list?a=1".
		return (parameters.length() == 0 ? command : command + "?" + parameters);
	}
}
