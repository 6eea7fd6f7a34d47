/*
 * Drives the client end to end through its Swing dialogs, as a user would. A test broker with its
 * own key store is started once, the config file is written and main is called. Each test then
 * logs in, clicks rows and buttons, and waits for the effects. Widget access goes through onEDT
 * and waits go through waitFor. Tests run in their @Order because desktop states at the broker
 * carry over; for example, Office stopped in test 5 is still STOPPING in test 6, and logOut clicks
 * Cancel after each test.
 */
package com.calrolia.connect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.DisplayMode;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import com.calrolia.communicator.CLSBrokerCommunicator.ConnectionContext;
import com.calrolia.communicator.CLSBrokerCommunicator.ResourceState;
import com.calrolia.communicator.CLSBrokerCommunicator.SessionInformation;
import com.calrolia.communicator.CLSDSCommunicator;
import com.calrolia.communicator.CLSDSCommunicator.BROKERERROR;
import com.calrolia.installer.CLSInstallerDefines;
import com.calrolia.stubs.CLSBrokerStandIn;
import com.calrolia.util.CLSDefines;
import com.calrolia.util.CLSErrorInfo;
import com.calrolia.util.ui.CLSCategorizedList;

/**
 * The Connect client started as its main starts it, with lc.conf in the installation folder, against the stand-in
 * broker on localhost:443 (users of stubs/broker/users.json) and the stand-in viewer. The tests follow one another:
 * the desktops' states at the broker carry over.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class CLSConnectTest {
	/**
	 * The test user's password, which the test broker accepts, as loginShowsDesktops shows.
	 */
	private static final String PASSWORD = "carol p@ss&word";
	/**
	 * The config file main reads; launch overwrites it, and cancelLogsOutAndSavesTheDialogSize
	 * checks the size saved back into it.
	 */
	private static final File CONFIG = new File(CLSDefines.INSTALLATION_DIRECTORY, CLSInstallerDefines.CONNECT_CONFIG_FILENAME);
	/**
	 * The client's log; restartStopsThenStartsTheDesktop searches only what was appended after its
	 * start offset.
	 */
	private static final File LOG = new File(System.getProperty("user.home"), ".calrolia/CalroliaConnect.log");
	/** The list's colours that lc.conf gives, but in single-desktop mode: background, selection, selected text */
	private static final List<Color> LIST_COLOURS = List.of(new Color(0xCCFFCC), new Color(0x0000FF), new Color(0xFFFFFF));

	/**
	 * One temp folder for the whole class, since the field is static; it holds the broker key
	 * store and the viewer record.
	 */
	@TempDir
	static Path folder;
	/**
	 * File the test viewer program writes a line to when launched; lastViewerRecord reads its last
	 * line.
	 */
	private static File viewerRecord;

	/**
	 * The test's own broker connection, separate from the client's, used to read and change broker
	 * state behind the client.
	 */
	private final CLSDSCommunicator communicator = new CLSDSCommunicator("localhost", null, "test");
	private final CLSErrorInfo errorInfo = new CLSErrorInfo();

	/**
	 * The same key store file is set as the JVM trust store, so the client's HTTPS calls to
	 * localhost accept the broker's certificate.
	 */
	@BeforeAll
	public static void startBrokerAndClient() throws Exception {
		final File keyStore = folder.resolve("broker.p12").toFile();
		new CLSBrokerStandIn(new File("../stubs/broker/users.json"), keyStore);
		System.setProperty("javax.net.ssl.trustStore", keyStore.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", CLSBrokerStandIn.KEYSTORE_PASSWORD);
		viewerRecord = folder.resolve("viewer.txt").toFile();
		launch(false);
	}

	private static void launch(boolean bSingleDesktop) throws Exception {
		// Runs the test viewer class in a fresh JVM with the record file as its last argument. The
		// client splits this on whitespace and appends a temp .rdp path or the broker's command
		// parameters after it.
		final String viewer = System.getProperty("java.home") + "/bin/java -cp " + new File("target/test-classes").getAbsolutePath()
				+ " com.calrolia.stubs.CLSViewerStandIn " + viewerRecord;
		if (CLSConnect.loginDlg != null) {
			// its resource dialogs save the config they were started with
			onEDT(() -> { CLSConnect.loginDlg.dispose(); CLSConnect.loginDlg = null; return null; });
		}
		CONFIG.getParentFile().mkdirs();
		// Single-desktop mode leaves out the three colour keys, so
		// singleDesktopModeSelectsOneLabel expects the look and feel defaults instead of
		// LIST_COLOURS.
		Files.writeString(CONFIG.toPath(), "BROKER_ADDRESS=localhost\nRDP_VIEWER=" + viewer + "\nPCOIP_VIEWER=" + viewer
				+ "\nSINGLE_DESKTOP_ONLY=" + bSingleDesktop + "\n"
				+ (bSingleDesktop ? "" : "CONTROL_BACKGROUND=#CCFFCC\nSELECTION_BACKGROUND=#0000FF\nSELECTION_TEXT_COLOR=#FFFFFF\n"));
		CLSConnect.main(new String[0]);
		// Blocks until the new login dialog from this launch shows.
		waitFor(() -> CLSConnect.loginDlg != null && CLSConnect.loginDlg.isShowing());
	}

	@AfterEach
	public void logOut() throws Exception {
		if (onEDT(() -> CLSConnect.resDlg) != null) {
			waitFor(() -> CLSConnect.resDlg.btnCancel.isEnabled());
			onEDT(() -> { CLSConnect.resDlg.btnCancel.doClick(); return null; });
		}
	}

	/**
	 * Runs the call on the event thread and waits, returning its result. A checked exception is
	 * rethrown as RuntimeException, which invokeAndWait reports wrapped in an
	 * InvocationTargetException.
	 */
	private static <T> T onEDT(Callable<T> call) throws Exception {
		final AtomicReference<T> result = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(call.call());
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
		});
		return result.get();
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// Polls up to 300 times at 50 ms, about 15 seconds, then asserts once more, so a timeout
		// fails the test instead of passing silently.
		for (int i = 0; i < 300 && !onEDT(condition); i++) {
			Thread.sleep(50);
		}
		assertTrue(onEDT(condition));
	}

	private static void login(String user, String password) throws Exception {
		onEDT(() -> {
			CLSConnect.loginDlg.txtUsername.setText(user);
			CLSConnect.loginDlg.txtPassword.setText(password);
			// The click's results arrive later, so each caller waits for a dialog or a message.
			CLSConnect.loginDlg.btnLogin.doClick();
			return null;
		});
	}

	private static CLSResourceDialog loginAsCarol() throws Exception {
		login("carol", PASSWORD);
		waitFor(() -> CLSConnect.resDlg != null && CLSConnect.resDlg.isShowing());
		return CLSConnect.resDlg;
	}

	/** @return The text of the error message shown, once it is closed. */
	private static String closeMessage() throws Exception {
		waitFor(() -> message() != null);
		// Answers the showing option pane with OK and returns its text; setting the value closes a
		// dialog made by JOptionPane's own factory methods.
		return onEDT(() -> {
			final JOptionPane pane = message();
			pane.setValue(JOptionPane.OK_OPTION);
			return pane.getMessage().toString();
		});
	}

	private static JOptionPane message() {
		// Takes the first showing JDialog whose first content component is a JOptionPane, which is
		// how JOptionPane builds its dialogs.
		for (Window window : Window.getWindows()) {
			if (window instanceof JDialog && window.isShowing()
					&& ((JDialog) window).getContentPane().getComponent(0) instanceof JOptionPane) {
				return (JOptionPane) ((JDialog) window).getContentPane().getComponent(0);
			}
		}
		return null;
	}

	/**
	 * Model index of the item whose ConnectionContext has the display name, skipping category
	 * rows; -1 when absent.
	 */
	private static int indexOf(CLSResourceDialog dialog, String name) {
		final CLSCategorizedList list = dialog.resourceListUI;
		for (int i = 0; i < list.getModel().getSize(); i++) {
			if (list.getModel().getElementAt(i) instanceof CLSCategorizedList.ListItem
					&& ((ConnectionContext) ((CLSCategorizedList.ListItem) list.getModel().getElementAt(i)).getValue()).displayName.equals(name)) {
				return i;
			}
		}
		return -1;
	}

	private static CLSCategorizedList.ListItem item(CLSResourceDialog dialog, String name) {
		return (CLSCategorizedList.ListItem) dialog.resourceListUI.getModel().getElementAt(indexOf(dialog, name));
	}

	/** A click of the mouse on the list's row, as the user gives it. */
	private static void click(CLSResourceDialog dialog, String name) throws Exception {
		onEDT(() -> {
			final CLSCategorizedList list = dialog.resourceListUI;
			final int index = indexOf(dialog, name);
			final Rectangle cell = list.getCellBounds(index, index);
			// Presses, releases and clicks at 30 pixels into the row and its vertical middle, so
			// the list's own mouse listeners handle it. Only the click event has no button-down
			// modifier.
			for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED }) {
				list.dispatchEvent(new MouseEvent(list, id, System.currentTimeMillis(), id == MouseEvent.MOUSE_CLICKED ? 0 : MouseEvent.BUTTON1_DOWN_MASK,
						cell.x + 30, cell.y + cell.height / 2, 1, false, MouseEvent.BUTTON1));
			}
			return null;
		});
	}

	/** @return The list's background, and the background and text colour of Office's row when it is selected. */
	private static List<Color> listColours(CLSResourceDialog dialog) throws Exception {
		return onEDT(() -> {
			final CLSCategorizedList list = dialog.resourceListUI;
			// Renders Office's row as selected without focus, and returns its colours after the
			// list background, in LIST_COLOURS' order.
			final Component row = list.getCellRenderer().getListCellRendererComponent(list, item(dialog, "Office"), indexOf(dialog, "Office"), true, false);
			return List.of(list.getBackground(), row.getBackground(), row.getForeground());
		});
	}

	private static String lastViewerRecord() throws Exception {
		// An empty string until the viewer has written anything, so waitFor just keeps polling.
		final List<String> lines = viewerRecord.exists() ? Files.readAllLines(viewerRecord.toPath()) : new ArrayList<>();
		return lines.isEmpty() ? "" : lines.get(lines.size() - 1);
	}

	private static String screen() {
		// The default screen's size as WIDTHxHEIGHT, for example 1920x1080, which the viewer
		// record is expected to end with.
		final DisplayMode mode = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDisplayMode();
		return mode.getWidth() + "x" + mode.getHeight();
	}

	/** @return The broker's state of the desktop, through a session of the test's own. */
	private ResourceState brokerState(String name) {
		// Logs in afresh each call, so the state comes from the broker and not from the client's
		// cached list.
		final SessionInformation session = new SessionInformation();
		assertTrue(communicator.Login("carol", PASSWORD, session, errorInfo));
		final List<ConnectionContext> desktops = new ArrayList<>();
		assertTrue(communicator.getResourceList(session.sessionID, session.userId, desktops, errorInfo));
		return desktops.stream().filter(ctx -> ctx.displayName.equals(name)).findFirst().get().getState();
	}

	@Test
	@Order(1)
	public void wrongPasswordRefused() throws Exception {
		login("carol", "dave-secret");
		// The error text must name INVALID_CREDENTIALS. Afterwards the login dialog stays, no
		// resource dialog exists and no session id is kept.
		assertTrue(closeMessage().contains("INVALID_CREDENTIALS"));
		waitFor(() -> CLSConnect.loginDlg.btnLogin.isEnabled());
		assertTrue(onEDT(() -> CLSConnect.loginDlg.isShowing()));
		assertNull(CLSConnect.resDlg);
		assertNull(CLSConnect.loginSession.sessionInfo.sessionID);
	}

	@Test
	@Order(2)
	public void loginShowsDesktops() throws Exception {
		final CLSResourceDialog dialog = loginAsCarol();
		assertFalse(onEDT(() -> CLSConnect.loginDlg.isShowing()));
		final CLSCategorizedList list = dialog.resourceListUI;
		// One category row followed by the two desktops.
		assertEquals(3, list.getModel().getSize());
		assertTrue(list.getModel().getElementAt(0) instanceof CLSCategorizedList.ListCategory);
		assertEquals(1, indexOf(dialog, "CAD workstation"));
		assertEquals(2, indexOf(dialog, "Office"));
		// The starting broker states, which the later ordered tests change.
		assertEquals(ResourceState.RUNNING, ((ConnectionContext) item(dialog, "CAD workstation").getValue()).getState());
		assertEquals(ResourceState.STOPPED, ((ConnectionContext) item(dialog, "Office").getValue()).getState());
		final Component row = onEDT(() -> list.getCellRenderer().getListCellRendererComponent(list, item(dialog, "Office"), 2, false, false));
		assertTrue(row instanceof JCheckBox);
		assertEquals(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION, list.getSelectionMode());
		assertEquals(LIST_COLOURS, listColours(dialog));
		// Nothing is checked yet, so Connect and Restart start disabled.
		assertFalse(dialog.btnConnect.isEnabled());
		assertFalse(dialog.btnRestart.isEnabled());
	}

	@Test
	@Order(3)
	public void connectStartsTheDesktopAndOpensItsViewer() throws Exception {
		final CLSResourceDialog dialog = loginAsCarol();
		click(dialog, "Office");
		// Checking the stopped Office row enables Connect, while hard reset stays disabled.
		assertTrue(onEDT(() -> dialog.btnConnect.isEnabled()));
		assertFalse(onEDT(() -> dialog.btnHardReset.isEnabled()));
		onEDT(() -> { dialog.btnConnect.doClick(); return null; });

		// The record shows the client fetched Office's RDP configuration and launched the viewer
		// with it.
		waitFor(() -> lastViewerRecord().equals("RDP localhost:3389 carol " + screen()));
		// When the start thread ends, the row is enabled again and unchecked, and the client's
		// context agrees with the broker.
		waitFor(() -> dialog.btnConnect.isEnabled() && item(dialog, "Office").isEnabled() && !item(dialog, "Office").isSelected());
		assertEquals(ResourceState.RUNNING, ((ConnectionContext) item(dialog, "Office").getValue()).getState());
		assertEquals(ResourceState.RUNNING, brokerState("Office"));
	}

	@Test
	@Order(4)
	public void restartStopsThenStartsTheDesktop() throws Exception {
		final CLSResourceDialog dialog = loginAsCarol();
		click(dialog, "CAD workstation");
		// Log length before the click, so only lines written by this restart are searched.
		final long logStart = LOG.length();
		onEDT(() -> { dialog.btnRestart.doClick(); return null; });

		waitFor(() -> lastViewerRecord().equals("PCOIP localhost:4172 carol " + screen()));
		waitFor(() -> dialog.btnRestart.isEnabled());
		final String log = Files.readString(LOG.toPath()).substring((int) logStart);
		assertTrue(log.indexOf("DS:StopResource: enter") < log.indexOf("DS:StartResource: enter"));
		// Without this check, a missing stop entry (index -1) would still pass the ordering assert
		// above.
		assertTrue(log.indexOf("DS:StopResource: enter") >= 0);
		assertEquals(ResourceState.RUNNING, brokerState("CAD workstation"));
	}

	@Test
	@Order(5)
	public void refreshGetsTheChangedList() throws Exception {
		final CLSResourceDialog dialog = loginAsCarol();
		// Office is still RUNNING from test 3 when the list loads. The test's own session then
		// stops it, so only a refresh can show the change.
		assertEquals(ResourceState.RUNNING, ((ConnectionContext) item(dialog, "Office").getValue()).getState());
		final SessionInformation session = new SessionInformation();
		assertTrue(communicator.Login("carol", PASSWORD, session, errorInfo));
		assertTrue(communicator.StopResource(session.sessionID, "vm-office", errorInfo));
		click(dialog, "Office");

		onEDT(() -> { dialog.btnRefresh.doClick(); return null; });
		// The refreshed list carries the broker's state at that moment, which is STOPPING.
		waitFor(() -> ((ConnectionContext) item(dialog, "Office").getValue()).getState() == ResourceState.STOPPING);
		// The refresh is over once its button is enabled and the status dialog has hidden.
		waitFor(() -> dialog.btnRefresh.isEnabled() && !CLSConnect.getStatusDialog().isShowing());
		assertEquals(LIST_COLOURS, listColours(dialog));
		// the desktop selected before is checked in the new list
		assertEquals(List.of(item(dialog, "Office")), onEDT(() -> List.of(dialog.resourceListUI.getCheckedItems())));
	}

	@Test
	@Order(6)
	public void aFailedStartIsReportedAndTheControlsEnabledAgain() throws Exception {
		final CLSResourceDialog dialog = loginAsCarol();
		// Office is still STOPPING from test 5, so the broker refuses the start with NOT_STOPPED.
		// The failure message shows, and the controls come back when the start thread ends.
		assertEquals(ResourceState.STOPPING, ((ConnectionContext) item(dialog, "Office").getValue()).getState());
		click(dialog, "Office");
		onEDT(() -> { dialog.btnConnect.doClick(); return null; });

		assertTrue(closeMessage().startsWith("Unable to connect to Office: Request failed with status 'ERROR', error 'NOT_STOPPED'"));
		waitFor(() -> dialog.btnConnect.isEnabled() && dialog.btnRefresh.isEnabled() && dialog.btnCancel.isEnabled());
		assertTrue(onEDT(() -> item(dialog, "Office").isEnabled()));
	}

	@Test
	@Order(7)
	public void cancelLogsOutAndSavesTheDialogSize() throws Exception {
		final CLSResourceDialog dialog = loginAsCarol();
		// Kept before Cancel ends the session, so the test can show that the old id is then
		// refused.
		final String sid = CLSConnect.loginSession.sessionInfo.sessionID;
		onEDT(() -> { dialog.btnCancel.doClick(); return null; });

		assertNull(CLSConnect.resDlg);
		assertTrue(onEDT(() -> CLSConnect.loginDlg.isShowing()));
		assertFalse(communicator.getResourceList(sid, "u-carol", new ArrayList<>(), errorInfo));
		assertEquals(BROKERERROR.LS_INVALID_CREDENTIALS.ordinal(), errorInfo.errorCode);
		// The saved size is the dialog's size at Cancel, written as WIDTHxHEIGHT.
		assertTrue(Files.readString(CONFIG.toPath()).contains("RESOURCE_DIALOG_SIZE=" + dialog.getWidth() + "x" + dialog.getHeight()));
	}

	@Test
	@Order(8)
	public void theBrokersPagesForAResourceAndForTheUser() throws Exception {
		final CLSResourceDialog dialog = loginAsCarol();
		// Called on the event thread because it builds and shows a Swing dialog; browser() then
		// finds that dialog among the showing windows.
		onEDT(() -> { CLSConnect.getResourceManager().configureResource("vm-office", dialog); return null; });
		final CLSBrowserDialog page = onEDT(() -> browser());
		waitFor(() -> page.pageView.getText().contains("Configure Office"));
		onEDT(() -> { page.dispose(); return null; });
		waitFor(() -> dialog.btnConfigure.isEnabled());

		onEDT(() -> { CLSConnect.getResourceManager().viewInvitations(dialog); return null; });
		final CLSBrowserDialog invitations = onEDT(() -> browser());
		// The invitations page is addressed by user id rather than a resource.
		waitFor(() -> invitations.pageView.getText().contains("Invitations of carol"));
		onEDT(() -> { invitations.dispose(); return null; });
	}

	private static CLSBrowserDialog browser() {
		for (Window window : Window.getWindows()) {
			if (window instanceof CLSBrowserDialog && window.isShowing()) {
				return (CLSBrowserDialog) window;
			}
		}
		return null;
	}

	@Test
	@Order(9)
	public void singleDesktopModeSelectsOneLabel() throws Exception {
		// Relaunches with SINGLE_DESKTOP_ONLY=true and no colour keys; launch disposes the old
		// login dialog first.
		launch(true);
		final CLSResourceDialog dialog = loginAsCarol();
		final CLSCategorizedList list = dialog.resourceListUI;
		final Component row = onEDT(() -> list.getCellRenderer().getListCellRendererComponent(list, item(dialog, "Office"), 2, false, false));
		// Rows become plain labels, and the list keeps the look and feel's default colours.
		assertTrue(row instanceof JLabel);
		assertEquals(List.of(UIManager.getColor("List.background"), UIManager.getColor("List.selectionBackground"),
				UIManager.getColor("List.selectionForeground")), listColours(dialog));
		assertFalse(onEDT(() -> dialog.btnConnect.isEnabled()));

		click(dialog, "Office");
		// A click now selects the row instead of checking it: Connect is enabled while no item is
		// checked.
		assertTrue(onEDT(() -> item(dialog, "Office").isSelected() && dialog.btnConnect.isEnabled()));
		assertEquals(0, onEDT(() -> list.getCheckedItems().length));
	}
}
