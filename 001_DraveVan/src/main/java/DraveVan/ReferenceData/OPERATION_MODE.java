package DraveVan.ReferenceData;

/**
 * Only ACTIVE and PASSIVE are real modes. UNKNOWN also serves as the lookup fallback.
 */
public enum OPERATION_MODE {
    ACTIVE              ((byte)0x01),
    PASSIVE             ((byte)0x02),
    UNKNOWN             ((byte)0x00);

    private byte _id;
    /// <summary>
    /// Create the enumeration with the provided ID.
    /// </summary>
    OPERATION_MODE(byte id) {
        this._id = id;
    }

    /// <summary>
    /// Get the unique ID of the enumeration
    /// </summary>
    public byte getOperationMode() {
        return this._id;
    }

    /// <summary>
    /// Create the enumeration from the provided ID, return UNKNOWN if none
    /// match
    /// </summary>
    public static OPERATION_MODE getKeyNameOperationMode(byte operationModeByte) {
        for (OPERATION_MODE operationMode : OPERATION_MODE.values()){
            if (operationMode._id == operationModeByte)
                return operationMode;
        }

        // UNKNOWN is 0x00, so a zero byte and any byte other than 0x01 or 0x02 decode alike.
        return UNKNOWN;
    }
}
