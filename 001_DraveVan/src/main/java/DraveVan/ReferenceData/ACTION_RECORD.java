package DraveVan.ReferenceData;

/**
 * Every byte outside 0x00 to 0x03 is mapped to UNKNOWN, so the lookup never returns null.
 */
public enum ACTION_RECORD {
    DO_THE_ACTION        ((byte)0x00),
    SAVE_FOR_LATER       ((byte)0x01),
    OPEN_FOR_EDITING     ((byte)0x02),
    UNKNOWN              ((byte)0x03);

    private byte _id;

    /// <summary>
    /// Create the enumeration with the provided ID.
    /// </summary>
    ACTION_RECORD(byte id) {
        this._id = id;
    }

    /// <summary>
    /// Get the unique ID of the enumeration
    /// </summary>
    public byte getActionRecord() {
        return this._id;
    }

    /// <summary>
    /// Create the enumeration from the provided ID, return UNKNOWN if none
    /// match
    /// </summary>
    public static ACTION_RECORD getKeyNameActionRecord(byte actionRecordByte) {
        for (ACTION_RECORD actionRecord : ACTION_RECORD.values()){
            if (actionRecord._id == actionRecordByte)
                return actionRecord;
        }

        // UNKNOWN is also a real ID, 0x03, so callers cannot tell an unmatched byte from a genuine
        // 0x03.
        return UNKNOWN;
    }

}
