/*
 * Shows a one-line status message in a small ownerless dialog that setMessage moves over the
 * resource dialog and done hides.
 */
package com.calrolia.connect;

import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;

/** Tells what the client is doing while the user waits. */
public class CLSStatusDialog extends JDialog {

	private final JLabel lblMessage = new JLabel();

	public CLSStatusDialog() {
		super((Frame) null, "Calrolia Connect");
		lblMessage.setBorder(BorderFactory.createEmptyBorder(15, 20, 15, 20));
		add(lblMessage);
		setDefaultCloseOperation(HIDE_ON_CLOSE);
	}

	public void setMessage(String message) {
		lblMessage.setText(message);
		// Packs before placing, so the size fits the new text.
		pack();
		setLocationRelativeTo(CLSConnect.resDlg);
		setVisible(true);
	}

	public void done() {
		setVisible(false);
	}
}
