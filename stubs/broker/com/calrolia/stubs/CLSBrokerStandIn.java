/*
 * Stand-in for the Calrolia cloud broker, the REST server that CLSDSCommunicator calls over HTTPS on port 443; the
 * real broker can't be had here. The JDK's HTTPS server on 127.0.0.1, with a self-signed certificate for localhost
 * that keytool makes when it starts, answers the communicator's requests from its state: the users and their desktops
 * read from a JSON file (users.json beside this one), the sessions logged in, each desktop's state as start and stop
 * change it. The clients trust the certificate through -Djavax.net.ssl.trustStore=KEYSTORE and
 * -Djavax.net.ssl.trustStorePassword=changeit.
 *
 * Built into 002_communicator's test classes; started (as root, for port 443) with
 *     java -cp "002_communicator/target/test-classes:002_communicator/target/lib/*" com.calrolia.stubs.CLSBrokerStandIn \
 *         stubs/broker/users.json KEYSTORE
 */
package com.calrolia.stubs;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class CLSBrokerStandIn
{
	public static final int PORT = 443;
	public static final String KEYSTORE_PASSWORD = "changeit";

	private final HttpsServer httpsServer;
	private final JSONArray users;
	private final Map<String, JSONObject> sessions = new HashMap<>();

	/**
	 * @param usersFile the users and their desktops, as /us/list lists them, each user with a password
	 * @param keyStore the key store to make, with the server's self-signed certificate
	 */
	public CLSBrokerStandIn(File usersFile, File keyStore) throws IOException, GeneralSecurityException, InterruptedException
	{
		users = new JSONObject(Files.readString(usersFile.toPath())).getJSONArray("users");

		Files.deleteIfExists(keyStore.toPath());
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "localhost",
				"-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "30",
				"-keystore", keyStore.getPath(), "-storepass", KEYSTORE_PASSWORD).inheritIO().start();
		if (keytool.waitFor() != 0)
		{
			throw new IOException("keytool failed to make " + keyStore);
		}
		KeyStore keys = KeyStore.getInstance(keyStore, KEYSTORE_PASSWORD.toCharArray());
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, KEYSTORE_PASSWORD.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keyManagers.getKeyManagers(), null, null);

		httpsServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
		httpsServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
		httpsServer.createContext("/", this::handle);
		httpsServer.start();
	}

	public void stop()
	{
		httpsServer.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		String query = exchange.getRequestURI().getRawQuery();
		if (exchange.getRequestMethod().equals("POST"))
		{
			query = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		}
		Map<String, String> params = new HashMap<>();
		for (String pair : (query == null ? "" : query).split("&"))
		{
			String[] nameValue = pair.split("=", 2);
			if (nameValue.length == 2)
			{
				params.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8), URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
			}
		}

		String reply = answer(exchange.getRequestURI().getPath(), params);
		byte[] body = (reply == null ? "" : reply).getBytes(StandardCharsets.UTF_8);
		if (reply != null && reply.startsWith("<html>"))
		{
			exchange.getResponseHeaders().set("Content-Type", "text/html");
		}
		exchange.sendResponseHeaders(reply == null ? 404 : 200, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	/**
	 * @return the reply to a request: JSON with its status, or a desktop's connection file; <code>null</code> for an
	 * unknown path
	 */
	private String answer(String path, Map<String, String> params)
	{
		if (path.equals("/session/login"))
		{
			if (!params.containsKey("user_name") || !params.containsKey("password"))
			{
				return error("MISSING_FIELDS");
			}
			for (int i = 0; i < users.length(); i++)
			{
				JSONObject user = users.getJSONObject(i);
				if (user.getString("user_name").equals(params.get("user_name")) && user.getString("password").equals(params.get("password")))
				{
					String sid = UUID.randomUUID().toString();
					sessions.put(sid, user);
					return ok().put("sid", sid).put("uuid", user.getString("uuid")).toString();
				}
			}
			return error("INVALID_CREDENTIALS");
		}

		if (!params.containsKey("sid"))
		{
			return error("MISSING_FIELDS");
		}
		JSONObject user = sessions.get(params.get("sid"));
		if (user == null)
		{
			return error("INVALID_CREDENTIALS");
		}
		switch (path)
		{
			case "/session/logout":
				sessions.remove(params.get("sid"));
				return ok().toString();
			case "/us/list":
				if (!user.getString("uuid").equals(params.get("user_id")))
				{
					return error("NOT_FOUND");
				}
				return ok().put("users", new JSONArray().put(new JSONObject().put("vms", user.getJSONArray("vms")))).toString();
			case "/us/invitations":
				// the broker's pages for the user and for each desktop: plain pages, this broker keeps no invitations
				return page("Invitations of " + user.getString("user_name"), "No invitations.");
			case "/vm/start":
			case "/vm/stop":
			case "/vm/state":
			case "/vm/get":
			case "/vm/view":
			case "/vm/connection":
			case "/vm/configure":
			case "/vm/invite":
				break;
			default:
				return null;
		}

		if (!params.containsKey("uuid"))
		{
			return error("MISSING_FIELDS");
		}
		JSONObject desktop = null;
		JSONArray desktops = user.getJSONArray("vms");
		for (int i = 0; i < desktops.length(); i++)
		{
			if (desktops.getJSONObject(i).getString("uuid").equals(params.get("uuid")))
			{
				desktop = desktops.getJSONObject(i);
			}
		}
		if (desktop == null)
		{
			return error("NOT_FOUND");
		}

		String state = desktop.getString("state");
		switch (path)
		{
			case "/vm/start":
				if (state.equals("stopping"))
				{
					return error("NOT_STOPPED");
				}
				if (state.equals("stopped"))
				{
					desktop.put("state", "starting");
				}
				return ok().toString();
			case "/vm/stop":
				if (state.equals("running") || state.equals("starting"))
				{
					desktop.put("state", "stopping");
				}
				return ok().toString();
			case "/vm/state":
				// a desktop starting or stopping has done so once its state is reported
				desktop.put("state", state.equals("starting") ? "running" : state.equals("stopping") ? "stopped" : state);
				return ok().put("state", state).toString();
			case "/vm/get":
				return ok().put("teradici", desktop.getBoolean("teradici")).toString();
			case "/vm/configure":
				return page("Configure " + desktop.getString("name"), "State: " + state);
			case "/vm/invite":
				return page("Invite a user to " + desktop.getString("name"), "User name:");
			case "/vm/view":
				return ok().put("url", "/vm/connection?sid=" + params.get("sid") + "&uuid=" + desktop.getString("uuid")
						+ "&width=" + params.get("width") + "&height=" + params.get("height")).toString();
			default:
				// the desktop's connection file: an RDP file, or the PCoIP client's command line
				if (desktop.getBoolean("teradici"))
				{
					return "-server " + desktop.getString("address") + " -user " + user.getString("user_name")
							+ " -width " + params.get("width") + " -height " + params.get("height") + "\n";
				}
				return "full address:s:" + desktop.getString("address") + "\r\nusername:s:" + user.getString("user_name")
						+ "\r\ndesktopwidth:i:" + params.get("width") + "\r\ndesktopheight:i:" + params.get("height") + "\r\n";
		}
	}

	private static JSONObject ok()
	{
		return new JSONObject().put("status", "OK");
	}

	private static String page(String title, String text)
	{
		return "<html><body><h1>" + title + "</h1><p>" + text + "</p></body></html>";
	}

	private static String error(String errorType)
	{
		return new JSONObject().put("status", "ERROR").put("error_type", errorType).toString();
	}

	public static void main(String[] args) throws Exception
	{
		new CLSBrokerStandIn(new File(args[0]), new File(args[1]));
		System.out.println("Broker stand-in listening on https://localhost:" + PORT + ", trust store " + args[1]);
	}
}
