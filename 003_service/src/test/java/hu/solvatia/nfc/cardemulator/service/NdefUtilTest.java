/*
 * Checks NdefUtil.getNestedNdefMessage: a record built by CardEmulator.encodeToNdefUrl parses back
 * to its type, ID and payload, and three malformed inputs each throw with their own message.
 */
package hu.solvatia.nfc.cardemulator.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import DraveVan.DataStructure.NDEF.NDEF;

import org.junit.jupiter.api.Test;

/**
 * NdefUtil.getNestedNdefMessage parses NDEF bytes into records and rejects bad data.
 */
class NdefUtilTest {

    @Test
    void parsesTheRecordsOfAMessage() throws Exception {
        byte[] data = new CardEmulator().encodeToNdefUrl("ab");

        NDEF.NdefMessage message = NdefUtil.getNestedNdefMessage(0, data);

        NDEF.NdefRecord record = message.getRecords().get(0);
        assertEquals(1, message.getNumberOfRecords());
        assertEquals("U", record.getRecordType().getTypeName());
        assertArrayEquals("2/1".getBytes(), record.getMessageID());
        assertArrayEquals(new byte[] {0x00, 'a', 'b'}, record.getPayLoad());
    }

    @Test
    void rejectsBadData() {
        // Empty input fails on the index, a D2 header is refused for its type name format, and a
        // D1 record that declares 05 payload bytes with only one byte left is refused for its
        // length.
        assertEquals("Invalid index",
            assertThrows(Exception.class, () -> NdefUtil.getNestedNdefMessage(0, new byte[0])).getMessage());
        assertEquals("Type Name Format MEDIA_TYPE is not supported.", assertThrows(Exception.class,
            () -> NdefUtil.getNestedNdefMessage(0, new byte[] {(byte) 0xD2, 0x01, 0x00, 'x'})).getMessage());
        assertEquals("Invalid NDEF record length", assertThrows(Exception.class,
            () -> NdefUtil.getNestedNdefMessage(0, new byte[] {(byte) 0xD1, 0x01, 0x05, 'U', 0x00})).getMessage());
    }
}
