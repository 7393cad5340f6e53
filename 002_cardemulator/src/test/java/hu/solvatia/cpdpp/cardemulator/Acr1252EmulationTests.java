/*
 * Runs the service's HTTP endpoints against an ACR1252 listed before an ACR122, and checks the
 * printed reader exchange for tag content that is written and then read back. It also checks that
 * several messages sent in a row are each read back in full, and that the stopping endpoint
 * disconnects the reader.
 */
package hu.solvatia.cpdpp.cardemulator;

import static org.junit.jupiter.api.Assertions.assertTrue;

import Pcsc.Helper;
import Pcsc.ReaderStandIn;

import hu.solvatia.nfc.cardemulator.service.CardEmulator;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.system.CapturedOutput;

/**
 * An ACR1252U listed first: FeliCa Type 3 tag emulation, written then read back; stopping
 * disconnects.
 */
class Acr1252EmulationTests extends CardEmulatorApplicationTests {

	@BeforeAll
	static void startReader() throws Exception {
		ReaderStandIn.start("acr1252", "acr122");
	}

	@Test
	void messageIsWrittenToTheEmulatedTagAndReadBack(CapturedOutput output) throws Exception {
		String ndef = Helper.byteAsString(new CardEmulator(null).encodeToNdefUrl("https://example.com/a"), true);

		put("/nfc/message", "https://example.com/a");

		assertTrue(waitFor(output, "Emulated Card Content"));
		// The URL has 21 characters, so the record is 30 bytes (1E), the read asks for 16 + 30 =
		// 46 (2E) bytes, and 00 39 is the header sum 10+01+01+09+1E = 57.
		assertTrue(waitFor(output, "<< E0 00 00 60 04 00 03 00 2E\n>> E1 00 00 00 2E "));
		assertTrue(output.getOut().contains("1E 00 39 " + ndef + "\n"));
	}

	@Test
	void messagesSentTogetherAreEachReadBack(CapturedOutput output) throws Exception {
		// All four PUTs are sent before anything is checked, and each message must then appear in
		// a full read-back reply.
		for (char c = 'c'; c <= 'f'; c++) {
			put("/nfc/message", "https://example.com/" + c);
		}

		for (char c = 'c'; c <= 'f'; c++) {
			String ndef = Helper.byteAsString(new CardEmulator(null).encodeToNdefUrl("https://example.com/" + c), true);
			assertTrue(waitFor(output, ">> E1 00 00 00 2E 10 01 01 00 09 00 00 00 00 00 00 00 00 1E 00 39 " + ndef + "\n"));
		}
	}

	@Test
	void stoppingDisconnectsTheReader(CapturedOutput output) throws Exception {
		put("/nfc/message", "https://example.com/b");
		assertTrue(waitFor(output, "Emulated Card Content"));

		// An empty PUT to the stopping path ends emulation, and the output must show the active
		// connection followed by the disconnect.
		put("/nfc/message/stopping", "");
		assertTrue(waitFor(output, "pcscReader connection active\npcscReader disconnect"));
	}
}
