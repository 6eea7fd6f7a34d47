/*
 * Stand-in for the Calrolia agent, the XML-RPC server on the desktop that CLSAgentCommunicator calls; the real agent
 * can't be had here. It answers the agent's methods with Apache XML-RPC's stream server, behind the JDK's HTTP server
 * on loopback, from the state they keep: the desktops registered (each user's IPC port), each user's settings as
 * Server.Config.Set stores them and Agent.userSettings returns them, and the session notifications received. After
 * Agent.Stop it answers no more.
 *
 * Built into 002_communicator's test classes; started on a port of 127.0.0.1 with
 *     java -cp "002_communicator/target/test-classes:002_communicator/target/lib/*" com.calrolia.stubs.CLSAgentStandIn 8080
 */
package com.calrolia.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.common.ServerStreamConnection;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfigImpl;
import org.apache.xmlrpc.server.XmlRpcNoSuchHandlerException;
import org.apache.xmlrpc.server.XmlRpcStreamServer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class CLSAgentStandIn extends XmlRpcStreamServer
{
	/** ERROR of a call for a user who has no desktop registered */
	public static final int ERROR_NOT_REGISTERED = 1;

	private final HttpServer httpServer;
	private final Map<String, Integer> desktops = new HashMap<>();
	private final Map<String, Map<String, Object>> settings = new HashMap<>();
	private int nextIpcPort;
	private boolean stopped;

	/** The session notifications received, as "USERNAME EVENT" */
	public final List<String> notifications = new ArrayList<>();

	public CLSAgentStandIn(int port) throws IOException
	{
		setHandlerMapping(method -> this::answer);
		httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		httpServer.createContext("/RPC2", this::handle);
		httpServer.start();
		nextIpcPort = getPort() + 1;
	}

	public int getPort()
	{
		return httpServer.getAddress().getPort();
	}

	/**
	 * Answers one HTTP request with Apache XML-RPC's stream server; after Agent.Stop's answer, the server stops
	 */
	private void handle(HttpExchange exchange) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", "text/xml");
		exchange.sendResponseHeaders(200, 0);
		try
		{
			execute(new XmlRpcHttpRequestConfigImpl(), new ServerStreamConnection()
			{
				public InputStream newInputStream()
				{
					return exchange.getRequestBody();
				}

				public OutputStream newOutputStream()
				{
					return exchange.getResponseBody();
				}

				public void close()
				{
					exchange.close();
				}
			});
		}
		catch (XmlRpcException ex)
		{
			throw new IOException(ex);
		}
		if (stopped)
		{
			httpServer.stop(0);
		}
	}

	@SuppressWarnings("unchecked")
	private synchronized Object answer(XmlRpcRequest request) throws XmlRpcException
	{
		Map<String, Object> params = (request.getParameterCount() == 0 ? Map.of() : (Map<String, Object>) request.getParameter(0));
		String user = (String) params.get("USERNAME");
		Map<String, Object> reply = new HashMap<>();
		reply.put("ERROR", 0);

		switch (request.getMethodName())
		{
			case "Agent.Status":
				return reply;
			case "Agent.Stop":
				stopped = true;
				return reply;
			case "Agent.registerDesktop":
				if (!desktops.containsKey(user))
				{
					desktops.put(user, nextIpcPort++);
				}
				reply.put("IPC_PORT", desktops.get(user));
				return reply;
			case "Agent.unregisterDesktop":
			case "Agent.userSettings":
			case "Agent.SessionNotification":
			case "Server.Config.Set":
				break;
			default:
				throw new XmlRpcNoSuchHandlerException("No such method: " + request.getMethodName());
		}

		if (!desktops.containsKey(user))
		{
			reply.put("ERROR", ERROR_NOT_REGISTERED);
			reply.put("ERROR_TEXT", "User(" + user + ") has no desktop registered");
			return reply;
		}

		switch (request.getMethodName())
		{
			case "Agent.unregisterDesktop":
				desktops.remove(user);
				break;
			case "Agent.userSettings":
				reply.putAll(settings.getOrDefault(user, Map.of()));
				break;
			case "Agent.SessionNotification":
				notifications.add(user + " " + params.get("NOTIFICATION_EVENT"));
				break;
			default:
				Map<String, Object> userSettings = settings.computeIfAbsent(user, name -> new HashMap<>());
				userSettings.putAll(params);
				userSettings.remove("USERNAME");
				userSettings.remove("CALL_GUID");
		}
		return reply;
	}

	public static void main(String[] args) throws IOException
	{
		CLSAgentStandIn agent = new CLSAgentStandIn(Integer.parseInt(args[0]));
		System.out.println("Agent stand-in listening on 127.0.0.1:" + agent.getPort());
	}
}
