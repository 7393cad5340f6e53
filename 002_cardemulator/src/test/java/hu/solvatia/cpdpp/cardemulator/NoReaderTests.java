/*
 * Starts ReaderStandIn with no readers, sends a message over HTTP, and expects the service to
 * print "Not found terminals!" within the wait.
 */
package hu.solvatia.cpdpp.cardemulator;

import static org.junit.jupiter.api.Assertions.assertTrue;

import Pcsc.ReaderStandIn;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.system.CapturedOutput;

/**
 * No reader listed: the message is refused with "Not found terminals!".
 */
class NoReaderTests extends CardEmulatorApplicationTests {

	@BeforeAll
	static void startNoReader() throws Exception {
		// "none" starts the reader service with an empty reader list.
		ReaderStandIn.start("none");
	}

	@Test
	void messageFindsNoTerminal(CapturedOutput output) throws Exception {
		put("/nfc/message", "https://example.com");

		assertTrue(waitFor(output, "Not found terminals!"));
	}
}
