package com.calrolia.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Base of the objects that carry data cached for them, dropped by {@link #resetUserData()}. */
public class CLSUserDataContainer {

	protected final Map<String, Object> userData;

	public CLSUserDataContainer() {
		this(false);
	}

	/** @param bSynchronized Whether the data is shared between threads. */
	public CLSUserDataContainer(boolean bSynchronized) {
		// The synchronized map guards single calls; iterating over it still needs a lock on the
		// map.
		userData = (bSynchronized ? Collections.synchronizedMap(new HashMap<String, Object>()) : new HashMap<String, Object>());
	}

	/**
	 * Clears in place, so the map itself is never replaced.
	 */
	public void resetUserData() {
		userData.clear();
	}
}
