/*
 * Sends requests to an agent service over XML-RPC and turns its replies into booleans, settings
 * objects or null. The constructor builds one client aimed at the /RPC2 path of the given host,
 * and every public call goes through executeXmlRpcMethod, which adds a CALL_GUID, runs the request
 * and sorts the reply into success or failure. Failures are reported by returning false or null
 * and by filling the caller's optional CLSErrorInfo with a code and text. Most calls tag their
 * trace lines with the same GUID they send, so client and agent logs can be matched.
 */
package com.calrolia.communicator;

import com.calrolia.util.CLSErrorInfo;
import com.calrolia.util.CLSRefPtr;
import com.calrolia.util.CLSStringUtils;
import com.calrolia.util.CLSUtils;
import com.calrolia.util.logging.CLSLog;
import com.calrolia.util.logging.CLSLogHolder;
import com.calrolia.xmlrpc.CLSXmlRpcClient;
import com.calrolia.xmlrpc.CLSXmlRpcException;
import com.calrolia.xmlrpc.CLSXmlRpcStruct;
import com.calrolia.xmlrpc.CLSXmlRpcValue;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Holds a single XML-RPC client; because both executeXmlRpcMethod overloads are synchronized,
 * requests from different threads run one at a time on this instance.
 */
public class CLSAgentCommunicator extends CLSLogHolder
{
	// --------------------------------------------------------------------------------------------------------

	public static final int ERROR_NETWORK_ERROR     = -1;
	/**
	 * Set when the exception text contains "no such method"; any other exception gives
	 * ERROR_NETWORK_ERROR.
	 */
	public static final int ERROR_METHOD_NOT_FOUND = -506;
	/**
	 * A reply whose error code equals this value is treated as success even though it carries an
	 * error field.
	 */
	public static final int ERROR_SUCCESS           = 0;

	// --------------------------------------------------------------------------------------------------------

	public static class CLSUserSettings
	{
		public String  username;
		/**
		 * Stays null when the agent's reply has no IDLE_TIMEOUT, so callers can tell "not sent"
		 * from a real value.
		 */
		public Integer idleTimeout = null;
		/**
		 * Stays empty when the reply has no SEND_MESSAGE.
		 */
		public String  sendMessage = "";
	}

	// --------------------------------------------------------------------------------------------------------

	protected CLSXmlRpcClient rpcClient;

	// --------------------------------------------------------------------------------------------------------

	public CLSAgentCommunicator(String serverAddress, int serverPort, CLSLog logger)
	{
		super(logger);

		if (CLSStringUtils.isStringNullOrEmpty(serverAddress))
		{
			logError("CLSAgentCommunicator: invalid agent address specified");
		}

		// A port of 0 means no port was given and falls back to 8080.
		if (serverPort == 0)
		{
			serverPort = 8080;
		}

		boolean	useSSL = (serverAddress.compareToIgnoreCase("localhost") != 0 && !serverAddress.contentEquals("127.0.0.1"));
		URL fullRpcURL;
		try
		{
			fullRpcURL = new URL((useSSL ? "https" : "http"), serverAddress, serverPort, "/RPC2");

			rpcClient = new CLSXmlRpcClient();
			rpcClient.initialize(fullRpcURL);
		}
		catch (final MalformedURLException ex)
		{
			// The failure is only logged; the constructor still returns normally.
			logError(ex, "Unable to construct URL: " + (useSSL? "https://" : "http://") + serverAddress + ":" + serverPort + "/RPC2");
		}
	}

	// --------------------------------------------------------------------------------------------------------

	public boolean agentStatus(boolean enableLog, CLSErrorInfo o_errorInfo)
	{
		try
		{
			if (enableLog) logTrace("agentStatus: enter");

			// Passes null params, so no CALL_GUID is attached; enableLog lets a caller poll
			// without trace or error log lines.
			CLSXmlRpcStruct response = executeXmlRpcMethod("Agent.Status", null, enableLog, o_errorInfo, "");
			if (response == null)
			{
				return false;
			}

			// Success here needs ERROR to be the integer 0; a non-integer ERROR gives false even
			// though executeXmlRpcMethod already accepted the reply.
			CLSXmlRpcValue rpcValue = response.getArgument("ERROR"); // int
			if (rpcValue.isInteger())
			{
				if (rpcValue.intValue() != 0)
				{
					return false;
				}
			}
			else
			{
				return false;
			}

			return true;
		}
		finally
		{
			if (enableLog) logTrace("agentStatus: exit");
		}
	}

