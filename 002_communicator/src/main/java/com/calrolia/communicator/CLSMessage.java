/*
 * Holds a message for a dialog: one content string tagged as plain text, HTML or a URL, an
 * optional caption, and a requested dialog size. Each content setter replaces the value and its
 * kind together. A message counts as having content only when a kind has been set and the string
 * is non-empty.
 */
package com.calrolia.communicator;

import com.calrolia.util.CLSStringUtils;

import java.io.Serializable;

public class CLSMessage implements Serializable {
        
	/**
	 * Type of message
	 */
	public static enum Type {
		MSG_NONE,
		MSG_TEXT,
		MSG_HTML,
		MSG_URL
	}
	
	private String value;
	private Type type = Type.MSG_NONE;
	/**
	 * Width and height stay at -1 until setDlgSize is called.
	 */
	private int width = -1;
	private int height = -1;
	private String caption;
	
	public CLSMessage() {}

	public CLSMessage(CLSMessage msg) {
		set(msg);
	}

	/**
	 * Copies every field from msg, sharing its string references.
	 */
	public final void set(CLSMessage msg) {
		value = msg.value;
		type = msg.type;
		width = msg.width;
		height = msg.height;
		caption = msg.caption;
	}

	public void setCaption(String value) {
		this.caption = value;
	}
	
	public void setHTML(String value) {
		this.value = value;
		type = Type.MSG_HTML;
	}
	
	public void setText(String value) {
		this.value = value;
		type = Type.MSG_TEXT;
	}
	
	public void setURL(String value) {
		this.value = value;
		type = Type.MSG_URL;
	}
	
	public void setDlgSize(int nWidth, int nHeight) {
		width = nWidth;
		height = nHeight;
	}
	
	public String getCaption() {
		return caption;
	}
	
	public String getValue() {
		return value;
	}

	public boolean hasValue() {
		return type != Type.MSG_NONE && !CLSStringUtils.isStringNullOrEmpty(value);
	}
	
	public boolean hasCaption() {
		return caption != null && !CLSStringUtils.isStringNullOrEmpty(caption);
	}
	
	public boolean isText() {
		return type == Type.MSG_TEXT;
	}

	public boolean isHTML() {
		return type == Type.MSG_HTML;
	}

	public boolean isURL() {
		return type == Type.MSG_URL;
	}
	
	public int getDlgWidth() {
		return width;
	}
	
	public int getDlgHeight() {
		return height;
	}
}
