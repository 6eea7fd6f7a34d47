/*
 * Shows the login form; Login disables itself and runs LoginTask through the application
 * framework, which calls doInBackground off the EDT, then succeeded or failed, then finished. A
 * successful login creates the resource dialog with this dialog as owner; a failure logs,
 * invalidates the session and shows the message. Cancel and closing the window both exit the
 * application.
 */
package com.calrolia.connect;

import com.calrolia.communicator.CLSBrokerCommunicator.ConnectionContext;
import com.calrolia.util.CLSErrorInfo;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.jdesktop.application.Task;

/**
 * The client's first window: the broker's address, the user name and password. Login opens the session and
 * shows the resources the broker offers; Cancel ends the client.
 */
public class CLSLoginDialog extends JDialog {

	protected JTextField txtBroker = new JTextField(20);
	protected JTextField txtUsername = new JTextField(20);
	protected JPasswordField txtPassword = new JPasswordField(20);
	protected JButton btnLogin = new JButton("Login");
	protected JButton btnCancel = new JButton("Cancel");

	public CLSLoginDialog(String brokerAddress) {
		super((Frame) null, "Calrolia Connect");
		setIconImage(new ImageIcon(getClass().getResource("/CalroliaConnect.png")).getImage());
		txtBroker.setText(brokerAddress);

		// Zero rows and two columns: one row is added for each label and field pair, with 5 pixel
		// gaps.
		JPanel fields = new JPanel(new GridLayout(0, 2, 5, 5));
		fields.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		fields.add(new JLabel("Broker:"));
		fields.add(txtBroker);
		fields.add(new JLabel("User name:"));
		fields.add(txtUsername);
		fields.add(new JLabel("Password:"));
		fields.add(txtPassword);
		JPanel buttonPane = new JPanel();
		buttonPane.add(btnLogin);
		buttonPane.add(btnCancel);
		add(fields, BorderLayout.CENTER);
		add(buttonPane, BorderLayout.SOUTH);
		// Enter in any field presses Login.
		getRootPane().setDefaultButton(btnLogin);

		btnLogin.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// Disabled so that a second login cannot start while one runs; finished enables it
				// again.
				btnLogin.setEnabled(false);
				new LoginTask().execute();
			}
		});
		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				CLSConnect.getInstance().exit();
			}
		});
		// Closing does nothing by itself, so the window listener below can exit the application
		// instead of the dialog just hiding.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent evt) {
				CLSConnect.getInstance().exit();
			}
		});
		pack();
		setLocationRelativeTo(null);
	}

	/** Logs in and gets the resource list; the resource dialog shows it, or the error is shown. */
	private class LoginTask extends Task<List<ConnectionContext>, Void> {
		/**
		 * The fields are read when the task is created in the action listener, on the EDT, not in
		 * doInBackground off it.
		 */
		private final String address = txtBroker.getText().trim();
		private final String username = txtUsername.getText().trim();
		private final String password = new String(txtPassword.getPassword());

		public LoginTask() {
			super(CLSConnect.getInstance());
		}

		@Override
		protected List<ConnectionContext> doInBackground() throws Exception {
			CLSErrorInfo errorInfo = new CLSErrorInfo();
			if (!CLSConnect.loginSession.login(address, username, password, errorInfo)) {
				throw new CLSClientErrors.CLSClientException(CLSConnectLocalization.getString("login.error")
						+ " " + errorInfo.errorText);
			}
			List<ConnectionContext> resourceList = new ArrayList<>();
			// A failed login throws before this point, so the list is only requested with an open
			// session.
			if (!CLSConnect.getResourceManager().updateResourceOfferList(resourceList, false, null, null, null,
					errorInfo)) {
				// The message comes from the localization key resource.list.error, not from the
				// broker's error text.
				throw new CLSClientErrors.HandledClientException("resource.list.error");
			}
			return resourceList;
		}

		@Override
		protected void succeeded(List<ConnectionContext> resources) {
			// Cleared only on success, so after a failure the user can retry without retyping the
			// password.
			txtPassword.setText("");
			CLSConnect.resDlg = new CLSResourceDialog(CLSLoginDialog.this);
			CLSConnect.resDlg.setResourceList(resources);
			CLSConnect.resDlg.setVisible(true);
		}

		@Override
		protected void failed(Throwable cause) {
			CLSConnect.getLog().logError(cause, "Login failed");
			// Also ends a session that did open when only the resource list failed, and shows the
			// login dialog again.
			CLSConnect.loginSession.invalidate();
			CLSConnect.showErrorMessage(cause.getMessage());
		}

		@Override
		protected void finished() {
			// Runs after succeeded or failed, so the button comes back whatever the outcome.
			btnLogin.setEnabled(true);
		}
	}
}