	// --------------------------------------------------------------------------------------------------------

	public boolean agentStop(boolean enableLog, CLSErrorInfo o_errorInfo)
	{
		try
		{
			if (enableLog) logTrace("agentStop: enter");

			// Success means only that a reply was accepted; nothing in it is read.
			CLSXmlRpcStruct response = executeXmlRpcMethod("Agent.Stop", null, enableLog, o_errorInfo, "");
			if (response == null)
			{
				return false;
			}

			return true;
		}
		finally
		{
			if (enableLog) logTrace("agentStop: exit");
		}
	}

	// --------------------------------------------------------------------------------------------------------

	public boolean registerDesktop(String username, CLSRefPtr<Integer> o_ipcListenPort, CLSErrorInfo o_errorInfo)
	{
		// The same GUID prefixes the trace lines and is sent as CALL_GUID, tying this call's logs
		// to the agent's.
		String	callGUID = CLSUtils.generateAndTrimUUID(CLSXmlRpcStruct.callUUIDLength);
		try
		{
			logTrace(callGUID + " registerDesktop: enter");

			logDiag("Register user(" + username + ") with agent");

			CLSXmlRpcStruct	params = new CLSXmlRpcStruct();
			params.setArgument("USERNAME", username);

			CLSXmlRpcStruct	response = executeXmlRpcMethod("Agent.registerDesktop", params, o_errorInfo, callGUID);
			if (response == null)
			{
				return false;
			}

			CLSXmlRpcValue rpcValue = response.getArgument("IPC_PORT"); // int (optional)
			// When IPC_PORT is absent, o_ipcListenPort is left as the caller set it, so the caller
			// should give it a default first.
			if (rpcValue.isValid())
			{
				o_ipcListenPort.set(rpcValue.intValue());
			}

			return true;
		}
		finally
		{
			logTrace(callGUID + " registerDesktop: exit");
		}
	}

	// --------------------------------------------------------------------------------------------------------

	public boolean unregisterDesktop(String username, CLSErrorInfo o_errorInfo)
	{
		String	callGUID = CLSUtils.generateAndTrimUUID(CLSXmlRpcStruct.callUUIDLength);
		try
		{
			logTrace(callGUID + " unregisterDesktop: enter");

			logDiag("Unregister user(" + username + ") from agent");

			CLSXmlRpcStruct	params = new CLSXmlRpcStruct();
			params.setArgument("USERNAME", username);

			CLSXmlRpcStruct	response = executeXmlRpcMethod("Agent.unregisterDesktop", params, o_errorInfo, callGUID);
			if (response == null)
			{
				return false;
			}

			return true;
		}
		finally
		{
			logTrace(callGUID + " unregisterDesktop: exit");
		}
	}

	// --------------------------------------------------------------------------------------------------------

	public CLSUserSettings getUserSettings(String username, CLSErrorInfo o_errorInfo)
	{
		String	callGUID = CLSUtils.generateAndTrimUUID(CLSXmlRpcStruct.callUUIDLength);
		try
		{
			logTrace(callGUID + " getUserSettings: enter");

			CLSUserSettings settings = new CLSUserSettings();

			logDiag("Get user(" + username + ") settings from agent");

			CLSXmlRpcStruct	params = new CLSXmlRpcStruct();
			params.setArgument("USERNAME", username);

			CLSXmlRpcStruct rpcResponse = executeXmlRpcMethod("Agent.userSettings", params, o_errorInfo, callGUID);
			// Null signals failure; a successful call with no optional fields still returns a
			// settings object holding the defaults.
			if (rpcResponse == null)
			{
				return null;
			}

			CLSXmlRpcValue rpcValue = rpcResponse.getArgument("IDLE_TIMEOUT"); // int (optional)
			if (rpcValue.isValid())
			{
				settings.idleTimeout = rpcValue.intValue();
			}

			rpcValue = rpcResponse.getArgument("SEND_MESSAGE"); // string (optional)
			if (rpcValue.isValid())
			{
				settings.sendMessage = rpcValue.stringValue();
			}

			// The username is filled in only after the agent answered successfully.
			settings.username = username;

			return settings;
		}
		finally
		{
			logTrace(callGUID + " getUserSettings: exit");
		}
	}

