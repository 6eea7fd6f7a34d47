package com.calrolia.communicator;

import com.calrolia.util.CLSErrorInfo;
import com.calrolia.util.CLSRefPtr;
import com.calrolia.util.logging.CLSLog;
import com.calrolia.util.logging.CLSLogHolder;

import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

/**
 * Communicator class for the cloud broker REST interface
 */
public class CLSDSCommunicator extends CLSLogHolder {

	/* Broker connection settings */
	private String cloudId; 
	private String brokerAddress; 
	private int brokerPort;
	private String userAgent;
	
	/* Broker error values */
	public static enum BROKERERROR {
		
		/* broker operation successful */
		LS_SUCCESS, 
		/* broker error (not classified) */
		LS_ERR_GENERIC, 
		/* missing fields in broker WS request */
		LS_ERR_MISSING_FIELDS,
		/* resource not found */
		LS_ERR_NOT_FOUND,
		/* a stop resource operation has not finished yet */
		LS_ERR_NOT_STOPPED,
		/* invalid credentials for a login operation */
		LS_INVALID_CREDENTIALS;
		
		private String value; 
		/**
		 * Maps the broker's "error_type" text to an error value. Null or any unlisted text,
		 * including "GENERIC", falls back to LS_ERR_GENERIC.
		 */
		public static BROKERERROR getValue(String error){
			if(error != null) {
				switch(error){
					case "SUCCESS":
						return LS_SUCCESS;
					case "MISSING_FIELDS":
						return LS_ERR_MISSING_FIELDS;
					case "NOT_FOUND":
						return LS_ERR_NOT_FOUND;
					case "NOT_STOPPED":
						return LS_ERR_NOT_STOPPED;
					case "INVALID_CREDENTIALS":
						return LS_INVALID_CREDENTIALS;
					default:
						break;
				}
			}
			return LS_ERR_GENERIC;
		}
		public String getValue() {
			return value;
		}
    }
	
	
	/**
	 * Constructor
	 * @param controllerAddr address of the cloud broker
	 * @param log
	 * @param clientName
	 */
	public CLSDSCommunicator(String controllerAddr, CLSLog log, String clientName)
    {
        super(log);
        brokerAddress = controllerAddr;
        userAgent = clientName;
        // The port is always HTTPS 443; there is no setter, and every request uses it.
        brokerPort = 443;
    }

/**
 * Login to broker
 * @param i_username username to log in with
 * @param i_password password to log in with
 * @param o_sessionInfo
 * @param o_errorInfo
 * @return true for successful operation
 */
@SuppressWarnings("ThrowableResultIgnored")
public boolean Login(String i_username, String i_password, CLSBrokerCommunicator.SessionInformation o_sessionInfo,
			CLSErrorInfo o_errorInfo) 
	{
		try
		{
			logDiag("DS:Login: enter");
			// Login alone is sent as POST, so the user name and password go in the request body.
			CLSRestURL url = new CLSRestURL("/session/login");
			url.addParameter("user_name", i_username);
			url.addParameter("password", i_password);
			CLSJSONValue value = new CLSJSONValue();
			if (!executeCommand(url, value, o_errorInfo, true))
			{
				return false;
			}
			// Either id is null if the reply lacks that key. The call still returns true.
			o_sessionInfo.sessionID = value.getStringValue("sid");
			o_sessionInfo.userId = value.getStringValue("uuid");
			return true;
		}
		finally
		{
			logDiag("DS:Login: exit");
		}
	}

	/**
	 * Function to logout from broker
	 * @param i_sessionId session id to log out with
	 * @param o_errorInfo
	 * @return true for successful operation
	 */
	public boolean Logout(String i_sessionId, CLSErrorInfo o_errorInfo)
	{
		try
		{
			logDiag("DS:Logout: enter");
			CLSRestURL url = new CLSRestURL("/session/logout");
			url.addParameter("sid", i_sessionId);
			CLSJSONValue value = new CLSJSONValue();
			return executeCommand(url, value, o_errorInfo, false);
		}
		finally
		{
			logDiag("DS:Logout: exit");
		}
	}

