package com.calrolia.installer;

import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import org.jdesktop.layout.GroupLayout;

/**
 * This class manages the Calrolia Connect upgrade dialog. It is given the
 * path to the upgrade package and provides the UI for the user to tell
 * what is going on.
 */
public class CLSUpgradeStatusDialog extends JDialog {
    private File upgradeKit;
    private JPanel mainPane;
    private JProgressBar progressBar;
    private JLabel upgradeLabel;

    /**
     * Creates a new instance.
     * @param parent The parent frame for this dialog.
     * @param upgradeKitPath The path to the upgrade kit.
     */
    public CLSUpgradeStatusDialog(JFrame parent, String upgradeKitPath) {
	// The title is set here and again in initComponents.
	super(parent, "Upgrading");

	// The icon is set on the owner frame, and the dialog takes its icon from that frame.
	parent.setIconImage(new ImageIcon(getClass().getResource("/CalroliaConnect.png")).getImage());
	parent.setResizable(false);

	initComponents();

	// Modal, so setVisible(true) blocks its caller until the dialog is hidden; the launcher calls
	// it through invokeLater.
	setModal(true);

	setUpgradeKit(upgradeKitPath);

	// The user cannot close the dialog; only the launcher hides it.
	setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

	// A null argument centres the dialog on the screen.
	setLocationRelativeTo(null);

	/* Also add a bit of margin to the bottom of the message box. */
	getRootPane().setBorder(BorderFactory.createEmptyBorder(2, 4, 4, 2));	
    }

    /**
     * Set the path to the upgrade kit for this window.
     * @param upgradeKitPath The path to the Calrolia Connect upgrade kit.
     */
    public void setUpgradeKit(String upgradeKitPath) {
	// A null path keeps any kit set earlier.
	if (upgradeKitPath != null) {
	    upgradeKit = new File(upgradeKitPath);
	}
    }

    @Override
    public void dispose() {
	// Disposing the dialog deletes the upgrade kit from disk; hiding it does not.
	if (upgradeKit != null) {
	    upgradeKit.delete();
	}

	super.dispose();
    }

    /**
     * Display an informational message to the user using this dialog as
     * the parent.
     * @param message The message to display.
     */
    public void info(String message) {
	JOptionPane.showMessageDialog(this, message, "Calrolia Upgrade Message", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Display an error message to the user using this dialog as
     * the parent.
     * @param message The message to display.
     */
    public void error(String message) {
	JOptionPane.showMessageDialog(this, message, "Calrolia Upgrade Error", JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Initialize components.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
	mainPane = new JPanel();
	upgradeLabel = new JLabel();
	progressBar = new JProgressBar();

	setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
	setTitle("Upgrading");
	// Stays above other windows for the length of the upgrade.
	setAlwaysOnTop(true);
	setName("upgradeFrame");
	setResizable(false);
	upgradeLabel.setText("Upgrading Calrolia Connect...");

	// Indeterminate because the upgrade process reports no progress.
	progressBar.setIndeterminate(true);
	GroupLayout mainPaneLayout = new GroupLayout(mainPane);
	mainPane.setLayout(mainPaneLayout);
	mainPaneLayout.setHorizontalGroup(
	    mainPaneLayout.createParallelGroup(GroupLayout.LEADING)
	    .add(mainPaneLayout.createSequentialGroup()
		 .addContainerGap()
		 .add(mainPaneLayout.createParallelGroup(GroupLayout.LEADING)
		      .add(upgradeLabel, GroupLayout.PREFERRED_SIZE, 264, GroupLayout.PREFERRED_SIZE)
		      .add(progressBar, GroupLayout.PREFERRED_SIZE, 264, GroupLayout.PREFERRED_SIZE))
		 .addContainerGap())
	    );
	mainPaneLayout.setVerticalGroup(
	    mainPaneLayout.createParallelGroup(GroupLayout.LEADING)
	    .add(mainPaneLayout.createSequentialGroup()
		 .addContainerGap()
		 .add(upgradeLabel)
		 .add(4, 4, 4)
		 .add(progressBar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
		 .addContainerGap())
	    );

	GroupLayout layout = new GroupLayout(getContentPane());
	getContentPane().setLayout(layout);
	layout.setHorizontalGroup(
	    layout.createParallelGroup(GroupLayout.LEADING)
	    .add(mainPane, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
	    );
	layout.setVerticalGroup(
	    layout.createParallelGroup(GroupLayout.LEADING)
	    .add(mainPane, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
	    );

	pack();
    }//GEN-END:initComponents
}