	// --------------------------------------------------------------------------------------------------------

	public boolean sessionNotification(String username, CLSSessionNotification notification, CLSErrorInfo o_errorInfo)
	{
		String	callGUID = CLSUtils.generateAndTrimUUID(CLSXmlRpcStruct.callUUIDLength);
		try
		{
			logTrace(callGUID + " sessionNotification: enter");

			String textNotification = notification.toString();
			if (textNotification == null)
			{
				logError("Unrecognized notification: " + notification.toString());

				if (o_errorInfo != null)
				{
					o_errorInfo.errorText = "Unrecognized notification: " + notification.toString();
				}

				return false;
			}

			logDiag("Sending event(" + notification.toString() + ") for user(" + username + ")");

			CLSXmlRpcStruct	params = new CLSXmlRpcStruct();
			params.setArgument("USERNAME", username);
			// The event is sent as the notification's text form.
			params.setArgument("NOTIFICATION_EVENT", notification.toString());

			CLSXmlRpcStruct	response = executeXmlRpcMethod("Agent.SessionNotification", params, o_errorInfo, callGUID);
			if (response == null)
			{
				return false;
			}

			return true;
		}
		finally
		{
			logTrace(callGUID + " sessionNotification: exit");
		}
	}

	// --------------------------------------------------------------------------------------------------------

	public boolean serverConfigSet(String username, int idleTimeout, int cpuUsageLowThreshold, int cpuUsageLowDuration,
			int cpuUsageHighThreshold, int cpuUsageHighDuration, CLSErrorInfo o_errorInfo)
	{
		String	callGUID = CLSUtils.generateAndTrimUUID(CLSXmlRpcStruct.callUUIDLength);
		try
		{
			logTrace(callGUID + " serverConfigSet: enter");

			CLSXmlRpcStruct	args = new CLSXmlRpcStruct();
			args.setArgument("USERNAME", username);
			// The idle timeout is always sent, including 0.
			args.setArgument("IDLE_TIMEOUT", idleTimeout);

			CLSXmlRpcStruct	cpuUtilization = new CLSXmlRpcStruct();
			// A limit is sent only when both its threshold and its duration are nonzero; low
			// threshold 10 with duration 0 sends no LOW_ fields.
			if (cpuUsageLowThreshold != 0 && cpuUsageLowDuration != 0)
			{
				cpuUtilization.setArgument("LOW_PERCENT", cpuUsageLowThreshold);
				cpuUtilization.setArgument("LOW_DURATION", cpuUsageLowDuration);
			}
			if (cpuUsageHighThreshold != 0 && cpuUsageHighDuration != 0)
			{
				cpuUtilization.setArgument("HIGH_PERCENT", cpuUsageHighThreshold);
				cpuUtilization.setArgument("HIGH_DURATION", cpuUsageHighDuration);
			}
			// The nested CPU_UTILIZATION struct is left out entirely when neither pair qualified.
			if (cpuUtilization.entries().size() > 0)
			{
				args.setArgumentAsObject("CPU_UTILIZATION", cpuUtilization);
			}

			CLSXmlRpcStruct	response = executeXmlRpcMethod("Server.Config.Set", args, o_errorInfo, callGUID);
			if (response == null)
			{
				return false;
			}

			return true;
		}
		finally
		{
			logTrace(callGUID + " serverConfigSet: exit");
		}
	}

	// --------------------------------------------------------------------------------------------------------