	/**
	 * Function to get list of Resources
	 * @param i_sessionID session id to get list with
	 * @param i_userID user id to get resource list with
	 * @param o_resourceList list to be filled with resources
	 * @param o_errorInfo
	 * @return true for successful operation
	 */
	public boolean getResourceList(String i_sessionID, String i_userID,
			List<CLSBrokerCommunicator.ConnectionContext> o_resourceList, CLSErrorInfo o_errorInfo)
	{
		try
		{
			logDiag("DS:GetResourceList: enter");
			CLSRestURL url = new CLSRestURL("/us/list");
			url.addParameter("sid", i_sessionID);
			url.addParameter("user_id", i_userID);

			// Cleared before the request, so on any failure the caller gets an empty list rather
			// than stale entries.
			o_resourceList.clear();
			CLSJSONValue value = new CLSJSONValue();
			if (!executeCommand(url, value, o_errorInfo, false))
			{
				return false;
			}

			CLSJSONArray users = value.getArrayValue("users");
			if (users != null)
			{
				// More than one user only logs a warning. Resources from every user are still
				// added below.
				if (users.Size() > 1)
					{
						logWarn("Received too many users for resource list");
					}

				for (int i = 0; i < users.Size(); i++)
				{
					// GetAt throws JSONException when an item is not an object, and nothing here
					// catches it.
					CLSJSONValue userValue = users.GetAt(i);
					if (userValue != null)
					{
						CLSJSONArray resources = userValue.getArrayValue("vms");
						if (resources != null)
						{
							for (int j = 0; j < resources.Size(); j++)
							{
								CLSJSONValue resourceValue = resources.GetAt(j);
								if (resourceValue != null)
								{
									CLSBrokerCommunicator.ConnectionContext ctx = new CLSBrokerCommunicator.ConnectionContext();
									ctx.resourceID = resourceValue.getStringValue("uuid");
									ctx.displayName = resourceValue.getStringValue("name");
									// Each context carries the session it was listed under, for
									// later calls on that resource.
									ctx.sessionID = i_sessionID;
									ctx.setStatus(CLSBrokerCommunicator.ResourceState.toEnum(resourceValue.getStringValue("state")));
									o_resourceList.add(ctx);
								}
							}
						}
					}
				}
			}

			return true;
		}
		finally
		{
			logDiag("DS:GetResourceList: exit");
		}
	}

	
	/**
	 * Function to start Resource
	 * @param i_sessionID session id to start with
	 * @param i_resourceID id of Resource to start
	 * @param o_errorInfo
	 * @return true for successful operation
	 */
	public boolean StartResource(String i_sessionID, String i_resourceID, CLSErrorInfo o_errorInfo)
	{
		try
		{
			logDiag("DS:StartResource: enter");
			CLSRestURL url = new CLSRestURL("/vm/start");
			url.addParameter("sid", i_sessionID);
			url.addParameter("uuid", i_resourceID);
			CLSJSONValue value = new CLSJSONValue();
			if (executeCommand(url, value, o_errorInfo, false)) {
				return true;
			}

			return false;
		}
		finally
		{
			logDiag("DS:StartResource: exit");
		}
	}
	

	/**
	 * Function to stop Resource
	 * @param i_sessionID session id to stop resource with
	 * @param i_resourceID id of resource to stop the same.
	 * @param o_errorInfo 
	 * @return true for successful operation
	 */
	public boolean StopResource(String i_sessionID, String i_resourceID, CLSErrorInfo o_errorInfo)
	{
		try
		{
			logDiag("DS:StopResource: enter");
			CLSRestURL url = new CLSRestURL("/vm/stop");
			url.addParameter("sid", i_sessionID);
			url.addParameter("uuid", i_resourceID);
			CLSJSONValue value = new CLSJSONValue();
			if (executeCommand(url, value, o_errorInfo, false)) {
				return true;
			}

			return false;
		}
		finally
		{
			logDiag("DS:StopResource: exit");
		}
	}


	/**
	 * Get current status of Resource
	 * @param i_sessionID session id to get resource status with
	 * @param i_resourceID id for getting resource status
	 * @param o_statusText value of resource status
	 * @param o_errorInfo
	 * @return the resource status, or ERROR if it could not be retrieved
	 */
	public CLSBrokerCommunicator.ResourceState getResourceState(String i_sessionID, String i_resourceID,
			CLSRefPtr<String> o_statusText, CLSErrorInfo o_errorInfo)
	{
		try
		{
			logDiag("DS:GetResourceState: enter");
			CLSRestURL url = new CLSRestURL("/vm/state");
			url.addParameter("sid", i_sessionID);
			url.addParameter("uuid", i_resourceID);
			CLSJSONValue value = new CLSJSONValue();
			if (!executeCommand(url, value, o_errorInfo, false))
			{
				return CLSBrokerCommunicator.ResourceState.ERROR;
			}

			String state = value.getStringValue("state");
			if (state == null)
			{
				return CLSBrokerCommunicator.ResourceState.ERROR;
			}

			// Only set once a state string is present. On every ERROR return the caller's text is
			// left unchanged.
			o_statusText.set(state);
			CLSBrokerCommunicator.ResourceState rs = CLSBrokerCommunicator.ResourceState.toEnum(state);
			if (rs == CLSBrokerCommunicator.ResourceState.UNKNOWN)
			{
				logWarn("Unknown resource status: "+state);

				// Unknown states are reported as starting
				rs = CLSBrokerCommunicator.ResourceState.STARTING;
			}

			return rs;
		}
		finally
		{
			logDiag("DS:GetResourceState: exit");
		}
	}

