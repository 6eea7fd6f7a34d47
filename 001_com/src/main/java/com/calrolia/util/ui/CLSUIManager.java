package com.calrolia.util.ui;

import javax.swing.SwingUtilities;

/** Swing helpers shared by the programs' windows. */
public class CLSUIManager {

	/** @return Whether the caller runs on Swing's event dispatch thread. */
	public static boolean isEDT() {
		// Swing components are to be changed only on this thread.
		return SwingUtilities.isEventDispatchThread();
	}
}
