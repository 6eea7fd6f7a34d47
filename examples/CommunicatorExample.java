import java.util.ArrayList;
import java.util.List;

import com.calrolia.communicator.CLSAgentCommunicator;
import com.calrolia.communicator.CLSBrokerCommunicator;
import com.calrolia.communicator.CLSDSCommunicator;
import com.calrolia.util.CLSErrorInfo;

/**
 * Example of the communicators (002_communicator): asks the agent on localhost:AGENT_PORT for its status, then logs
 * in to the cloud broker at BROKER_ADDRESS and lists the user's desktops.
 * Arguments: AGENT_PORT BROKER_ADDRESS USER PASSWORD
 */
public class CommunicatorExample
{
	public static void main(String[] args)
	{
		CLSErrorInfo error = new CLSErrorInfo();
		// A non-numeric first argument throws NumberFormatException.
		CLSAgentCommunicator agent = new CLSAgentCommunicator("localhost", Integer.parseInt(args[0]), null);
		// When agentStatus returns false, error says why.
		System.out.println("Agent: " + (agent.agentStatus(false, error) ? "running" : error.toVerboseString()));

		CLSDSCommunicator broker = new CLSDSCommunicator(args[1], null, "CommunicatorExample");
		CLSBrokerCommunicator.SessionInformation session = new CLSBrokerCommunicator.SessionInformation();
		List<CLSBrokerCommunicator.ConnectionContext> desktops = new ArrayList<>();
		// The single error object serves both calls. Because || short-circuits, the resource list
		// is only asked for after a successful login.
		if (!broker.Login(args[2], args[3], session, error) || !broker.getResourceList(session.sessionID, session.userId, desktops, error))
		{
			System.out.println("Broker: " + error.toVerboseString());
			System.exit(1);
		}
		System.out.println("Logged in to " + args[1] + " as " + args[2] + ", desktops:");
		for (CLSBrokerCommunicator.ConnectionContext desktop : desktops)
		{
			System.out.println("  " + desktop.displayName + " (" + desktop.resourceID + "): " + desktop.getState());
		}
		// The result of Logout is not checked.
		broker.Logout(session.sessionID, error);
	}
}
