/*
 * Maps single-byte URI identifier codes to named constants. Each constant stores its byte,
 * `getURIIdentifierCode` returns it, and `getKeyNameUriIdentifierCode` turns a raw byte back into
 * a constant, falling back to NONE when nothing matches.
 */
package DraveVan.ReferenceData;

public enum URI_IDENTIFIER_CODE {
    NONE                   ((byte)0x00),
    HTTP_WWW               ((byte)0x01),
    HTTPS_WWW              ((byte)0x02),
    HTTP                   ((byte)0x03),
    HTTPS                  ((byte)0x04),
    TEL                    ((byte)0x05),
    MAIL_TO                ((byte)0x06),
    FTP_ANONYMOUS          ((byte)0x07),
    FTP_FTP                ((byte)0x08),
    FTPS                   ((byte)0x09),
    SFTP                   ((byte)0x0A),
    SMB                    ((byte)0x0B),
    NFS                    ((byte)0x0C),
    FTP                    ((byte)0x0D),
    DAV                    ((byte)0x0E),
    NEWS                   ((byte)0x0F),
    TELNET                 ((byte)0x10),
    IMAP                   ((byte)0x11),
    RTSP                   ((byte)0x12),
    URN                    ((byte)0x13),
    POP                    ((byte)0x14),
    SIP                    ((byte)0x15),
    SIPS                   ((byte)0x16),
    TFTP                   ((byte)0x17),
    BTSPP                  ((byte)0x18),
    BT12CAP                ((byte)0x19),
    BTGOEP                 ((byte)0x1A),
    TCPOBEX                ((byte)0x1B),
    IRDAOBEX               ((byte)0x1C),
    FILE                   ((byte)0x1D),
    URN_EPC_ID             ((byte)0x1E),
    URN_EPC_TAG            ((byte)0x1F),
    URN_EPC_PAT            ((byte)0x20),
    URN_EPC_RAW            ((byte)0x21),
    URN_EPC                ((byte)0x22),
    /**
     * The codes run without gaps from 0x00 to 0x23, so any negative byte or byte above 0x23
     * matches no constant.
     */
    URN_NFC                ((byte)0x23);

    /**
     * Set once by the constructor and never reassigned.
     */
    private byte _id;
    /// <summary>
    /// Create the enumeration with the provided ID.
    /// </summary>
    URI_IDENTIFIER_CODE(byte id) {
        this._id = id;
    }

    /// <summary>
    /// Get the unique ID of the enumeration
    /// </summary>
    public byte getURIIdentifierCode() {
        return this._id;
    }

    /// <summary>
    /// Create the enumeration from the provided ID, return None if none match
    /// </summary>
    public static URI_IDENTIFIER_CODE getKeyNameUriIdentifierCode(byte uriIdentifierCodeByte) {
        // Scans the constants in declaration order. `values()` returns a new array on each call.
        // Because every id is distinct, at most one constant can match.
        for (URI_IDENTIFIER_CODE uriIdentifierCode : URI_IDENTIFIER_CODE.values()){
            if (uriIdentifierCode._id == uriIdentifierCodeByte)
                return uriIdentifierCode;
        }

        // For example, 0x24 or (byte)0xFF returns NONE, the same result as 0x00, so callers cannot
        // tell an unmatched byte from a real NONE code.
        return NONE;
    }

}
