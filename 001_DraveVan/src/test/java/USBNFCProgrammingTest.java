/*
 * Drives USBNFCProgramming through its fields against ACR1252, ACR1251 and ACR122 readers, which
 * ReaderStandIn starts once for the class, at combo indexes 0, 1 and 2. Each test opens a new
 * window, connects by index, and checks the command (<<) and reply (>>) lines the window writes to
 * its log, the dialogs it raises and the state of its controls. Peer-to-peer and phone exchanges
 * finish later than the click, so those checks poll with waitFor. After each test every open
 * dialog is closed and Reset is clicked before the frame is disposed.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Pcsc.ReaderStandIn;

import java.awt.event.KeyEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The window against the stand-in readers ACR1252U, ACR1251U and ACR122U.
 */
class USBNFCProgrammingTest
{
	private USBNFCProgramming frame;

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
			USBNFCProgramming window = new USBNFCProgramming();
			window.setVisible(true);
			return window;
		});
	}

	@AfterEach
	void closeWindow() throws Exception
	{
		// Each pass closes one dialog; the loop stops after a second with none, so Reset is not
		// stalled behind a modal box.
		while (SwingDriver.dialogMessage() != null)
			;
		SwingDriver.click(frame.ButtonReset);
		SwingDriver.doOnEdt(() -> frame.dispose());
	}

	private String log() throws Exception
	{
		return SwingDriver.onEdt(() -> frame.TextPaneLogs.getText());
	}

	/**
	 * Initialize fills ComboBoxReader, and the index is set before Connect so that Connect opens
	 * the chosen reader.
	 */
	private void connect(int reader) throws Exception
	{
		SwingDriver.click(frame.ButtonInitialize);
		SwingDriver.doOnEdt(() -> frame.ComboBoxReader.setSelectedIndex(reader));
		SwingDriver.click(frame.ButtonConnect);
	}

	private void startPeerToPeer() throws Exception
	{
		SwingDriver.click(frame.ButtonStartPeertoPeer);
		// The caption turns to Stop while peer-to-peer runs and back to Start on the next click.
		assertEquals("Stop", frame.ButtonStartPeertoPeer.getText());
	}

	@Test
	void initializeListsTheReaders() throws Exception
	{
		SwingDriver.click(frame.ButtonInitialize);

		assertEquals(3, frame.ComboBoxReader.getItemCount());
		assertTrue(frame.ComboBoxReader.getItemAt(0).startsWith("ACS ACR1252 1S CL Reader"));
		assertTrue(log().contains("Initialize Success"));
		assertTrue(frame.ButtonConnect.isEnabled());
	}

	@Test
	void connectRefusesAnotherReaderAndEntersCardReaderWriterMode() throws Exception
	{
		// Index 2 is the ACR122: Connect refuses it with a dialog and stays enabled, which is what
		// lets the connect(0) below work.
		connect(2);
		assertEquals("Reader not supported. Please connect to an ACR1251 or ACR1252 Reader.", SwingDriver.dialogMessage());

		connect(0);
		String log = log();
		// Connecting sends E0 00 00 18 00 and logs the ACR1252 reply in full, then puts the reader
		// into card reader/writer mode.
		assertTrue(log.contains("<< E0 00 00 18 00"));
		assertTrue(log.contains(">> E1 00 00 00 0E 41 43 52 31 32 35 32 55 5F 56 32 2E 30 30"));
		assertTrue(log.contains("Card Reader/Writer Mode\r\n<< E0 00 00 40 03 00 01 01"));
		// Once the ACR1252 is connected, card emulation is enabled and Connect is disabled.
		assertTrue(frame.RadioButtonCardEmulation.isEnabled());
		assertFalse(frame.ButtonConnect.isEnabled());
	}

	@Test
	void acr1251FirmwareHasNoCardEmulation() throws Exception
	{
		connect(1);

		// The ACR1251 gets peer-to-peer but not card emulation.
		assertTrue(log().contains("Successfully connected to : ACS ACR1251 1S CL Reader"));
		assertTrue(frame.RadioButtonPeertoPeer.isEnabled());
		assertFalse(frame.RadioButtonCardEmulation.isEnabled());
	}

	@Test
	void nfcModesSendTheirEnterModeCommands() throws Exception
	{
		connect(0);

		// Each mode button sends its own command on click: peer-to-peer sets a timeout ending 00
		// 64, card emulation enters with 03 00 00, and MIFARE Ultralight enters with 01 00 00.
		SwingDriver.click(frame.RadioButtonPeertoPeer);
		assertTrue(log().contains("Set Timeout\r\n<< E0 00 00 41 02 00 64"));
		SwingDriver.click(frame.RadioButtonCardEmulation);
		assertTrue(log().contains("Card Emulation Mode\r\n<< E0 00 00 40 03 03 00 00"));
		SwingDriver.click(frame.RadioButtonMifareUltralight);
		assertTrue(log().contains("Card Emulation Mode\r\n<< E0 00 00 40 03 01 00 00"));
	}

	@Test
	void setTimeoutSendsInitiatorAndTargetTimeouts() throws Exception
	{
		connect(0);
		SwingDriver.click(frame.RadioButtonPeertoPeer);

		// 300 is 0x012C, so the initiator timeout command ends 01 2C.
		SwingDriver.doOnEdt(() -> frame.SpinnerTimeOut.setValue(300));
		SwingDriver.click(frame.ButtonSetTimeOut);
		assertTrue(log().contains("<< E0 00 00 41 02 01 2C"));

		// Switching to target sends E0 00 00 59 with 00 C8, which is 200, and timeoutValue_ then
		// reads "2".
		SwingDriver.click(frame.RadioButtonTarget);
		assertTrue(log().contains("<< E0 00 00 59 02 00 C8"));

		assertTrue(SwingDriver.waitFor(() -> frame.timeoutValue_.equals("2")));
		javax.swing.JTextField spinnerText = SwingDriver.onEdt(() ->
				((javax.swing.JSpinner.DefaultEditor) frame.SpinnerTimeOut.getEditor()).getTextField());
		// 700 is above the 655 limit the dialog names; after the dialog the field falls back to
		// the previous value 2.
		SwingDriver.doOnEdt(() -> spinnerText.setText("700"));
		assertEquals("Invalid Target Timeout Value.\r\nValid input range: 0 - 655", SwingDriver.dialogMessage());
		assertTrue(SwingDriver.waitFor(() -> spinnerText.getText().equals("2")));
	}

	@Test
	void encodersFillTheSnepMessageAndFieldsKeepTheirLimits() throws Exception
	{
		connect(0);
		SwingDriver.click(frame.RadioButtonPeertoPeer);

		SwingDriver.click(frame.ButtonSmartPosterEncodeMessage);
		assertTrue(frame.TextFieldMessagetoSend.getText().startsWith("D102"));
		SwingDriver.doOnEdt(() -> frame.TabbedPaneMain.setSelectedIndex(1));
		SwingDriver.click(frame.ButtonTextEncodeText);
		// Selecting UTF-16 below changes the byte after the type from 02 to 82 and the payload
		// length from 0F to 1D.
		assertEquals("D1010F5402656E48656C6C6F20576F726C6421", frame.TextFieldMessagetoSend.getText());
		SwingDriver.click(frame.RadioButtonUtf16);
		SwingDriver.click(frame.ButtonTextEncodeText);
		assertEquals("D1011D5482656EFEFF00480065006C006C006F00200057006F0072006C00640021", frame.TextFieldMessagetoSend.getText());
		SwingDriver.doOnEdt(() -> frame.TabbedPaneMain.setSelectedIndex(2));
		SwingDriver.click(frame.ButtonUriEncodeUrl);
		assertTrue(frame.TextFieldMessagetoSend.getText().startsWith("D1011D5500"));
		SwingDriver.doOnEdt(() -> frame.TabbedPaneMain.setSelectedIndex(3));
		SwingDriver.click(frame.ButtonBusinessCard);
		assertTrue(frame.TextFieldMessagetoSend.getText().startsWith("D20C"));
		assertTrue(log().contains("BEGIN:VCARD\r\nVERSION:3.0\r\nN:Last Name;Given Name;Middle Name\r\nEND:VCARD"));

		SwingDriver.onEdt(() ->
		{
			// A 146-character title and a 33-character given name are refused and empty their
			// fields, while 200 message characters and 35 command characters are kept.
			frame.TextFieldSmartPosterTitle.setText("t".repeat(146));
			frame.TextFieldTextMessage.setText("m".repeat(200));
			frame.TextFieldGivenName.setText("g".repeat(33));
			frame.TextFieldSendCommand.setText("0".repeat(35));
			return null;
		});
		assertEquals("", frame.TextFieldSmartPosterTitle.getText());
		assertEquals(200, frame.TextFieldTextMessage.getText().length());
		assertEquals("", frame.TextFieldGivenName.getText());
		assertEquals(35, frame.TextFieldSendCommand.getText().length());
	}

	@Test
	void initiatorPushesTheEncodedMessageToThePhone() throws Exception
	{
		connect(0);
		SwingDriver.click(frame.RadioButtonPeertoPeer);
		SwingDriver.doOnEdt(() -> frame.TabbedPaneMain.setSelectedIndex(1));
		SwingDriver.click(frame.ButtonTextEncodeText);

		// Starts the initiator and waits until it reaches the target before sending; the progress
		// bar reaching 100 marks a finished push, after which the phone side logs the same bytes.
		startPeerToPeer();
		assertTrue(SwingDriver.waitFor(() -> frame.TextPaneLogs.getText().contains("Connected to the target")));
		SwingDriver.click(frame.ButtonSendMessage);
		assertTrue(SwingDriver.waitFor(() -> frame.ProgressBarPeerToPeer.getValue() == 100));
		assertTrue(log().contains("SNEP Success"));
		assertTrue(ReaderStandIn.logText().contains(
				"phone received NDEF: D1 01 0F 54 02 65 6E 48 65 6C 6C 6F 20 57 6F 72 6C 64 21"));

		// Stopping the initiator sends the release-target command E0 00 00 45 02 11 00.
		SwingDriver.click(frame.ButtonStartPeertoPeer);
		assertEquals("Start", frame.ButtonStartPeertoPeer.getText());
		assertTrue(log().contains("Release Target\r\n<< E0 00 00 45 02 11 00"));
	}

	@Test
	void targetShowsThePhonesMessageDecoded() throws Exception
	{
		// The phone's message is set before peer-to-peer starts, since the phone pushes it when it
		// is the initiator.
		ReaderStandIn.setPhoneMessage("D1010B5402656E48692070686F6E65");
		connect(0);
		SwingDriver.click(frame.RadioButtonPeertoPeer);
		SwingDriver.click(frame.RadioButtonTarget);

		startPeerToPeer();
		// The window shows the pushed text record decoded as "Text: Hi phone", then releases and
		// waits for the next initiator.
		assertTrue(SwingDriver.waitFor(() -> frame.TextPaneReceivedMessage.getText().contains("Text: Hi phone")));
		assertTrue(SwingDriver.waitFor(() -> frame.TextPaneLogs.getText().contains("Released, waiting for the initiator")));
		assertTrue(log().contains("Connected to the initiator"));

		SwingDriver.click(frame.ButtonClearMessage);
		assertEquals("", frame.TextPaneReceivedMessage.getText());
		SwingDriver.click(frame.ButtonStartPeertoPeer);
		assertEquals("Start", frame.ButtonStartPeertoPeer.getText());
	}

	@Test
	void cardEmulationSendsTheTypedCommand() throws Exception
	{
		connect(0);
		SwingDriver.click(frame.RadioButtonCardEmulation);

		// The reply to the second command carries the AA BB CC that the first command sent.
		typeCommand("E0 00 00 60 07 01 03 00 03 AA BB CC");
		SwingDriver.click(frame.ButtonStartEmulation);
		typeCommand("E0 00 00 60 04 00 03 00 03");
		SwingDriver.click(frame.ButtonStartEmulation);
		assertTrue(log().contains(">> E1 00 00 00 03 03 90 00"));
		assertTrue(log().contains(">> E1 00 00 00 03 AA BB CC"));

		// An odd number of hex digits is refused only when Start is clicked, while a non-hex
		// character is refused as soon as the key is released.
		typeCommand("E0 0");
		SwingDriver.click(frame.ButtonStartEmulation);
		assertEquals("Invalid Command.\r\nByte Length must be multiple of 2.", SwingDriver.dialogMessage());
		typeCommand("E0 XY");
		assertEquals("Invalid Input.\r\nOnly hexadecimal values are allowed.", SwingDriver.dialogMessage());
	}

	private void typeCommand(String command) throws Exception
	{
		SwingDriver.doOnEdt(() -> frame.TextFieldSendCommand.setText(command));
		// setText fires no key event, so a KEY_RELEASED is dispatched to run the field's key
		// handling; the empty onEdt call then waits until it has run.
		javax.swing.SwingUtilities.invokeLater(() -> frame.TextFieldSendCommand.dispatchEvent(new KeyEvent(
				frame.TextFieldSendCommand, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED,
				KeyEvent.CHAR_UNDEFINED)));
		SwingDriver.onEdt(() -> null);
	}

	@Test
	void clearResetAndQuit() throws Exception
	{
		connect(0);

		SwingDriver.click(frame.ButtonClear);
		assertEquals("", log());
		SwingDriver.click(frame.ButtonReset);
		// Reset writes Program Ready and a blank line; the two replace calls make the check hold
		// whether lines end in \n or \r\n.
		assertEquals("Program Ready\r\n\r\n", log().replace("\n", "\r\n").replace("\r\r", "\r"));
		assertFalse(frame.ButtonConnect.isEnabled());
		assertFalse(frame.RadioButtonPeertoPeer.isEnabled());
		// Quit disposes the frame, so isDisplayable reports false.
		SwingDriver.click(frame.ButtonQuit);
		assertFalse(frame.isDisplayable());
	}
}
