package com.calrolia.connect;

import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.URL;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;

/** A page of the broker, shown with the JDK's HTML view in a dialog of its owner. */
public class CLSBrowserDialog extends JDialog {

	/** Told when the page is shown and when it is closed. */
	public interface ILSBrowserCallback {
		void browserShowing(boolean shown);
	}

	/** @return Whether JavaFX and its web view are on the class path. */
	public static boolean isJavaFxAvailable() {
		try {
			Class.forName("javafx.scene.web.WebView");
			return true;
		} catch (ClassNotFoundException ex) {
			return false;
		}
	}

	protected JEditorPane pageView = new JEditorPane();

	public CLSBrowserDialog(Window owner, String title, URL page, final ILSBrowserCallback callback) {
		super(owner, title);
		pageView.setEditable(false);
		try {
			// A page that can't be opened shows the error text instead, and the dialog still
			// opens.
			pageView.setPage(page);
		} catch (IOException ex) {
			CLSConnect.getLog().logError(ex, "Unable to open " + page);
			pageView.setText("Unable to open " + page + ": " + ex.getMessage());
		}
		add(new JScrollPane(pageView));
		setSize(600, 400);
		setLocationRelativeTo(owner);
		// Disposing is what makes windowClosed fire, so the callback is told false. The callback
		// must not be null.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowOpened(WindowEvent evt) {
				callback.browserShowing(true);
			}

			public void windowClosed(WindowEvent evt) {
				callback.browserShowing(false);
			}
		});
	}
}
