/*
 * Drives the polling configuration window through its private fields against three readers that
 * ReaderStandIn starts once for the class, listed as ACR1252, ACR1251 and ACR122 at combo indexes
 * 0, 1 and 2. Each test opens a fresh window on the event thread, initializes and connects by
 * index, then reads the results from the log pane, the check boxes and the interval combo. After
 * each test every pending dialog is closed and Reset is clicked before the frame is disposed, so
 * the next window starts from Program Ready.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Pcsc.ReaderStandIn;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The polling configuration window against the stand-in readers.
 */
class USBNFCDevicePollingConfigurationTest
{
	private USBNFCDevicePollingConfiguration frame;

	@BeforeAll
	static void startReaders() throws Exception
	{
		ReaderStandIn.start("acr1252", "acr1251", "acr122");
	}

	@BeforeEach
	void openWindow() throws Exception
	{
		frame = SwingDriver.onEdt(() ->
		{
			USBNFCDevicePollingConfiguration window = new USBNFCDevicePollingConfiguration();
			window.setVisible(true);
			return window;
		});
	}

	@AfterEach
	void closeWindow() throws Exception
	{
		// Each pass closes one open dialog, and the loop ends once a second passes with none, so a
		// leftover message box cannot swallow the Reset click.
		while (SwingDriver.dialogMessage() != null)
			;
		click("ButtonReset");
		SwingDriver.doOnEdt(() -> frame.dispose());
	}

	private void click(String button) throws Exception
	{
		SwingDriver.click(SwingDriver.<JButton>field(frame, button));
	}

	private JCheckBox box(String name) throws Exception
	{
		return SwingDriver.field(frame, name);
	}

	private JComboBox<String> combo(String name) throws Exception
	{
		return SwingDriver.field(frame, name);
	}

	private String log() throws Exception
	{
		JTextPane logs = SwingDriver.field(frame, "TextPaneLogs");
		return SwingDriver.onEdt(logs::getText);
	}

	/**
	 * Initialize must come first because it fills ComboBoxReaders; the index is chosen before
	 * Connect so Connect opens that reader.
	 */
	private void connect(int reader) throws Exception
	{
		click("ButtonInitialize");
		JComboBox<String> readers = combo("ComboBoxReaders");
		SwingDriver.doOnEdt(() -> readers.setSelectedIndex(reader));
		click("ButtonConnect");
	}

	@Test
	void initializeAndConnectOnlyAcr1251OrAcr1252() throws Exception
	{
		// Index 2 is the ACR122, which Connect refuses with a dialog even though Initialize listed
		// all three readers.
		connect(2);
		assertEquals(3, combo("ComboBoxReaders").getItemCount());
		assertTrue(log().contains("Initialize Success"));
		assertEquals("Reader not supported. Please connect to an ACR1251 or ACR1252 Reader.", SwingDriver.dialogMessage());

		connect(1);
		assertTrue(log().contains("Successfully connected to : ACS ACR1251 1S CL Reader"));
		assertTrue(SwingDriver.<JButton>field(frame, "ButtonSetSettings").isEnabled());
	}

	@Test
	void setSettingsWritesTheTickedOptionsAndInterval() throws Exception
	{
		// Connects the ACR1252, ticks auto polling and enforce, and picks interval index 2 before
		// writing.
		connect(0);
		SwingDriver.onEdt(() ->
		{
			box("CheckBoxAutoPiccPolling").setSelected(true);
			box("CheckBoxEnforce").setSelected(true);
			combo("ComboBoxInterval").setSelectedIndex(2);
			return null;
		});
		click("ButtonSetSettings");

		// The reader held 8B: bit 3, which the window does not show, is kept.
		assertTrue(log().contains("<< E0 00 00 23 01 A9\r\n>> E1 00 00 00 01 A9"));
		// After the write, the auto polling box reads unticked until Read Settings loads the
		// reader's value back.
		assertFalse(box("CheckBoxAutoPiccPolling").isSelected());

		// Read Settings reloads every box and the interval from the byte the reader now holds, so
		// the values written above come back.
		click("ButtonReadSettings");
		assertTrue(box("CheckBoxAutoPiccPolling").isSelected());
		assertFalse(box("CheckBoxNoPICC").isSelected());
		assertFalse(box("CheckBoxInactivePICC").isSelected());
		assertTrue(box("CheckBoxEnforce").isSelected());
		assertEquals(2, combo("ComboBoxInterval").getSelectedIndex());
	}

	@Test
	void readSettingsShowsWhatTheReaderHolds() throws Exception
	{
		// The ACR1251 holds 8B before any write, and Read Settings shows it as auto polling,
		// no-PICC and enforce ticked, inactive-PICC unticked and interval index 0.
		connect(1);
		click("ButtonReadSettings");

		assertTrue(log().contains("Read Automatic PICC Polling Settings\r\n<< E0 00 00 23 00\r\n>> E1 00 00 00 01 8B"));
		assertTrue(box("CheckBoxAutoPiccPolling").isSelected());
		assertTrue(box("CheckBoxNoPICC").isSelected());
		assertFalse(box("CheckBoxInactivePICC").isSelected());
		assertTrue(box("CheckBoxEnforce").isSelected());
		assertEquals(0, combo("ComboBoxInterval").getSelectedIndex());
	}

	@Test
	void clearResetAndQuit() throws Exception
	{
		connect(0);

		// Clear empties the log; Reset then writes Program Ready and disables Connect and Set
		// Settings, so a new Initialize is needed before connecting again.
		click("ButtonClear");
		assertEquals("", log());
		click("ButtonReset");
		assertTrue(log().startsWith("Program Ready"));
		assertFalse(SwingDriver.<JButton>field(frame, "ButtonConnect").isEnabled());
		assertFalse(SwingDriver.<JButton>field(frame, "ButtonSetSettings").isEnabled());
		// Quit disposes the frame, so isDisplayable reports false.
		click("ButtonQuit");
		assertFalse(frame.isDisplayable());
	}
}
