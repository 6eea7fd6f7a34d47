/*
 * Shows a Swing dialog that lists the connection contexts offered to the user, grouped under
 * Applications and Desktops, and lets the user connect, restart, hard reset, configure, invite,
 * view invitations, refresh or cancel. setResourceList rebuilds the list by swapping in a fresh
 * CLSCategorizedList through clearResources, then restores the previous selection. refreshControls
 * derives the enabled state of all nine buttons from the list items, the bControlsEnabled flag and
 * the policy. The dialog registers itself with the resource manager, whose callbacks move onto the
 * Swing thread to update item state and re-enable controls. Work such as startConnections or
 * RefreshTask is bracketed by enableControls(false) and enableControls(true).
 */
package com.calrolia.connect;

import com.calrolia.communicator.CLSBrokerCommunicator.ConnectionContext;
import com.calrolia.communicator.CLSBrokerCommunicator.ContextType;
import com.calrolia.communicator.CLSBrokerCommunicator.ResourceState;
import com.calrolia.communicator.CLSDSCommunicator.BROKERERROR;
import com.calrolia.util.CLSErrorInfo;
import com.calrolia.util.CLSStringUtils;
import com.calrolia.util.ui.CLSCategorizedList;
import com.calrolia.util.ui.CLSUIManager;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.jdesktop.application.Task;

/**
 * Listens both for resource state changes and for the browser shown by Configure. The button
 * fields must be created by initComponents before initUIComponents calls refreshControls, because
 * refreshControls reads every button.
 */
