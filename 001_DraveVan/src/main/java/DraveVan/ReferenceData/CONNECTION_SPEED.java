package DraveVan.ReferenceData;

/**
 * Speed IDs are 0x01 to 0x03. UNKNOWN takes 0x00 and is declared last; the lookup compares IDs, so
 * order does not matter.
 */
public enum CONNECTION_SPEED {
    KBPS_106           ((byte)0x01),
    KBPS_212           ((byte)0x02),
    KBPS_424           ((byte)0x03),
    UNKNOWN            ((byte)0x00);

    private byte _id;
    /// <summary>
    /// Create the enumeration with the provided ID.
    /// </summary>
    CONNECTION_SPEED(byte id) {
        this._id = id;
    }

    /// <summary>
    /// Get the unique ID of the enumeration
    /// </summary>
    public byte getConnectionSpeed() {
        return this._id;
    }

    /// <summary>
    /// Create the enumeration from the provided ID, return UNKNOWN if none
    /// match
    /// </summary>
    public static CONNECTION_SPEED getKeyNameConnectionSpeed(byte connectionSpeedByte) {
        for (CONNECTION_SPEED connectionSpeed : CONNECTION_SPEED.values()){
            if (connectionSpeed._id == connectionSpeedByte)
                return connectionSpeed;
        }

        // A zero byte and any unmatched byte both decode to UNKNOWN.
        return UNKNOWN;
    }
}