	public synchronized CLSXmlRpcStruct executeXmlRpcMethod(String methodName, CLSXmlRpcStruct params, CLSErrorInfo o_errorInfo, String callGUID)
	{
		return executeXmlRpcMethod(methodName, params, true, o_errorInfo, callGUID);
	}

	// --------------------------------------------------------------------------------------------------------

	protected synchronized CLSXmlRpcStruct executeXmlRpcMethod(String methodName, CLSXmlRpcStruct params, boolean enableLog, CLSErrorInfo o_errorInfo, String callGUID)
	{
		try
		{
			CLSXmlRpcValue rpcValue = null;

			if (params != null)
			{
				// The caller's params struct is modified; an empty callGUID gets a fresh one,
				// while null params are sent without any GUID.
				if (!callGUID.isEmpty())
				{
					params.setArgument("CALL_GUID", callGUID);
				}
				else
				{
					params.setArgument("CALL_GUID", CLSUtils.generateAndTrimUUID(CLSXmlRpcStruct.callUUIDLength));
				}
			}

			rpcValue = rpcClient.execute(methodName, params);
			// An XML-level error from the client is reported with the fixed code 1000, separate
			// from codes the agent sends.
			if (rpcValue.isError())
			{
				if (enableLog) logError(methodName + " returned XML error " + rpcValue.getLastErrorText());
				if (o_errorInfo != null)
				{
					o_errorInfo.errorCode = 1000;
					o_errorInfo.errorText = methodName + " returned XML error " + rpcValue.getLastErrorText();
				}

				return null;
			}
			// A non-struct reply fails without touching o_errorInfo, so it keeps whatever it held
			// before.
			if (!rpcValue.isStruct())
			{
				if (enableLog) logError(methodName + " did not return XML struct");
				return null;
			}

			CLSXmlRpcStruct	response = rpcValue.structValue();

			// A struct without an error field counts as success; o_errorInfo is reset, and the
			// warning is logged only when o_errorInfo was supplied.
			if (!response.hasError())
			{
				if (o_errorInfo != null)
				{
					o_errorInfo.errorCode = ERROR_SUCCESS;
					o_errorInfo.errorText = "";
					if (enableLog) logWarn(methodName + " did not return error code");
				}

				return response;
			}

			if (o_errorInfo != null)
			{
				o_errorInfo.errorCode = response.getErrorCode();
				o_errorInfo.errorText = response.getErrorText();
			}
			// The agent's code and text are copied first, so on failure the caller sees exactly
			// what the agent sent.
			if (response.getErrorCode() == ERROR_SUCCESS)
			{
				return response;
			}

			if (enableLog) logDiag(methodName + " returned error(" + response.getErrorCode() + (response.getErrorText() == null ? ")" : "), " + response.getErrorText()));

			return null;
		}
		catch (final CLSXmlRpcException ex)
		{
			// The message names the agent URL so failures from different agents can be told apart.
			String errorText = methodName + " failed, agent(" + rpcClient.getServerURL() + "). " + ex.getMessage();

			if (enableLog)
			{
				// A refused connection is logged as a warning with the port to check, not as an
				// error with a stack trace.
				if (errorText.toLowerCase().contains("connection refused"))
				{
					logWarn("Calrolia Desktop cannot communicate with Agent: 'Connection refused'. "
							+ "Check that agent is running and listening on port " + rpcClient.getPort());
				}
				else
				{
					logError(ex, errorText);
				}
			}

			if (o_errorInfo != null)
			{
				// The code is chosen by matching the message text case-insensitively, so a changed
				// exception message would move it from ERROR_METHOD_NOT_FOUND to
				// ERROR_NETWORK_ERROR.
				if (errorText.toLowerCase().contains("no such method"))
				{
					o_errorInfo.errorCode = ERROR_METHOD_NOT_FOUND;
				}
				else
				{
					o_errorInfo.errorCode = ERROR_NETWORK_ERROR;
				}
				o_errorInfo.errorText = errorText;
			}

			return null;
		}
	}
}
