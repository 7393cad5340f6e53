/*
 * Runs one window through Initialize twice: first with the reader service stopped, expecting a
 * dialog and a red log line, then with the service running but no readers listed, expecting a
 * different dialog and an empty reader combo.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Pcsc.ReaderStandIn;

import java.awt.Color;

import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.junit.jupiter.api.Test;

/**
 * Initialize's error paths: with no reader service, then with no reader.
 */
class USBNFCProgrammingErrorTest
{
	@Test
	void initializeReportsNoServiceThenNoReader() throws Exception
	{
		ReaderStandIn.stop();
		USBNFCProgramming frame = SwingDriver.onEdt(() ->
		{
			USBNFCProgramming window = new USBNFCProgramming();
			window.setVisible(true);
			return window;
		});

		SwingDriver.click(frame.ButtonInitialize);
		assertEquals("The smart card resource manager is not running.", SwingDriver.dialogMessage());
		StyledDocument log = frame.TextPaneLogs.getStyledDocument();
		// The log line may appear after the dialog, so the check polls for up to ten seconds
		// instead of reading at once.
		assertTrue(SwingDriver.waitFor(() -> frame.TextPaneLogs.getText().contains("The smart card resource manager is not running.")));
		int errorAt = frame.TextPaneLogs.getText().indexOf("The smart card");
		// The colour is read from the character element where the error text starts.
		assertEquals(Color.RED, StyleConstants.getForeground(log.getCharacterElement(errorAt).getAttributes()));

		// Starting with "none" brings the service back with an empty reader list.
		ReaderStandIn.start("none");
		SwingDriver.click(frame.ButtonInitialize);
		assertEquals("Cannot find a smart card reader.", SwingDriver.dialogMessage());
		assertEquals(0, frame.ComboBoxReader.getItemCount());
	}
}