	/**
	 * Function to get Resource configuration
	 * @param i_sessionID session Id to get Resource configuration
	 * @param i_resourceID resource id
	 * @param o_connectionInfo connection information of Resource
	 * @param o_errorInfo
	 * @return true for successful operation
	 */
	public boolean getResourceConfiguration(String i_sessionID, String i_resourceID,
			CLSBrokerCommunicator.ConnectionInfo o_connectionInfo, CLSErrorInfo o_errorInfo)
	{
		try
		{
			logDiag("DS:GetResourceConfiguration: enter");
			if (o_connectionInfo == null)
			{
				logError("Invalid connection info struct");
				return false;
			}

			// First step is to find out if this is a Teradici protocol connection
			CLSRestURL url = new CLSRestURL("/vm/get");
			url.addParameter("sid", i_sessionID);
			url.addParameter("uuid", i_resourceID);
			CLSRefPtr<Boolean> isTeradici = new CLSRefPtr<>();
			// Stays false unless the broker returns a usable "teradici" value. It is also sent to
			// /vm/view below.
			isTeradici.set(false);

			CLSJSONValue value = new CLSJSONValue();
			// A failed lookup is not fatal: the type falls back to RDP and the view request still
			// goes ahead.
			if (executeCommand(url, value, o_errorInfo, false)) {
				if (value.getBooleanValue("teradici", isTeradici)) {
					o_connectionInfo.type = isTeradici.get() ? CLSBrokerCommunicator.ConnectionType.PCOIP : CLSBrokerCommunicator.ConnectionType.RDP;
					logDiag("Teradici flag is "+(isTeradici.get() ? "set" : "not set"));
				}
				else
				{
					// If there's no teradici key in the command result, then assume it's not teradici
					logDiag("Viewer not specified by Cloud Broker, defaulting to RDP");
					o_connectionInfo.type = CLSBrokerCommunicator.ConnectionType.RDP;
				}
			} else {
				logError("Failed to execute command("+url.getCommand()+"), defaulting to RDP");
				o_connectionInfo.type = CLSBrokerCommunicator.ConnectionType.RDP;
			}

			// The same JSON holder is reused. executeCommand replaces its contents with the
			// /vm/view reply.
			url.setCommand("/vm/view");
			url.addParameter("sid", i_sessionID);
			url.addParameter("uuid", i_resourceID);
			url.addParameter("os", "WINDOWS");
			url.addParameter("teradici", isTeradici.get());
			url.addParameter("lsc", true);

			// Add in the desktop size
			GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
			url.addParameter("width", gd.getDisplayMode().getWidth());
			url.addParameter("height", gd.getDisplayMode().getHeight());

			if (!executeCommand(url, value, o_errorInfo, false))
			{
				return false;
			}

			String urlPath = value.getStringValue("url");
			if (urlPath == null)
			{
				logError("Desktop view URL missing");
				return false;
			}

			if (o_connectionInfo.type == CLSBrokerCommunicator.ConnectionType.RDP)
			{
				o_connectionInfo.configContents = getHTMLRequestText(brokerAddress, urlPath, brokerPort, o_errorInfo);
				// An empty body still counts as read at the final check, because configContents is
				// non-null.
				if ((o_connectionInfo.configContents != null) && (!o_connectionInfo.configContents.isEmpty()))
				{
					int index = o_connectionInfo.configContents.indexOf("full address:s:");
					if (index != -1)
					{
						int indexEOL = o_connectionInfo.configContents.indexOf("\r\n", index + 15);
						// The host is taken only if the line ends in CRLF. A value on a final
						// unterminated line leaves hostAddress unset.
						if (indexEOL != -1)
						{
							o_connectionInfo.hostAddress = o_connectionInfo.configContents.substring(index + 15, indexEOL).trim();
						}
					}
				}
			}
			else if (o_connectionInfo.type == CLSBrokerCommunicator.ConnectionType.PCOIP)
			{
				o_connectionInfo.commandParams = getHTMLRequestText(brokerAddress, urlPath, brokerPort, o_errorInfo);
				if (o_connectionInfo.commandParams != null)
				{
					// The response is a command string; strip surrounding whitespace
					o_connectionInfo.commandParams = o_connectionInfo.commandParams.trim();
				}
			}

			// The contents of the view could not be read
			if (o_connectionInfo.configContents == null && o_connectionInfo.commandParams == null)
			{
				return false;
			}
			return true;
		}
		finally
		{
			logDiag("DS:GetResourceConfiguration: exit");
		}
	}

