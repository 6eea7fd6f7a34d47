package com.calrolia.util;

/** A reference through which a method hands back a value. */
public class CLSRefPtr<T> {

	/**
	 * null until set is called. Not synchronized.
	 */
	private T value;

	public T get() {
		return value;
	}

	public void set(T value) {
		this.value = value;
	}
}
