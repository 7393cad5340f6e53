package hu.solvatia.cpdpp.cardemulator;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Pcsc.Helper;
import Pcsc.ReaderStandIn;

import hu.solvatia.cpdpp.cardemulator.acr122.Acr122CardEmulator;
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
		// ManualRCV (630d) and Status2 (6338) read 00 and keep their bits clear.
		assertTrue(output.getOut().contains("ff00000011d408630280630380630504630d00633800\n"));
		// A badly framed TgGetData reply comes as null and reads as no status.
		assertNull(Acr122CardEmulator.getByteToArray(null, 2));
	}
}
