/*
 * Tests CardEmulator directly: send runs against an ACR1252 from ReaderStandIn and is checked
 * through what it prints, and its NDEF, Type 2 and hex encoders are checked by value. printed
 * swaps System.out for a buffer around one action and restores it even when the action throws.
 */
package hu.solvatia.nfc.cardemulator.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Pcsc.Helper;
import Pcsc.ReaderStandIn;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/**
 * CardEmulator against the stand-in ACR1252U, and its encoders.
 */
class CardEmulatorTest {

    private static String printed(Runnable action) {
        PrintStream standardOut = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            action.run();
        } finally {
            System.setOut(standardOut);
        }
        return out.toString();
    }

    @Test
    void sendWritesTheFelicaTagAndReadsItBack() throws Exception {
        ReaderStandIn.start("acr1252");
        CardEmulator emulator = new CardEmulator();
        String ndef = Helper.byteAsString(emulator.encodeToNdefUrl("https://example.com"), true);

        String output = printed(() -> {
            try {
                emulator.send("https://example.com");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });

        // The 19-character URL gives a 28-byte (1C) record, so the write carries 16 + 28 = 44 (2C)
        // bytes, and 00 37 equals 10+01+01+09+1C = 55, the sum of the header bytes before it.
        String image = "10 01 01 00 09 00 00 00 00 00 00 00 00 1C 00 37 " + ndef;
        assertTrue(output.contains("<< E0 00 00 60 30 01 03 00 2C " + image));
        assertTrue(output.contains("Emulated Card Content\n<< E0 00 00 60 04 00 03 00 2C\n>> E1 00 00 00 2C " + image));

        // A message of 128 bytes or more: the checksum sums the bytes unsigned.
        String url = "https://example.com/" + "a".repeat(100);
        String longNdef = Helper.byteAsString(emulator.encodeToNdefUrl(url), true);
        String longOutput = printed(() -> {
            try {
                emulator.send(url);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // The 100-character tail makes the record 129 bytes (81), so the reply length is 16 + 129
        // = 145 (91); the checksum 10+01+01+09+81 = 156 (9C) holds only when 81 is added as 129.
        assertTrue(longOutput.contains(">> E1 00 00 00 91 10 01 01 00 09 00 00 00 00 00 00 00 00 81 00 9C " + longNdef));
    }

    @Test
    void encodersBuildTheUriRecordAndTheType2Blocks() throws Exception {
        CardEmulator emulator = new CardEmulator();

        // The record carries a three-byte ID "2/1" after the type "U", and the payload is a 00
        // byte followed by the text as given.
        assertArrayEquals(new byte[] {(byte) 0xD9, 0x01, 0x03, 0x03, 'U', '2', '/', '1', 0x00, 'a', 'b'},
            emulator.encodeToNdefUrl("ab"));
        String output = printed(() -> {
            try {
                emulator.encodeToNdef("abc");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // The bytes 61 62 63 follow a 03 03 prefix and end with FE, cut into four-byte chunks
        // after a2 04 and a2 05, with the last chunk padded with 00.
        assertTrue(output.contains("command: a20403036162\ncommand: a20563fe0000\n"));
        // intToHexStr pads to at least two lowercase hex digits but not to an even count, so 300
        // gives 12c; the array form joins the values with spaces.
        assertEquals("05", CardEmulator.intToHexStr(5));
        assertEquals("12c", CardEmulator.intToHexStr(300));
        assertEquals("01 ff", CardEmulator.intToHexStr(new int[] {1, 255}));
    }
}
