package DraveVan.DataStructure.NDEF;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import DraveVan.ReferenceData.ACTION_RECORD;
import DraveVan.ReferenceData.TYPE_NAME_FORMAT;
import DraveVan.ReferenceData.URI_IDENTIFIER_CODE;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * NDEF records, messages, smart poster, external type, decoding and nested parsing.
 */
class NDEFTest {

    private static NDEF.NdefRecord record(String type, byte[] payload) {
        NDEF.NdefRecord record = new NDEF.NdefRecord(new NDEF.NdefRecordType(TYPE_NAME_FORMAT.NFC_FORM_WELL_KNOWN_TYPE, type));
        record.appendPayload(payload);
        return record;
    }

    @Test
    void messageFlagsTheFirstAndLastRecordAndParsesBack() throws Exception {
        NDEF.NdefMessage message = new NDEF.NdefMessage();
        message.appendRecord(record("T", new byte[] {0x02, 'e', 'n', 'H', 'i'}));
        message.appendRecord(record("U", new byte[] {0x04, 'a', '.', 'b'}));

        byte[] data = message.toByteArray();
        assertArrayEquals(new byte[] {(byte) 0x91, 0x01, 0x05, 'T', 0x02, 'e', 'n', 'H', 'i',
            0x51, 0x01, 0x04, 'U', 0x04, 'a', '.', 'b'}, data);

        NDEF.NdefMessage parsed = NDEF.NdefRecord.getNestedNdefMessage(0, data);
        assertEquals(2, parsed.getNumberOfRecords());
        assertEquals("U", parsed.getRecords().get(1).getRecordType().getTypeName());
        assertArrayEquals(new byte[] {0x04, 'a', '.', 'b'}, parsed.getRecords().get(1).getPayLoad());
        assertTrue(parsed.getRecords().get(0).getMessageBegin());

        message.appendRecord(record("U", new byte[] {0x00, 'c'}));
        assertEquals(0x11, message.toByteArray()[9]);
    }

    @Test
    void decodingReadsEveryRecordWithItsIdFullLengthAndEncoding() throws Exception {
        NDEF.NdefRecord text = record("T", new byte[] {(byte) 0x82, 'e', 'n', (byte) 0xFE, (byte) 0xFF, 0, 'H', 0, 'i'});
        text.setMessageID(new byte[] {'#', '1'});
        byte[] uri = new byte[300];
        Arrays.fill(uri, (byte) 'a');
        uri[0] = 0x04;
        NDEF.NdefMessage message = new NDEF.NdefMessage();
        message.appendRecord(text);
        message.appendRecord(record("U", uri));

        assertEquals("Record Name: T\r\nISO Language Code: en\r\nText: Hi\r\n"
            + "Record Name: U\r\nAbbreviation: https://\r\nURI: " + "a".repeat(299) + "\r\n",
            NDEF.Ndef.decodeNdefMessage(message.toByteArray()));
    }

    @Test
    void longPayloadTakesAFourByteLength() throws Exception {
        byte[] payload = new byte[300];
        Arrays.fill(payload, (byte) 'x');
        NDEF.NdefMessage message = new NDEF.NdefMessage();
        message.appendRecord(record("T", payload));

        byte[] data = message.toByteArray();
        assertArrayEquals(new byte[] {(byte) 0xC1, 0x01, 0x00, 0x00, 0x01, 0x2C, 'T'}, Arrays.copyOf(data, 7));
        assertEquals(300, NDEF.NdefRecord.getNestedNdefMessage(0, data).getRecords().get(0).getPayLoad().length);
    }

    @Test
    void smartPosterDecodesWithItsNestedRecords() throws Exception {
        byte[] poster = NDEF.Ndef.encodeSmartPoster("en", "Title", URI_IDENTIFIER_CODE.HTTP_WWW, "example.com",
            ACTION_RECORD.DO_THE_ACTION);

        assertEquals("Record Name: Sp\r\n"
            + "Record Name: T\r\nISO Language Code: en\r\nText: Title\r\n"
            + "Record Name: act\r\nAction: Do the action\r\n"
            + "Record Name: U\r\nAbbreviation: http://www.\r\nURI: example.com\r\n", NDEF.Ndef.decodeNdefMessage(poster));

        NDEF.NdefRecord posterRecord = NDEF.NdefRecord.getNestedNdefMessage(0, poster).getRecords().get(0);
        assertEquals(3, posterRecord.getNestedNdefMessage().getNumberOfRecords());
    }

    @Test
    void externalTypeIsOneRecordOfTypeNameFormatFour() throws Exception {
        byte[] data = NDEF.Ndef.encodeNfcForumExternalType("a:b", "hi");

        assertArrayEquals(new byte[] {(byte) 0xD4, 0x03, 0x02, 'a', ':', 'b', 'h', 'i'}, data);
    }

    @Test
    void decodingAndParsingRejectBadData() {
        Exception format = assertThrows(Exception.class,
            () -> NDEF.Ndef.decodeNdefMessage(new byte[] {(byte) 0xD3, 0x01, 0x01, 'x', 0x00}));
        assertEquals("Type Name format is not supported.", format.getMessage());
        Exception truncated = assertThrows(Exception.class,
            () -> NDEF.NdefRecord.getNestedNdefMessage(0, new byte[] {(byte) 0xD1, 0x01, 0x09, 'T', 0x02}));
        assertEquals("Invalid NDEF record length", truncated.getMessage());
        assertThrows(Exception.class, () -> NDEF.NdefRecord.getNestedNdefMessage(0, new byte[0]));
    }
}