public class CLSResourceDialog extends JDialog implements ILSUIContainer,
		ILSResourceListener, CLSBrowserDialog.ILSBrowserCallback {
	/**
	 * Set to false while a connect, restart or refresh is in progress. refreshControls then keeps
	 * Connect, Restart, Hard Reset and Configure disabled whatever is checked, and also disables
	 * Invite, Invites, Cancel, Manage and Refresh.
	 */
	private boolean bControlsEnabled = true;
	/**
	 * Filled by pack from getMinimumSize, which is 340x220 as set in initComponents. Both pack and
	 * ComponentHandler use these to clamp the dialog size.
	 */
	private int minWidth = 0;
	private int minHeight = 0;

	// the policy setting takes precedence over the local config
	private boolean isSingleDesktopOnly() {
		// A present policy decides even when its flag is false. The local config is read only when
		// there is no policy.
		if (CLSConnect.policyManager.hasPolicy()) {
			return CLSConnect.policyManager.getPolicy().isSingleResourceSelection();
		} else {
			return CLSConnect.getConfig().isSingleDesktopOnly();
		}
	}

	/**
	 * Built in a field initializer, so the policy or config is read before the constructor body
	 * runs. clearResources replaces this object wholesale, so code should read the field each time
	 * rather than keep a reference. The listener below is attached only to lists that
	 * clearResources creates.
	 */
	protected CLSCategorizedList resourceListUI =
		new CLSCategorizedList(true, isSingleDesktopOnly());

	/**
	 * One listener instance, reattached to every replacement list.
	 */
	protected CLSCategorizedList.CategorizedListListener resourceListListener =
		new CLSCategorizedList.CategorizedListAdapter() {
		// A deselection (null item or index -1) falls back to a full refreshControls. In single
		// mode items are selectable labels rather than checkboxes, so Connect and Restart follow
		// the item's selected state directly instead of the checked-item scan.
		public void itemSelected(CLSCategorizedList list,
				CLSCategorizedList.ListComponent item, int index) {
			
			if (item == null || index == -1) {
				refreshControls();
				return;
			}

			if (isSingleDesktopOnly()) {
				if (item == null) {
					return;
				}
				// Only a ListItem whose value is a ConnectionContext can change Connect or
				// Restart; other list components leave them as they are.
				boolean bSelectable = (item instanceof CLSCategorizedList.ListItem
																&& ((CLSCategorizedList.ListItem)item).getValue()
																instanceof ConnectionContext);
				if (bSelectable) {
					boolean bEnable = item.isSelected();
					btnConnect.setEnabled(bEnable);
					// Restart is only touched while visible, and it needs both the selection and
					// the context policy's power-control flag.
					if (btnRestart.isVisible()) {
						ConnectionContext ctx = (ConnectionContext) ((CLSCategorizedList.ListItem)item).getValue();
						btnRestart.setEnabled(bEnable && ctx.policy.bPowerControlEnabled);
					}
				}
				// Configure follows the list's current selection, and it needs JavaFX as well as a
				// configurable context.
				ConnectionContext ctx = getSelectedResource();
				btnConfigure.setEnabled(CLSBrowserDialog.isJavaFxAvailable()
										&& ctx != null
										&& ctx.configurable);
			}
			else {
				// In checkbox mode, the checked items decide, so the whole button state is
				// recomputed.
				refreshControls();
			}

		}

		// Does the same as the Connect button, such as on a confirming action in the list.
		// Controls are re-enabled at once only when startConnections returns false. Otherwise they
		// stay disabled until resourceFailed or a later enableControls(true).
		public void processSelections() {
			enableControls(false);
			if (!CLSConnect.getResourceManager().startConnections(getSelectedResources(), false)) {
				enableControls(true);
			}
		}
	};

	/**
	 * initComponents must run first because initUIComponents configures the widgets it creates.
	 * initUIComponents ends with pack, which applies the saved size before the dialog is
	 * positioned.
	 */
	public CLSResourceDialog(CLSLoginDialog parent) {
		super(parent);
		setModal(false);
		initComponents();
		initUIComponents();

		setIconImage(new ImageIcon(getClass().getResource("/CalroliaConnect.png")).getImage());

		ComponentHandler listener = new ComponentHandler();
		addComponentListener(listener);

		// setLocationRelativeTo is used only for a parent that is showing. For a hidden parent,
		// the parent's stored location and size are used instead.
		if (parent != null) {
			if (parent.isShowing()) {
				this.setLocationRelativeTo(parent);
			}
			else if (parent != null) {
				setLocationRelativeParent();
			}
		}
	}

	/**
	 * Centres the dialog over the parent's bounds, then keeps it on the parent's screen. Example:
	 * parent at x=100 and width 400 with a dialog width of 340 gives dx = 100 + (60 >> 1) = 130.
	 */
	private void setLocationRelativeParent() {
		Container parent = getParent();

		Dimension invokerSize = parent.getSize();
		Point invokerScreenLocation = parent.getLocation();
		Rectangle windowBounds = this.getBounds();

		// The shift halves the difference and rounds down for negative values. Example: parent
		// width 300 and dialog 340 give (-40) >> 1 = -20, so the dialog starts 20 px left of the
		// parent.
		int dx = invokerScreenLocation.x + ((invokerSize.width - windowBounds.width) >> 1);
		int dy = invokerScreenLocation.y + ((invokerSize.height - windowBounds.height) >> 1);


		Rectangle screenBounds = parent.getGraphicsConfiguration().getBounds();
		// If the bottom would leave the screen, the dialog is pinned to the screen bottom and
		// moved beside the parent. It goes right if the parent's centre is in the left half of the
		// screen, else left. Example: screen x=0 width 1920 and parent x=100 width 400 give a
		// centre of 300 < 960, so dx = 500.
		if (dy + windowBounds.height > screenBounds.y + screenBounds.height) {
			dy = screenBounds.y + screenBounds.height - windowBounds.height;
			if (invokerScreenLocation.x - screenBounds.x +
					(invokerSize.width / 2) < (screenBounds.width / 2)) {
				dx = invokerScreenLocation.x + invokerSize.width;
			} else {
				dx = invokerScreenLocation.x - windowBounds.width;
			}
		}

		if (dx + windowBounds.width > screenBounds.x + screenBounds.width) {
			dx = screenBounds.x + screenBounds.width - windowBounds.width;
		}

		// Avoid being placed off the left or top edge of the screen
		if (dx < screenBounds.x) {
			dx = screenBounds.x;
		}

		if (dy < screenBounds.y) {
			dy = screenBounds.y;
		}

		this.setLocation(dx, dy);
	}

	/**
	 * Manage stays hidden until setButtonVisibility shows it. The configured colours go onto the
	 * initial list, and clearResources copies them from list to list after that.
	 */
	private void initUIComponents() {
		btnManage.setVisible(false);
		bControlsEnabled = true;
		refreshControls();

		if (CLSConnect.getConfig().dialogBackground != null) {
			getContentPane().setBackground(CLSConnect.getConfig().dialogBackground);
			buttonPane.setBackground(CLSConnect.getConfig().dialogBackground);
		}

		if (CLSConnect.getConfig().controlBackground != null) {
			resourceListUI.setBackground(CLSConnect.getConfig().controlBackground);
		}
        if (CLSConnect.getConfig().selectionBackground != null) {
            resourceListUI.setSelectionBackground(CLSConnect.getConfig().selectionBackground);
        }
        if (CLSConnect.getConfig().selectionTextColor != null) {
            resourceListUI.setSelectionForeground(CLSConnect.getConfig().selectionTextColor);
        }
		spResources.setViewportView(resourceListUI);

		// initComponents sets DO_NOTHING_ON_CLOSE, so the close box does not dispose the dialog.
		// It only invalidates the login session through cancel.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent evt) {
				cancel();
			}
		});

		setIconImage(new ImageIcon(getClass().getResource("/CalroliaConnect.png"))
								.getImage());

		// Registration is what makes the resourceStarting, Started, Finished and Failed callbacks
		// below reach this dialog.
		CLSConnect.getResourceManager().addResourceListener(this);
		pack();
	}

	/**
	 * Records the minimum size, then applies the saved dimension raised to at least that minimum.
	 * Example: a saved 300x400 with minimum 340x220 gives 340x400. With no saved size, the packed
	 * size stays.
	 */
	public void pack() {
		super.pack();
		Dimension minSize = getMinimumSize();
		minWidth = minSize.width;
		minHeight = minSize.height;
		Dimension size = CLSConnect.getConfig().getResourceDlgDimension();
		if (size != null) {
			if (size.width < minWidth) {
				size.width = minWidth;
			}
			if (size.height < minHeight) {
				size.height = minHeight;
			}
			setSize(size.width, size.height);
		}
	}

	/**
	 * Stores the current width and height in the config and saves it before the window is
	 * released. A failed save is only logged, and disposal goes on.
	 */
	public void dispose() {
		Dimension size = new Dimension();
		size.width = getWidth();
		size.height = getHeight();
		CLSConnect.getConfig().setResourceDlgDimension(size);

		if (!CLSConnect.getConfig().save()) {
			CLSConnect.getLog().logWarn("Unable to save resource dialog change, "
										+ CLSConnect.getConfig().getLastError().toVerboseString()
                                    );
		}

		super.dispose();
	}

	/**
	 * Visibility comes from all items of getHostList, which may be the manage dialog's list.
	 * Enabled state comes from this dialog's own list. Configure shows if any context is
	 * configurable, and Invite shows if any context is invitable and the policy allows
	 * invitations.
	 */
	public void refreshControls() {
		CLSCategorizedList.ListItem[] resources = getHostList().getAllItems();
		boolean configurable = false;
		boolean invitable = false;
		for (CLSCategorizedList.ListItem item : resources) {
			if (item.getValue() instanceof ConnectionContext) {
				ConnectionContext ctx = (ConnectionContext) item.getValue();
				if (ctx.configurable) {
					configurable = true;
				}
				if (ctx.invitable) {
					invitable = true;
				}
			}		
		}
		btnConfigure.setVisible(configurable);
		btnInvite.setVisible(invitable && CLSConnect.policyManager.getPolicy().isInvitationsAllowed());
		// Invites shows only with invitations allowed and a positive invitation count from the
		// resource manager.
		btnViewInvites.setVisible(CLSConnect.policyManager.getPolicy().isInvitationsAllowed()
				                  && CLSConnect.getResourceManager().invitationCount.get() > 0);

		boolean bConnectEnabled = false;
		boolean bRestartEnabled = false;
		boolean bIpmiResetEnabled = false;
		boolean bConfigureEnabled = false;

		// Only the first enabled checked item counts; the loop stops there. Example: checked A
		// (disabled) and B (enabled, power control off) give Connect enabled and Restart disabled.
		// The context is read only while Restart or Hard Reset is visible.
		if (bControlsEnabled) {
			CLSCategorizedList.ListItem[] checkedItems = resourceListUI.getCheckedItems();
			for (CLSCategorizedList.ListItem checkedItem : checkedItems) {
				if (!checkedItem.isEnabled()) {
					continue;
				}
				bConnectEnabled = true;
				if (btnRestart.isVisible() || btnHardReset.isVisible()) {
					ConnectionContext ctx = (ConnectionContext) checkedItem.getValue();
					bRestartEnabled = ctx.policy.bPowerControlEnabled;
					bIpmiResetEnabled = ctx.policy.bPowerControlIpmiResetEnabled;
				}
				break;
			}
			// Configure depends on the selected item, not the checked ones.
			ConnectionContext ctx = getSelectedResource();
			if (ctx != null && ctx.configurable) {
				bConfigureEnabled = true;
			}
		}
		// Configure, Invite and Invites also need JavaFX. Without it, a warning is logged on every
		// refresh.
		btnConfigure.setEnabled(CLSBrowserDialog.isJavaFxAvailable() && bConfigureEnabled);
		btnInvite.setEnabled(CLSBrowserDialog.isJavaFxAvailable() && bControlsEnabled);
		btnViewInvites.setEnabled(CLSBrowserDialog.isJavaFxAvailable() && bControlsEnabled);
		btnConnect.setEnabled(bConnectEnabled);
		btnRestart.setEnabled(bRestartEnabled);
		btnHardReset.setEnabled(bIpmiResetEnabled);
		btnCancel.setEnabled(bControlsEnabled);
		btnManage.setEnabled(bControlsEnabled);
		btnRefresh.setEnabled(bControlsEnabled);

		if (!CLSBrowserDialog.isJavaFxAvailable()) {
			CLSConnect.getLog().logWarn("JavaFX is not installed Configure button disabled");
		}
	}

	/**
	 * Hides and disposes the dialog, which saves its size, then clears the shared reference so the
	 * dialog is no longer reachable through CLSConnect.
	 */
	public void hideUI() {
		setVisible(false);
		dispose();
		CLSConnect.resDlg = null;
	}

	/**
	 * Hiding takes the early return and leaves the parent alone. Showing hides the parent first,
	 * then brings this dialog forward and focuses the active list.
	 */
	public void setVisible(boolean bVisible) {
		if(bVisible == false) {
			super.setVisible(bVisible);
			return;
		}

		// Hide the parent window while this dialog is shown
		getParent().setVisible(false);
		super.setVisible(bVisible);
		if (bVisible) {
			toFront();
			requestFocus();
			getHostList().requestFocusInWindow();
		}
	}

	/**
	 * While the manage dialog is visible, its list is the one shown and focused; otherwise this
	 * dialog's own list is.
	 */
	public CLSCategorizedList getHostList() {
		if (CLSConnect.manageResDlg != null && CLSConnect.manageResDlg.isVisible()) {
			return CLSConnect.manageResDlg.getResourceListUI();
		}
		return resourceListUI;
	}

	/**
	 * Sets visibility only. refreshControls reads Restart and Hard Reset visibility when computing
	 * their enabled state, so call it after changing visibility to bring them up to date.
	 */
	public void setButtonVisibility(final boolean bShowRestartButton,
										final boolean bShowHardResetButton,
										final boolean bShowManageButton) {
		btnRestart.setVisible(bShowRestartButton);
		btnHardReset.setVisible(bShowHardResetButton);
		btnManage.setVisible(bShowManageButton);
	}

	/**
	 * Builds the widgets with a GridBagLayout. The label and the scroll pane share cell (0,0); the
	 * scroll pane's 30 px top inset leaves room for the label's 10 px inset and 14 px height. The
	 * button panel sits in column 1 and spans two rows.
	 */
	private void initComponents() {

		lblResources = new JLabel();
		spResources = new JScrollPane();
		buttonPane = new JPanel();
		btnConnect = new JButton();
		btnInvite = new JButton();
		btnHardReset = new JButton();
		btnConfigure = new JButton();
		btnViewInvites = new JButton();
		btnRestart = new JButton();
		btnManage = new JButton();
		btnRefresh = new JButton();
		btnCancel = new JButton();

		setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
		setTitle("Connect");
		// This minimum is what the overridden pack records as minWidth and minHeight.
		setMinimumSize(new java.awt.Dimension(340, 220));
		setName("Resources");
		setPreferredSize(new java.awt.Dimension(340, 220));
		getContentPane().setLayout(new java.awt.GridBagLayout());

		lblResources.setFont(new java.awt.Font("SansSerif", 0, 11));
		lblResources.setText("Select resources:");
		lblResources.setFocusable(false);
		lblResources.setMaximumSize(new java.awt.Dimension(200, 14));
		lblResources.setMinimumSize(new java.awt.Dimension(50, 14));
		lblResources.setName("lblResources");
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new Insets(10, 10, 0, 0);
		getContentPane().add(lblResources, gridBagConstraints);

		spResources.setFont(new java.awt.Font("SansSerif", 0, 11));
		spResources.setMaximumSize(new java.awt.Dimension(400, 200));
		spResources.setMinimumSize(new java.awt.Dimension(180, 100));
		spResources.setName("spResources");
		spResources.setPreferredSize(new java.awt.Dimension(180, 80));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridheight = 2;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(30, 10, 10, 5);
		getContentPane().add(spResources, gridBagConstraints);

		buttonPane.setFont(new java.awt.Font("SansSerif", 0, 11));
		buttonPane.setMinimumSize(new java.awt.Dimension(80, 70));
		buttonPane.setName("buttonPane");
		buttonPane.setPreferredSize(new java.awt.Dimension(80, 70));
		buttonPane.setRequestFocusEnabled(false);

		btnConnect.setFont(new java.awt.Font("SansSerif", 0, 11));
		btnConnect.setText("Connect");
		btnConnect.setMargin(new java.awt.Insets(0, 0, 0, 0));
		btnConnect.setMaximumSize(new java.awt.Dimension(90, 25));
		btnConnect.setMinimumSize(new java.awt.Dimension(90, 25));
		btnConnect.setName("btnConnect");
		btnConnect.setPreferredSize(new java.awt.Dimension(90, 25));
		btnConnect.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				btnConnectActionPerformed(evt);
			}
		});
		buttonPane.add(btnConnect);

		btnInvite.setFont(new java.awt.Font("SansSerif", 0, 11));
		btnInvite.setText("Invite...");
		btnInvite.setActionCommand("Cancel");
		btnInvite.setDoubleBuffered(true);
		btnInvite.setInheritsPopupMenu(true);
		btnInvite.setMargin(new java.awt.Insets(0, 0, 0, 0));
		btnInvite.setMaximumSize(new java.awt.Dimension(90, 25));
		btnInvite.setMinimumSize(new java.awt.Dimension(90, 25));
		btnInvite.setName("btnInvite");
		btnInvite.setPreferredSize(new java.awt.Dimension(90, 25));
		btnInvite.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				btnInviteActionPerformed(evt);
			}
		});
		buttonPane.add(btnInvite);

		btnHardReset.setFont(new java.awt.Font("SansSerif", 0, 11));
		btnHardReset.setText("Hard Reset");
		btnHardReset.setActionCommand("Cancel");
		btnHardReset.setDoubleBuffered(true);
		btnHardReset.setInheritsPopupMenu(true);
		btnHardReset.setMargin(new java.awt.Insets(0, 0, 0, 0));
		btnHardReset.setMaximumSize(new java.awt.Dimension(90, 25));
		btnHardReset.setMinimumSize(new java.awt.Dimension(90, 25));
		btnHardReset.setName("btnHardReset");
		btnHardReset.setPreferredSize(new java.awt.Dimension(90, 25));
		btnHardReset.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				btnHardResetActionPerformed(evt);
			}
		});
		buttonPane.add(btnHardReset);

		btnConfigure.setFont(new java.awt.Font("SansSerif", 0, 11));
		btnConfigure.setText("Configure...");
		btnConfigure.setActionCommand("Cancel");
		btnConfigure.setDoubleBuffered(true);
		btnConfigure.setInheritsPopupMenu(true);
		btnConfigure.setMargin(new java.awt.Insets(0, 0, 0, 0));
		btnConfigure.setMaximumSize(new java.awt.Dimension(90, 25));
		btnConfigure.setMinimumSize(new java.awt.Dimension(90, 25));
		btnConfigure.setName("btnConfigure");
		btnConfigure.setPreferredSize(new java.awt.Dimension(90, 25));
		btnConfigure.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				btnConfigureActionPerformed(evt);
			}
		});
		buttonPane.add(btnConfigure);

		btnViewInvites.setFont(new java.awt.Font("SansSerif", 0, 11));
		btnViewInvites.setText("Invites...");
		btnViewInvites.setToolTipText("");
		btnViewInvites.setActionCommand("Cancel");
		btnViewInvites.setAutoscrolls(true);
		btnViewInvites.setBorderPainted(false);
		btnViewInvites.setDoubleBuffered(true);
		btnViewInvites.setInheritsPopupMenu(true);
		btnViewInvites.setMargin(new java.awt.Insets(0, 0, 0, 0));
		btnViewInvites.setMaximumSize(new java.awt.Dimension(90, 25));
		btnViewInvites.setMinimumSize(new java.awt.Dimension(90, 25));
		btnViewInvites.setName("btnViewInvites");
		btnViewInvites.setPreferredSize(new java.awt.Dimension(90, 25));
		btnViewInvites.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				btnViewInvitesActionPerformed(evt);
			}
		});
		buttonPane.add(btnViewInvites);

		btnRestart.setFont(new java.awt.Font("SansSerif", 0, 11));
		btnRestart.setText("Restart");
		btnRestart.setActionCommand("btnRestart");
		btnRestart.setMargin(new java.awt.Insets(0, 0, 0, 0));
        btnRestart.setMaximumSize(new java.awt.Dimension(90, 25));
        btnRestart.setMinimumSize(new java.awt.Dimension(90, 25));
        btnRestart.setName("btnRestart");
        btnRestart.setPreferredSize(new java.awt.Dimension(90, 25));
        btnRestart.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnRestartActionPerformed(evt);
            }
        });
        buttonPane.add(btnRestart);

		btnManage.setFont(new java.awt.Font("SansSerif", 0, 11));
		btnManage.setText("Manage");
		btnManage.setActionCommand("btnManage");
		btnManage.setMargin(new java.awt.Insets(0, 0, 0, 0));
        btnManage.setMaximumSize(new java.awt.Dimension(90, 25));
        btnManage.setMinimumSize(new java.awt.Dimension(90, 25));
        btnManage.setName("btnManage");
        btnManage.setPreferredSize(new java.awt.Dimension(90, 25));
        btnManage.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnManageActionPerformed(evt);
            }
        });
        buttonPane.add(btnManage);


		btnRefresh.setFont(new java.awt.Font("SansSerif", 0, 11));
		btnRefresh.setText("Refresh");
		btnRefresh.setDoubleBuffered(true);
		btnRefresh.setMargin(new java.awt.Insets(0, 0, 0, 0));
		btnRefresh.setMaximumSize(new java.awt.Dimension(90, 25));
		btnRefresh.setMinimumSize(new java.awt.Dimension(90, 25));
		btnRefresh.setName("btnRefresh");
		btnRefresh.setPreferredSize(new java.awt.Dimension(90, 25));
		btnRefresh.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				btnRefreshActionPerformed(evt);
			}
		});

		buttonPane.add(btnRefresh);

		btnCancel.setFont(new java.awt.Font("SansSerif", 0, 11));
		btnCancel.setText("Cancel");
		btnCancel.setDoubleBuffered(true);
		btnCancel.setMargin(new java.awt.Insets(0, 0, 0, 0));
		btnCancel.setMaximumSize(new java.awt.Dimension(90, 25));
		btnCancel.setMinimumSize(new java.awt.Dimension(90, 25));
		btnCancel.setName("btnCancel");
		btnCancel.setPreferredSize(new java.awt.Dimension(90, 25));
		btnCancel.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				btnCancelActionPerformed(evt);
			}
		});
		buttonPane.add(btnCancel);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridheight = 2;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.anchor = GridBagConstraints.NORTHEAST;
		gridBagConstraints.insets = new java.awt.Insets(30, 0, 10, 4);
		getContentPane().add(buttonPane, gridBagConstraints);

		// This calls the overridden pack, so the saved size and minimum are already in place
		// before screen centring. The constructor may then reposition the dialog relative to the
		// parent.
		pack();
		setLocationRelativeTo(null);
	}

	/**
	 * Off the Swing thread the call is re-posted and returns at once, so the change happens later.
	 * On the Swing thread it stores the flag, enables or disables the current list and its scroll
	 * pane, and recomputes the buttons.
	 */
	public void enableControls(final boolean bEnable) {
		if (!CLSUIManager.isEDT()) {
			CLSConnect.invokeSwing(new Runnable() {
				public void run() {
					enableControls(bEnable);
				}
			});
			return;
		}
		this.bControlsEnabled = bEnable;
		this.resourceListUI.setEnabled(bEnable);
		this.spResources.setEnabled(bEnable);
		refreshControls();
	}

	/**
	 * Re-posts itself onto the Swing thread when needed. A null list leaves an empty list behind,
	 * since clearResources has already run.
	 */
	public void setResourceList(final List<ConnectionContext> resources) {
		if (!CLSUIManager.isEDT()) {
			CLSConnect.invokeSwing(new Runnable() {
				public void run() {
					setResourceList(resources);
				}
			});
			return;
		}
		// the resource selected in the list being replaced is selected (or checked) in the new one
		ConnectionContext selectedResource = getSelectedResource();
		clearResources();

		if (resources == null) {
			return;
		}

		// Categories are created only when they will have entries, and Applications is added
		// before Desktops.
		int nApps = 0;
		int nDesktops = 0;
		for (ConnectionContext ctx : resources) {
			if (ctx.type == ContextType.APPLICATION) {
				nApps++;
			} else {
				nDesktops++;
			}
		}
		CLSCategorizedList.ListCategory appCategory = (nApps > 0)
				? this.resourceListUI.addCategory("Applications", true) : null;
		CLSCategorizedList.ListCategory desktopCategory = (nDesktops > 0)
				? this.resourceListUI.addCategory("Desktops", true) : null;
		// Single mode uses labels that are selected; otherwise checkboxes that are checked. The
		// restored selection below uses the same choice.
		CLSCategorizedList.ListItemType itemType = isSingleDesktopOnly() ?
                CLSCategorizedList.ListItemType.LABEL :
                CLSCategorizedList.ListItemType.CHECKBOX;
		List<ConnectionContext> desktops = new ArrayList<>();
		List<ConnectionContext> apps = new ArrayList<>();
		for (ConnectionContext ctx : resources) {
			if (ctx.type == ContextType.DESKTOP) {
				desktops.add(ctx);
			} else if (ctx.type == ContextType.APPLICATION) {
				apps.add(ctx);
			}
		}
		// Each group is sorted by the natural order of ConnectionContext before items are added.
		Collections.sort(desktops);
		Collections.sort(apps);

		if(desktopCategory != null) {
			for(ConnectionContext desktopCtx : desktops) {
				CLSCategorizedList.ListItem item = desktopCategory.addItem(itemType, desktopCtx.displayName, desktopCtx);
				// The old selection is matched with equals, and the matching item is either
				// selected or checked according to the item type.
				if ((selectedResource != null) && (selectedResource.equals(desktopCtx))) {
					// show the selected resource if its present
					CLSConnect.getLog().logDiag("Setting deafult resource to the auto-launch resource: "
											+desktopCtx);
					if (itemType == CLSCategorizedList.ListItemType.LABEL) {
						item.setSelected(true);
					}
					else {
						item.setChecked(true);
					}
				}
			}
		}
		if(appCategory != null) {
			for(ConnectionContext appCtx : apps) {
				CLSCategorizedList.ListItem item = appCategory.addItem(itemType, appCtx.displayName, appCtx);
				if ((selectedResource != null)
						&& (selectedResource.equals(appCtx))) {
					// show the selected resource if its present
					CLSConnect.getLog().logDiag("Setting deault resource to the auto-launch resource: "+appCtx);
					if (itemType == CLSCategorizedList.ListItemType.LABEL) {
						item.setSelected(true);
					}
					else {
						item.setChecked(true);
					}
				}
			}
		}

		// The buttons are recomputed for the new items, and focus moves to the new list.
		refreshControls();
		spResources.repaint();
		resourceListUI.requestFocusInWindow();
	}

	/**
	 * Returns null when nothing is selected. It assumes the selected item's value is a
	 * ConnectionContext.
	 */
	public ConnectionContext getSelectedResource() {
		CLSCategorizedList.ListItem item = this.resourceListUI.getSelectedItem();
		return (item != null) ? (ConnectionContext)item.getValue() : null;
	}

	/**
	 * The new list rereads the single-selection setting, so a policy change takes effect on the
	 * next rebuild. Colours are copied from the old list, the shared listener is attached, and the
	 * viewport is swapped and revalidated.
	 */
	public void clearResources() {
		CLSCategorizedList oldListUI = resourceListUI;
		resourceListUI = new CLSCategorizedList(true, isSingleDesktopOnly());
		// the new list keeps the colours the dialog gave the list
		resourceListUI.setBackground(oldListUI.getBackground());
		resourceListUI.setSelectionBackground(oldListUI.getSelectionBackground());
		resourceListUI.setSelectionForeground(oldListUI.getSelectionForeground());
		resourceListUI.clearItems();
		resourceListUI.addListListener(resourceListListener);
		spResources.setViewportView(resourceListUI);
		spResources.validate();
		refreshControls();
	}

	/**
	 * The manage dialog is created and seeded only once: with every context in this list, the
	 * current selection, and the session's username and domain when non-empty. Later calls reuse
	 * it without reseeding.
	 */
	protected void openManagementDialog() {
		if (CLSConnect.manageResDlg == null) {
			CLSConnect.manageResDlg = new CLSManageResourcesDialog(this);
			List<ConnectionContext> connList = new ArrayList<>();
			for (CLSCategorizedList.ListItem allItem : this.resourceListUI.getAllItems()) {
				Object itemValue = allItem.getValue();
				if (itemValue instanceof ConnectionContext) {
					connList.add((ConnectionContext)itemValue);
				}
			}
			CLSCategorizedList.ListItem selectedItem = this.resourceListUI.getSelectedItem();
			ConnectionContext selectedCtx = (selectedItem != null) ? (ConnectionContext)selectedItem.getValue() : null;
			CLSConnect.manageResDlg.setResourceList(connList, selectedCtx);
			if (!CLSStringUtils.isStringNullOrEmpty(CLSConnect.loginSession.getUsername())) {
				CLSConnect.manageResDlg.setUsername(CLSConnect.loginSession.getUsername());
			}
			if (!CLSStringUtils.isStringNullOrEmpty(CLSConnect.loginSession.getDomain())) {
				CLSConnect.manageResDlg.setDomain(CLSConnect.loginSession.getDomain());
			}
		}
		// Hiding takes setVisible's early return, so the login parent is not touched.
		setVisible(false);
		CLSConnect.manageResDlg.setVisible(true);
		CLSConnect.manageResDlg.requestFocus();
		CLSConnect.manageResDlg.selectUsername();
	}

	/**
	 * Checked items win. When none are checked, the selected value is used if it is a ListItem.
	 * Example: in single mode with item D selected and nothing checked, the result is [D]. With
	 * neither, the result is an empty array, and null entries are skipped.
	 */
	public ConnectionContext[] getSelectedResources() {
		CLSCategorizedList.ListItem[] checkedItems = resourceListUI.getCheckedItems();
		Object selectedValue = resourceListUI.getSelectedValue();

		if (checkedItems.length == 0 && selectedValue != null && selectedValue instanceof CLSCategorizedList.ListItem) {
			checkedItems = new CLSCategorizedList.ListItem[]{(CLSCategorizedList.ListItem)selectedValue};
		}
		List<ConnectionContext> contextList = new ArrayList<>();
		for (CLSCategorizedList.ListItem checkedItem : checkedItems) {
			if (checkedItem != null) {
				contextList.add((ConnectionContext)checkedItem.getValue());
			}
		}
		return contextList.toArray(new ConnectionContext[contextList.size()]);
	}

	/**
	 * On the Swing thread, re-enables and selects the failed item, then re-enables all controls so
	 * the user can retry.
	 */
	public void resourceFailed(final ConnectionContext ctx,
			ResourceState lastState,
			CLSErrorInfo error) {
		CLSConnect.invokeSwing(new Runnable() {
			public void run() {
				CLSResourceDialog.this.setResourceState(ctx, true, true);
				enableControls(true);
			}
		});
	}

	/**
	 * Re-enables the item and deselects it. Controls are not re-enabled here.
	 */
	public void resourceFinished(final ConnectionContext ctx,
			ResourceState lastState) {
		CLSConnect.invokeSwing(new Runnable() {
			public void run() {
				CLSResourceDialog.this.setResourceState(ctx, true, false);
			}
		});
	}

	/**
	 * The state is captured when the callback arrives. The queued update is applied only if the
	 * state is unchanged by then, so a stale update does not overwrite a later transition. The
	 * item ends disabled but selected.
	 */
	public void resourceStarted(final ConnectionContext ctx) {
		final ResourceState initialState = ctx.getState();
		CLSConnect.invokeSwing(new Runnable() {
			public void run() {
				if (ctx.getState() == initialState) {
					CLSResourceDialog.this.setResourceState(ctx, false, true);
				}
			}
		});
	}

	/**
	 * Same stale-state check as resourceStarted. It also disables all controls while the
	 * connection is starting.
	 */
	@Override
	public void resourceStarting(final ConnectionContext ctx) {
		final ResourceState initialState = ctx.getState();
		CLSConnect.invokeSwing(new Runnable() {
			public void run() {
				if (ctx.getState() == initialState) {
					CLSResourceDialog.this.setResourceState(ctx, false, true);
					enableControls(false);
				}
			}
		});
	}

	/**
	 * Intentionally empty; per-resource callbacks carry the updates.
	 */
	public void resourcesStarted(Map<String, ConnectionContext> started,
			Map<ConnectionContext, CLSErrorInfo> failed) {
	}

	/**
	 * Matches on resourceID rather than equals, and returns the first match or null. It searches
	 * this dialog's list only.
	 */
	public CLSCategorizedList.ListItem getResourceItem(ConnectionContext ctx) {
		for (CLSCategorizedList.ListItem item : resourceListUI.getAllItems()) {
			if (item.getValue() instanceof ConnectionContext
					&& ((ConnectionContext)item.getValue()).resourceID.equals(ctx.resourceID)) {
				return item;
			}
		}
		return null;
	}

	/**
	 * The return value only says whether the item was found. The state change and button refresh
	 * are handed to invokeSwing and may run after this returns.
	 */
	public boolean setResourceState(ConnectionContext ctx, final boolean bEnabled,
                                    final boolean bSelected) {
		final CLSCategorizedList.ListItem item = getResourceItem(ctx);
		if (item == null) {
			return false;
		}
		CLSConnect.invokeSwing(new Runnable() {
			public void run() {
				item.setEnabled(bEnabled);
				item.setSelected(bSelected);
				if (CLSResourceDialog.this.isVisible()) {
					CLSResourceDialog.this.resourceListUI.repaint();
				}
				refreshControls();
			}
		});
		return true;
	}

	/**
	 * Only invalidates the login session; the dialog itself is not hidden here.
	 */
	private void cancel() {
		CLSConnect.loginSession.invalidate();
	}

	// Cancel button invalidates the login session
	protected void btnCancelActionPerformed(ActionEvent evt) {
		cancel();
	}

	/**
	 * The second argument to startConnections is false for a normal connect, and true for Restart
	 * below.
	 */
	protected void btnConnectActionPerformed(ActionEvent evt) {
		enableControls(false);
		if (!CLSConnect.getResourceManager().startConnections(getSelectedResources(), false)) {
			enableControls(true);
		}
	}

	/**
	 * Same flow as Connect, except startConnections gets true.
	 */
	private void btnRestartActionPerformed(ActionEvent evt) {
		enableControls(false);
		if (!CLSConnect.getResourceManager().startConnections(getSelectedResources(), true)) {
			enableControls(true);
		}
	}

	/**
	 * Switches from this dialog to the manage dialog.
	 */
	private void btnManageActionPerformed(ActionEvent evt) {
		this.openManagementDialog();
	}

	/**
	 * A missing or non-configurable selection is only logged. The dialog is passed along as the
	 * browser callback, so browserShowing can toggle Configure.
	 */
	private void btnConfigureActionPerformed(ActionEvent evt) {
		ConnectionContext ctx = getSelectedResource();
		if (ctx == null) {
			CLSConnect.getLog().logError("Unable to configure resource, no resource selected");
			return;
		}
		if (ctx.configurable) {
			CLSConnect.getResourceManager().configureResource(ctx.resourceID, this);
		} else {
			CLSConnect.getLog().logError("Unable to configure resource, selected resource is not configurable");
		}
	}

	/**
	 * Controls stay disabled until RefreshTask's succeeded, failed or finished re-enables them.
	 */
	private void btnRefreshActionPerformed(ActionEvent evt) {
		enableControls(false);
		new RefreshTask().execute();
	}

	/**
	 * Passes this dialog to the resource manager for the invitations view.
	 */
	private void btnViewInvitesActionPerformed(ActionEvent evt) {
		CLSConnect.getResourceManager().viewInvitations(this);
	}

	/**
	 * Same guard pattern as Configure, using the invitable flag.
	 */
	private void btnInviteActionPerformed(ActionEvent evt) {
		ConnectionContext ctx = getSelectedResource();
		if (ctx == null) {
			CLSConnect.getLog().logError("Unable to invite to resource, no resource selected");
			return;
		}
		if (ctx.invitable) {
			CLSConnect.getResourceManager().inviteUser(ctx.resourceID, this);
		} else {
			CLSConnect.getLog().logError("Unable to invite to resource, selected resource is not invatable");
		}
	}

	/**
	 * No power-control check is made here; this relies on refreshControls having enabled the
	 * button only when the context policy allows it.
	 */
	private void btnHardResetActionPerformed(ActionEvent evt) {
		ConnectionContext ctx = getSelectedResource();
		if (ctx == null) {
			CLSConnect.getLog().logError("Unable to hard reset resource, no resource selected");
			return;
		}
		CLSConnect.getResourceManager().ipmiHardReset(ctx);
	}

	// UI variables
	protected javax.swing.JButton btnCancel;
	/**
	 * All assigned in initComponents; they are null before it runs.
	 */
	protected javax.swing.JButton btnConnect;
	protected javax.swing.JButton btnInvite;
	protected javax.swing.JButton btnManage;
	protected javax.swing.JButton btnConfigure;
	protected javax.swing.JButton btnRefresh;
	protected javax.swing.JButton btnViewInvites;
	protected javax.swing.JButton btnRestart;
	protected javax.swing.JButton btnHardReset;
	protected javax.swing.JLabel lblResources;
	protected javax.swing.JPanel buttonPane;
	protected javax.swing.JScrollPane spResources;
	// End of variables declaration

	private class RefreshTask extends Task<List<ConnectionContext>, Void> {
		/**
		 * Bound to the CLSConnect application instance, as the Task constructor requires.
		 */
		public RefreshTask() {
			super(CLSConnect.getInstance());
		}

		/**
		 * Runs off the Swing thread, so the status message is posted to it. The resource manager
		 * fills resourceList in place.
		 */
		@Override
		protected List<ConnectionContext> doInBackground() throws Exception {

			CLSConnect.invokeSwing(new Runnable() {
				public void run() {
					CLSConnect.getStatusDialog()
									.setMessage(CLSConnectLocalization
											.getString("status.resources.getlist"));
				}
			});

			CLSErrorInfo errorInfo = new CLSErrorInfo();
			List<ConnectionContext> resourceList = new ArrayList<>();
			// On failure, the logged cause is optional, and the error code picks the outcome: a
			// generic error becomes an invalid-session exception, and any other code except
			// not-stopped becomes a handled client error with a localization key. Codes are
			// compared by enum ordinal.
			if (!CLSConnect.getResourceManager().updateResourceOfferList(resourceList, true, null, null, null, errorInfo)) {
				if (errorInfo.error != null) {
					CLSConnect.getLog().logError(errorInfo.error,
							"Error causing connection list failure: "
							+ errorInfo.error.getMessage());
				}
				if (errorInfo.errorCode == BROKERERROR.LS_ERR_GENERIC.ordinal()) {
					throw new CLSClientErrors.InvalidSessionException();
				} else if (errorInfo.errorCode == BROKERERROR.LS_ERR_NOT_STOPPED.ordinal()) {
					// this error code is not treated as a failure
					return resourceList;
				} else {
					throw new CLSClientErrors.HandledClientException("resource.list.error");
				}
			}

			return resourceList;
		}

		/**
		 * Closes the status dialog and re-enables controls, so the controls end enabled whatever
		 * the outcome.
		 */
		@Override
		protected void finished() {
			CLSConnect.getStatusDialog().done();
			CLSResourceDialog.this.enableControls(true);
		}

		/**
		 * Replaces the list with the fetched contexts, restoring any matching selection.
		 */
		@Override
		protected void succeeded(List<ConnectionContext> resources) {
			CLSResourceDialog.this.setResourceList(resources);
			CLSResourceDialog.this.enableControls(true);
		}

		/**
		 * Client exceptions show their own message. Anything else is logged and shown as the
		 * generic localized list error.
		 */
		@Override
		protected void failed(Throwable cause) {
			CLSConnect.getStatusDialog().done();
			if (cause instanceof CLSClientErrors.CLSClientException) {
				CLSConnect.showErrorMessage(cause.getMessage());
			} else {
				CLSConnect.getLog().logError(cause, "Unexpected error while retrieving resource list");
				CLSConnect.showErrorMessage(CLSConnectLocalization.getString("resource.list.error"));
			}
			CLSResourceDialog.this.enableControls(true);
		}
	}

	class ComponentHandler extends ComponentAdapter {
		/**
		 * Any resize below the recorded minimum is pushed back to it. Example: dragging to 300x200
		 * with a minimum of 340x220 gives 340x220. The position is kept.
		 */
		public void componentResized(ComponentEvent evt) {
			int newWidth = getWidth();
			int newHeight = getHeight();
			if (newWidth < minWidth) {
				newWidth = minWidth;
			}
			if (newHeight < minHeight) {
				newHeight = minHeight;
			}
			// Keep the dialog at least its minimum size
			setBounds(getX(), getY(), newWidth, newHeight);
		}

	}

	/**
	 * Configure is disabled while the browser is shown and enabled when it closes. The next
	 * refreshControls recomputes it from the selection.
	 */
	public void browserShowing(boolean shown) {
		btnConfigure.setEnabled(!shown);
	}

}
