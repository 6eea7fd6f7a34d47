/*
 * Base notification event that records a source object, its creation time in milliseconds and a
 * sequence number shared across all events in the process. Events sort by creation time only.
 */
package com.calrolia.usb;

import java.util.Date;

/**
 * USB Device Notification Event.
 * 
 */
public class USBNotificationEvent<T> implements Comparable<USBNotificationEvent> {

	/**
	 * Pre-incremented in the constructor, so the first event gets 1 and later ones get 2, 3 and so
	 * on.
	 */
	private static int nEventCounter = 0;
	private final long timestamp;
	private final int eventCount;
	protected final T source;

	public USBNotificationEvent(T src) {
		this.timestamp = System.currentTimeMillis();
		this.source = src;
		// the counter is shared by all instances, so lock on the class
		synchronized (USBNotificationEvent.class) {
			this.eventCount = ++nEventCounter;
		}
	}

	public final T getSource() {
		return this.source;
	}

	public final int getEventCount() {
		return this.eventCount;
	}

	public final long getTimestamp() {
		return timestamp;
	}

	public final Date getDateTime() {
		return new Date(this.timestamp);
	}

	public String toString() {
		// The count is printed only when it is positive.
		return getClass().getName() + "[" + (eventCount > 0 ? ("count:" + eventCount + ", ") : "") + "source:" + this.source + "]";
	}

	@Override
	public int compareTo(USBNotificationEvent notif) {
		// Two events created in the same millisecond compare as equal, even when their counts
		// differ.
		long tsDelta = timestamp - notif.timestamp;
		if (tsDelta < 0) {
			return -1;
		} else if (tsDelta > 0) {
			return 1;
		} else {
			return 0;
		}
	}

}
