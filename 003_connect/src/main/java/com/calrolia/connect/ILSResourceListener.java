package com.calrolia.connect;

import com.calrolia.communicator.CLSBrokerCommunicator.ConnectionContext;
import com.calrolia.communicator.CLSBrokerCommunicator.ResourceState;
import com.calrolia.util.CLSErrorInfo;

import java.util.Map;

/** Hears of the resources that the resource manager starts, connects to and powers. */
public interface ILSResourceListener {

	/**
	 * Heard before any broker call for the resource, on the manager's background thread.
	 */
	void resourceStarting(ConnectionContext ctx);

	/** The resource runs and its viewer is open. */
	void resourceStarted(ConnectionContext ctx);

	/** The viewer of the resource has ended. */
	void resourceFinished(ConnectionContext ctx, ResourceState lastState);

	/**
	 * lastState is the context's state when the step failed. error holds the broker's or the
	 * viewer's failure.
	 */
	void resourceFailed(ConnectionContext ctx, ResourceState lastState, CLSErrorInfo error);

	/** All the resources asked for are started or have failed: the started ones by resource id. */
	void resourcesStarted(Map<String, ConnectionContext> started, Map<ConnectionContext, CLSErrorInfo> failed);
}
