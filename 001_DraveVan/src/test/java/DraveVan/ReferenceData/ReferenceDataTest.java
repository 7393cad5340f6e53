package DraveVan.ReferenceData;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The enum lookups by byte, and what an unknown byte gives.
 */
class ReferenceDataTest {

    @Test
    void lookupsFindTheConstantOrTheirFallback() {
        assertEquals(NFC_MODE.PEER_TO_PEER_INITIATOR, NFC_MODE.getKeyNameNfcMode((byte) 0x08));
        assertEquals(NFC_MODE.CARD_READER_WRITER, NFC_MODE.getKeyNameNfcMode((byte) 0x05));
        assertEquals(NFC_PROTOCOL_STATUS.LLC_TYPE.INFORMATION, NFC_PROTOCOL_STATUS.LLC_TYPE.getKeyNameLLCType((byte) 0x0C));
        assertEquals(NFC_PROTOCOL_STATUS.LLC_TYPE.SYMMETRY, NFC_PROTOCOL_STATUS.LLC_TYPE.getKeyNameLLCType((byte) 0x0A));
        assertEquals(NFC_PROTOCOL_STATUS.PROTOCOL_18092.DEP_RES,
            NFC_PROTOCOL_STATUS.PROTOCOL_18092.getKeyNameProtocol18092((byte) 0x07));
        assertEquals(NFC_PROTOCOL_STATUS.CONNECTION_STATUS.RECEIVE_DIAL,
            NFC_PROTOCOL_STATUS.CONNECTION_STATUS.getKeyNameConnectionStatus((byte) 0x09));
        assertEquals(URI_IDENTIFIER_CODE.URN_NFC, URI_IDENTIFIER_CODE.getKeyNameUriIdentifierCode((byte) 0x23));
        assertEquals(URI_IDENTIFIER_CODE.NONE, URI_IDENTIFIER_CODE.getKeyNameUriIdentifierCode((byte) 0x24));
        assertEquals(TYPE_NAME_FORMAT.EMPTY, TYPE_NAME_FORMAT.getKeyNameTypeNameFormat((byte) 0x06));
        assertEquals(ACTION_RECORD.UNKNOWN, ACTION_RECORD.getKeyNameActionRecord((byte) 0x07));
        assertEquals(CONNECTION_SPEED.KBPS_424, CONNECTION_SPEED.getKeyNameConnectionSpeed((byte) 0x03));
        assertEquals(OPERATION_MODE.UNKNOWN, OPERATION_MODE.getKeyNameOperationMode((byte) 0x03));
    }
}
