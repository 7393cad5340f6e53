package DraveVan.ReferenceData;

/**
 * IDs are sparse. For example 0x02, 0x05, 0x07 and anything above 0x08 have no constant.
 */
public enum NFC_MODE {
    PEER_TO_PEER_INITIATOR      ((byte)0x08),
    INITIATOR_DEMO              ((byte)0x06),
    PEER_TO_PEER_TARGET         ((byte)0x04),
    CARD_READER_WRITER          ((byte)0x00),
    MIFARE_ULTRALIGHT_CARD_EMULATION((byte)0x01),
    FELICA_CARD_EMULATION       ((byte)0x03);
    private byte _id;
    /// <summary>
    /// Create the enumeration with the provided ID.
    /// </summary>
    NFC_MODE(byte id) {
        this._id = id;
    }

    /// <summary>
    /// Get the NFC mode from the enumerator
    /// </summary>
    public byte getNfcMode() {
        return this._id;
    }

    /// <summary>
    /// Create the enumeration from the provided ID, return card reader/writer
    /// if none match
    /// </summary>
    public static NFC_MODE getKeyNameNfcMode(byte nfcModeByte) {
        for (NFC_MODE nfcMode : NFC_MODE.values()){
            if (nfcMode._id == nfcModeByte)
                return nfcMode;
        }

        // There is no UNKNOWN constant, so an unrecognised byte such as 0x05 decodes the same as
        // 0x00, card reader/writer.
        return CARD_READER_WRITER;
    }

}
