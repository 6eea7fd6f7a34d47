package com.calrolia.communicator;

import java.util.Locale;
import java.util.Objects;

/**
 * Types shared by the broker communicators and their callers
 */
public class CLSBrokerCommunicator
{
	/** A user's session at the broker */
	public static class SessionInformation
	{
		public String sessionID;
		public String userId;
	}

	public static enum ContextType
	{
		DESKTOP,
		APPLICATION
	}

	/** State of a resource: ERROR and UNKNOWN, or one of the states a broker reports */
	public static enum ResourceState
	{
		UNKNOWN,
		ERROR,
		STOPPED,
		STARTING,
		RUNNING,
		STOPPING;

		/**
		 * @param state a state as the broker reports it, in any case
		 * @return its value, or UNKNOWN
		 */
		public static ResourceState toEnum(String state)
		{
			if (state != null)
			{
				for (ResourceState value : values())
				{
					// Upper-casing with Locale.ROOT maps "stopping" to STOPPING under any default
					// locale.
					if (value.name().equals(state.toUpperCase(Locale.ROOT)))
					{
						return value;
					}
				}
			}
			// A null or unrecognized state gives UNKNOWN, never null.
			return UNKNOWN;
		}
	}

	/** What the broker allows to do with a resource */
	public static class ResourcePolicy
	{
		public boolean bPowerControlEnabled = false;
		public boolean bPowerControlIpmiResetEnabled = false;
	}

	/** A resource offered to the user, sorted by its display name */
	public static class ConnectionContext implements Comparable<ConnectionContext>
	{
		public String resourceID;
		public String displayName;
		public String sessionID;
		public ContextType type = ContextType.DESKTOP;
		public boolean configurable = false;
		public boolean invitable = false;
		public final ResourcePolicy policy = new ResourcePolicy();
		private ResourceState state = ResourceState.UNKNOWN;

		/**
		 * Only the state is guarded by the lock. The public fields are not.
		 */
		public synchronized void setStatus(ResourceState state)
		{
			this.state = state;
		}

		public synchronized ResourceState getState()
		{
			return state;
		}

		@Override
		public boolean equals(Object obj)
		{
			// Equality and hashing use only the resource ID, while ordering uses the display name.
			// Two contexts with the same name compare as 0 even when their IDs differ, so a sorted
			// set keeps only one of them.
			return (obj instanceof ConnectionContext) && Objects.equals(resourceID, ((ConnectionContext) obj).resourceID);
		}

		@Override
		public int hashCode()
		{
			return Objects.hashCode(resourceID);
		}

		@Override
		public int compareTo(ConnectionContext other)
		{
			// String.valueOf turns a null display name into "null", which then sorts as that text.
			return String.valueOf(displayName).compareToIgnoreCase(String.valueOf(other.displayName));
		}
	}

	public static enum ConnectionType
	{
		RDP,
		PCOIP
	}

	/** How to connect to a started resource */
	public static class ConnectionInfo
	{
		public ConnectionType type;
		/** RDP: the connection file */
		public String configContents;
		/** RDP: the address in the connection file */
		public String hostAddress;
		/** PCoIP: the command line of the viewer */
		public String commandParams;
	}
}
