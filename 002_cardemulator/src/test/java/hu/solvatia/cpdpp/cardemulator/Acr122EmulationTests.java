package hu.solvatia.cpdpp.cardemulator;

import static org.junit.jupiter.api.Assertions.assertTrue;

import Pcsc.Helper;
import Pcsc.ReaderStandIn;

import hu.solvatia.nfc.cardemulator.service.CardEmulator;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.system.CapturedOutput;

/**
 * An ACR122U listed first: Type 4 tag emulation, read by the phone.
 */
class Acr122EmulationTests extends CardEmulatorApplicationTests {

	@BeforeAll
	static void startReader() throws Exception {
		ReaderStandIn.start("acr122", "acr1252");
	}

	@Test
	void phoneReadsTheMessageFromTheEmulatedTag(CapturedOutput output) throws Exception {
		String ndef = Helper.byteAsString(new CardEmulator(null).encodeToNdefUrl("https://example.com/c"), true);

		put("/nfc/message", "https://example.com/c");

		assertTrue(waitFor(output, "Set Blinking Green Led"));
		assertTrue(ReaderStandIn.logText().contains("phone read NDEF: " + ndef + "\n"));
	}
}
