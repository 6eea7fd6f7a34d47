package com.calrolia.connect;

/**
 * The client policy a broker may send. The cloud broker sends none, so the local config decides, and its
 * resources have no invitations.
 */
public class CLSPolicyManager {

	/**
	 * Both answers are fixed at false whatever the broker sends.
	 */
	public static class CLSPolicy {
		public boolean isSingleResourceSelection() {
			return false;
		}

		public boolean isInvitationsAllowed() {
			return false;
		}
	}

	private final CLSPolicy policy = new CLSPolicy();

	/**
	 * Always false, so callers go by the local config.
	 */
	public boolean hasPolicy() {
		return false;
	}

	public CLSPolicy getPolicy() {
		return policy;
	}
}