	/* Utility function to get address of configured cloud broker instance */
	public String getAddress() { return brokerAddress; }

	/* Utility function to set address of cloud broker instance */
	public void setAddress(String address) {
		// Case-insensitive, so a change in letter case alone is neither logged nor stored.
		// brokerAddress must not be null here.
		if(!brokerAddress.equalsIgnoreCase(address)) {
            logTrace("Cloud Broker address changed from("+brokerAddress+") to("+address+")");
            brokerAddress = address;
        }
	}

	/* Utility function to return port number of configured cloud broker instance */
	public int getPort() { return brokerPort;}
	
	/* Utility function to set Id of configured cloud broker instance */
	public void setCloudId(String cloudId) { this.cloudId = cloudId;}

	/* Utility function to get Id of configured cloud */
	public String getCloudId() { return this.cloudId; }

	/* Utility function to set name for configured cloud broker instance */
	public void setClientName(String clientName) { userAgent = clientName;}
	
	/**
	 * Function to execute broker command.
	 * @param i_URL URL for broker WS operation commands
	 * @param o_value 
	 * @param o_errorInfo
	 * @param bUsePost true to send the request as POST, false for GET
	 * @return true for successful operation
	 */
	@SuppressWarnings({"ThrowableResultIgnored", "SimplifiableIfStatement"})
	private boolean executeCommand(CLSRestURL i_URL, CLSJSONValue o_value, CLSErrorInfo o_errorInfo,
			boolean bUsePost)
	{
		String buffer = bUsePost ? postHTMLRequest(brokerAddress, i_URL, brokerPort, o_errorInfo) :
			getHTMLRequestText(brokerAddress, i_URL.toString(), brokerPort, o_errorInfo);
		if (buffer == null)
		{
			return false;
		}

		// new JSONObject throws JSONException when the body is not a JSON object. That exception
		// propagates to the caller.
		o_value.setValue(buffer);

		// check status
		String status = o_value.getStringValue("status");
		// A reply without "status" is logged but treated as success.
		if (status != null)
		{
			if (!status.equalsIgnoreCase("OK"))
			{
				// We got failure. Print the "error_type" and "error_subtype" values if present
				String pszErrorType = o_value.getStringValue("error_type");
				String pszSubType = o_value.getStringValue("error_subtype");

				String strWarn = "Request failed with status '"+status+"'";
				if (pszErrorType != null) {
					strWarn += ", error '"+pszErrorType+"'";
				}

				if (pszSubType != null) {
					strWarn += ", type '"+pszSubType+"'";
				}

				logWarn(strWarn);
				
				// The error code is the enum ordinal, so reordering BROKERERROR changes the codes
				// callers see.
				o_errorInfo.errorCode = BROKERERROR.getValue(pszErrorType).ordinal();
				
				o_errorInfo.errorText = strWarn;
				return false;
			}
		}
		else
		{
			logWarn("Missing 'status' return parameter");
		}

		// On success the error info is always reset, so a leftover error from an earlier call is
		// cleared.
		o_errorInfo.errorCode = BROKERERROR.LS_SUCCESS.ordinal();
		o_errorInfo.errorText = "";
		return true;
	}
	

