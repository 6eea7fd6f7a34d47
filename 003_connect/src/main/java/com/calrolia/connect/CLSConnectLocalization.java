package com.calrolia.connect;

import java.util.ResourceBundle;

/** The client's texts, from CLSConnectLocalization.properties beside this class. */
public class CLSConnectLocalization {

	/**
	 * Loaded when this class is first used. A missing bundle throws there, as an
	 * ExceptionInInitializerError.
	 */
	private static final ResourceBundle texts = ResourceBundle.getBundle(CLSConnectLocalization.class.getName());

	public static String getString(String key) {
		return texts.getString(key);
	}
}
