package com.calrolia.connect;

import com.calrolia.communicator.CLSBrokerCommunicator.ConnectionType;
import com.calrolia.installer.CLSInstallerVars;
import com.calrolia.util.CLSErrorInfo;

import java.awt.Color;
import java.awt.Dimension;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The client's settings: the properties file lc.conf in the installation folder, as SaveConfig writes it.
 * BROKER_ADDRESS is the broker; RDP_VIEWER and PCOIP_VIEWER the commands that open a connection; colours are
 * #RRGGBB; SINGLE_DESKTOP_ONLY=true lets one resource be selected instead of checked; the resource dialog's
 * size is kept as RESOURCE_DIALOG_SIZE=WIDTHxHEIGHT.
 */
public class CLSConnectConfig {

	public Color dialogBackground;
	public Color controlBackground;
	public Color selectionBackground;
	public Color selectionTextColor;

	private final File file;
	private final Properties props = new Properties();
	private final CLSErrorInfo lastError = new CLSErrorInfo();

	public CLSConnectConfig(File file) {
		this.file = file;
		// A missing or unreadable file only logs a warning and leaves every setting at its
		// default.
		try (InputStream in = new FileInputStream(file)) {
			props.load(in);
		} catch (IOException ex) {
			CLSConnect.getLog().logWarn("Unable to read the config " + file + ", " + ex);
		}
		dialogBackground = getColor("DIALOG_BACKGROUND");
		controlBackground = getColor("CONTROL_BACKGROUND");
		selectionBackground = getColor("SELECTION_BACKGROUND");
		selectionTextColor = getColor("SELECTION_TEXT_COLOR");
	}

	private Color getColor(String name) {
		String value = props.getProperty(name);
		// An absent colour is null. Color.decode throws NumberFormatException on text it can't
		// read.
		return (value == null) ? null : Color.decode(value);
	}

	public String getBrokerAddress() {
		// Empty when BROKER_ADDRESS isn't set.
		return props.getProperty(CLSInstallerVars.BROKER_ADDRESS, "");
	}

	/** @return The command line that opens a connection of this type, or null when none is set. */
	public String getViewerCommand(ConnectionType type) {
		// The key is the type's name, as in RDP_VIEWER.
		return props.getProperty(type + "_VIEWER");
	}

	public boolean isSingleDesktopOnly() {
		// Only "true", in any case, is true; an absent value is false.
		return Boolean.parseBoolean(props.getProperty("SINGLE_DESKTOP_ONLY"));
	}

	public Dimension getResourceDlgDimension() {
		String value = props.getProperty("RESOURCE_DIALOG_SIZE");
		if (value == null) {
			return null;
		}
		String[] size = value.split("x");
		// "800x600" gives 800 by 600.
		return new Dimension(Integer.parseInt(size[0]), Integer.parseInt(size[1]));
	}

	public void setResourceDlgDimension(Dimension size) {
		props.setProperty("RESOURCE_DIALOG_SIZE", size.width + "x" + size.height);
	}

	public boolean save() {
		try (OutputStream out = new FileOutputStream(file)) {
			// store writes a header comment and a date line, and it doesn't keep the file's own
			// order or comments.
			props.store(out, "Calrolia Configuration");
			return true;
		} catch (IOException ex) {
			// Kept for getLastError; errorCode is left as it was.
			lastError.errorText = "Unable to write " + file;
			lastError.error = ex;
			return false;
		}
	}

	public CLSErrorInfo getLastError() {
		return lastError;
	}
}