	/**
	 * Function to make an HTTP POST request to the Cloud Broker
	 * @param i_address Address of cloud broker
	 * @param i_URL URL constructed for specific web service operation
	 * @param i_port HTTPS port number for cloud broker
	 * @param o_errorInfo
	 * @return data sent back by cloud broker for successful operation
	 */
	@SuppressWarnings("ThrowableResultIgnored")
	private String postHTMLRequest(String i_address, CLSRestURL i_URL, int i_port, CLSErrorInfo o_errorInfo)
	{
		URL url;
		try {
			url = new URL("https", i_address, i_port, i_URL.getCommand());
		} catch (MalformedURLException ex) {
			o_errorInfo.errorCode = BROKERERROR.LS_ERR_GENERIC.ordinal();
            o_errorInfo.errorText = "Failed to form URL, " + ex.getMessage();
            logError(ex, "Unable to form URL, address(" + i_address + "), path(" + i_URL.getCommand() + ")");
            return null;
		}
		
		HttpURLConnection conn = null;

		try {
			conn = (HttpURLConnection)url.openConnection();
			conn.setRequestMethod( "POST" );
			conn.setRequestProperty( "User-Agent", userAgent );
			conn.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded");
			String data = i_URL.getParameters();
			// writeBytes below writes one byte per char, so the char count equals the bytes sent.
			conn.setRequestProperty( "Content-Length", Integer.toString( data.length() ));
			conn.setUseCaches( false );
			conn.setDoInput(true);
			conn.setDoOutput(true);
			
			// Send request
			try (DataOutputStream wr = new DataOutputStream( conn.getOutputStream());) {
				wr.writeBytes(data);
				wr.flush();
			}
			
			// Get Response	
			String buffer = "";
			// Decoded with the platform default charset. readLine drops line breaks, so the lines
			// are joined with no separator.
			try (BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));) {

				String line;
				while ((line = rd.readLine()) != null) {
					buffer += line;
				}

				return buffer;
			}
		} catch (IOException ex) {
			o_errorInfo.errorCode = BROKERERROR.LS_ERR_GENERIC.ordinal();
            o_errorInfo.errorText = "Failed to get URL, " + ex.getMessage();
            // Log only the command path; the parameters may hold credentials
            logError(ex, "Failed to get URL, address(" + i_address + "), path(" + i_URL.getCommand() + ")");
            return null;
		} finally {
			if (conn != null) {
				// Always disconnected, whether the request succeeded or failed.
				conn.disconnect();
			}
		}				    	
	}

	/**
	 * Function to make an HTTP GET request for string value.
	 * @param i_address Address of cloud broker
	 * @param i_urlPath 
	 * @param i_port HTTPS port number for cloud broker
	 * @param o_errorInfo
	 * @return string value for successful operation
	 */
	@SuppressWarnings("SameParameterValue")
	private String getHTMLRequestText(String i_address, String i_urlPath, int i_port, CLSErrorInfo o_errorInfo) {
        byte[] data = getHTMLRequest(i_address, i_urlPath, i_port, o_errorInfo);
        try {
            if (data == null) {
                return null;
            }

            // GET replies are always decoded as UTF-8, unlike the POST path.
            return new String(data, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            logError(ex, "Failed to convert data to string");
            return null;
        }
    }

	/**
	 * Function to make an HTTP GET request.
	 * @param i_address Address of cloud broker
	 * @param i_urlPath
	 * @param i_port HTTPS port number for cloud broker
	 * @param o_errorInfo
	 * @return data for successful operation
	 */
	@SuppressWarnings("SameParameterValue")
	private byte[] getHTMLRequest(String i_address, String i_urlPath, int i_port, CLSErrorInfo o_errorInfo) {

        URL url;
        try {
            url = new URL("https", i_address, i_port, i_urlPath);
        } catch (MalformedURLException ex) {
            o_errorInfo.errorCode = BROKERERROR.LS_ERR_GENERIC.ordinal();
            o_errorInfo.errorText = "Failed to form URL, " + ex.getMessage();
            logError(ex, "Unable to form URL, address(" + i_address + "), path(" + i_urlPath + ")");
            return null;
        }

        // HttpURLConnection.getInputStream throws IOException on an HTTP error status, so broker
        // 4xx/5xx replies end up here.
        try {
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("User-Agent", userAgent);
            
            ByteArrayOutputStream sink = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[4096];
                int bytesRead;
                // read returns -1 at end of stream. It cannot return 0 for a non-empty buffer, so
                // "> 0" ends the loop only at the end.
                while ((bytesRead = conn.getInputStream().read(buffer)) > 0) {
                    sink.write(buffer, 0, bytesRead);
                }
                sink.flush();
            } catch (IOException ex) {
                o_errorInfo.errorCode = BROKERERROR.LS_ERR_GENERIC.ordinal();
                o_errorInfo.errorText = "Failed to get URL, " + ex.getMessage();
                logError(ex, "Error retrieving data from cloud controller");
                return null;
            }

            return sink.toByteArray();
        } catch (IOException ex) {
            o_errorInfo.errorCode = BROKERERROR.LS_ERR_GENERIC.ordinal();
            o_errorInfo.errorText = "Failed to get URL, " + ex.getMessage();
            logError(ex, "Failed to get URL, address(" + i_address + "), path(" + i_urlPath + ")");
            return null;
        }
    }
}
