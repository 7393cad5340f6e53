/*
 * Starts only an ACR1251, which is neither of the two readers the service handles, and expects the
 * message PUT to report it as an unknown terminal by its full name.
 */
package hu.solvatia.cpdpp.cardemulator;

import static org.junit.jupiter.api.Assertions.assertTrue;

import Pcsc.ReaderStandIn;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.system.CapturedOutput;

/**
 * A reader that is neither ACR122 nor ACR1252 listed first: "Unknown terminal".
 */
class UnknownReaderTests extends CardEmulatorApplicationTests {

	@BeforeAll
	static void startAcr1251() throws Exception {
		ReaderStandIn.start("acr1251");
	}

	@Test
	void messageNamesTheUnknownTerminal(CapturedOutput output) throws Exception {
		put("/nfc/message", "https://example.com");

		// The logged name includes the reader's trailing " 00 00".
		assertTrue(waitFor(output, "Unknown terminal: ACS ACR1251 1S CL Reader 00 00"));
	}
}
