/*
 * Shows a user name, a domain and a checkbox list of resources in a dialog owned by the resource
 * dialog. Callers fill it through setResourceList, setUsername and setDomain, and read the checks
 * back through getResourceListUI. Closing the window hides it and shows the owner again, so the
 * two take turns on screen.
 */
package com.calrolia.connect;

import com.calrolia.communicator.CLSBrokerCommunicator.ConnectionContext;
import com.calrolia.util.ui.CLSCategorizedList;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * The resources of the resource dialog with the user name and domain they are managed for. Closing it shows
 * the resource dialog again.
 */
public class CLSManageResourcesDialog extends JDialog {

	protected JTextField txtUsername = new JTextField(20);
	protected JTextField txtDomain = new JTextField(20);
	protected CLSCategorizedList resourceListUI = new CLSCategorizedList(true, true);

	public CLSManageResourcesDialog(final CLSResourceDialog owner) {
		super(owner, "Manage Resources");
		JPanel fields = new JPanel(new GridLayout(0, 2, 5, 5));
		fields.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		fields.add(new JLabel("User name:"));
		fields.add(txtUsername);
		fields.add(new JLabel("Domain:"));
		fields.add(txtDomain);
		add(fields, BorderLayout.NORTH);
		add(new JScrollPane(resourceListUI), BorderLayout.CENTER);
		// The dialog is only hidden, so its field values are still there if it is shown again.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent evt) {
				setVisible(false);
				owner.setVisible(true);
			}
		});
		setSize(340, 300);
		setLocationRelativeTo(owner);
	}

	public CLSCategorizedList getResourceListUI() {
		return resourceListUI;
	}

	/**
	 * Clears the list first, so repeated calls do not pile up rows. Each resource becomes a
	 * checkbox labelled with its display name. It is checked only when it equals selected, so a
	 * null selected checks none.
	 */
	public void setResourceList(List<ConnectionContext> resources, ConnectionContext selected) {
		resourceListUI.clearItems();
		CLSCategorizedList.ListCategory category = resourceListUI.addCategory("Resources", true);
		for (ConnectionContext ctx : resources) {
			category.addItem(CLSCategorizedList.ListItemType.CHECKBOX, ctx.displayName, ctx).setSelected(ctx.equals(selected));
		}
	}

	public void setUsername(String username) {
		txtUsername.setText(username);
	}

	public void setDomain(String domain) {
		txtDomain.setText(domain);
	}

	/**
	 * Focuses the user name field and selects its text, so typing replaces it.
	 */
	public void selectUsername() {
		txtUsername.requestFocusInWindow();
		txtUsername.selectAll();
	}
}
