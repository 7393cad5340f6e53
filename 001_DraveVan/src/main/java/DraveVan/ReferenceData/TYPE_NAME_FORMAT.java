package DraveVan.ReferenceData;

/**
 * IDs run 0x00 to 0x05 with no gaps, in declaration order.
 */
public enum TYPE_NAME_FORMAT {
    EMPTY                 ((byte)0x00),
    NFC_FORM_WELL_KNOWN_TYPE   ((byte)0x01),
    MEDIA_TYPE            ((byte)0x02),
    ABSOLUTE_URI          ((byte)0x03),
    NFC_FORM_EXTERNAL_TYPE     ((byte)0x04),
    UNKNOWN               ((byte)0x05);
    private byte _id;

    /// <summary>
    /// Create the enumeration with the provided ID.
    /// </summary>
    TYPE_NAME_FORMAT(byte id) {
        this._id = id;
    }

    /// <summary>
    /// Get the unique ID of the enumeration
    /// </summary>
    public byte getTypeNameFormat() {
        return this._id;
    }

    /// <summary>
    /// Create the enumeration from the provided ID, return empty if none match
    /// </summary>
    public static TYPE_NAME_FORMAT getKeyNameTypeNameFormat(byte typeNameFormatByte) {
        for (TYPE_NAME_FORMAT typeNameFormat : TYPE_NAME_FORMAT.values()) {
            if (typeNameFormat._id == typeNameFormatByte) {
                return typeNameFormat;
            }
        }
        // Unmatched bytes (0x06 and above, or negative) become EMPTY, not UNKNOWN, so they read
        // the same as a 0x00 byte.
        return EMPTY;
    }
}
