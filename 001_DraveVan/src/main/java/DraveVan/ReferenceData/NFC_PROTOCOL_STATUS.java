package DraveVan.ReferenceData;

/**
 * Holder class only; it groups three nested enums, each with a fallback lookup that never returns
 * null.
 */
public class NFC_PROTOCOL_STATUS {

    // inner enum used to encapsulate the connection status
    public enum CONNECTION_STATUS {
        RECEIVE_DIAL              ((byte)0x00),
        RECEIVE_CONNECTED         ((byte)0x01),
        RECEIVE_FINISHED          ((byte)0x02),
        RECEIVE_DISCONNECTED      ((byte)0x03);

        private byte _id;

        /// <summary>
        /// Create the enumeration with the provided ID.
        /// </summary>
        CONNECTION_STATUS(byte id) {
            this._id = id;
        }

        /// <summary>
        /// Get the unique ID of the enumeration
        /// </summary>
        public byte getConnectionStatus() {
            return this._id;
        }

        /// <summary>
        /// Create the enumeration from the provided ID, return dial
        /// if none match
        /// </summary>
        public static CONNECTION_STATUS getKeyNameConnectionStatus(byte connectionStatusByte) {
            for (CONNECTION_STATUS connectionStatus : CONNECTION_STATUS.values()){
                if (connectionStatus._id == connectionStatusByte)
                    return connectionStatus;
            }

            // The fallback has ID 0x00, so an unmatched byte looks exactly like a real dial
            // status.
            return RECEIVE_DIAL;
        }
    };

    // inner enum used to encapsulate the LLC type
    public enum LLC_TYPE {

        SYMMETRY                    ((byte)0x00),
        PARAMETER_EXCHANGE          ((byte)0x01),
        AGGREGATED_FRAME            ((byte)0x02),
        UNNUMBERED_INFORMATION      ((byte)0x03),
        CONNECT                     ((byte)0x04),
        DISCONNECT                  ((byte)0x05),
        CONNECTION_COMPLETE         ((byte)0x06),
        DISCONNECTED_MODE           ((byte)0x07),
        FRAME_REJECT                ((byte)0x08),
        SERVICE_NAME_LOOKUP         ((byte)0x09),
        /**
         * IDs 0x0A and 0x0B are skipped. Those, like every byte above 0x0E, decode to SYMMETRY.
         */
        INFORMATION                 ((byte)0x0C),
        RECEIVE_READY               ((byte)0x0D),
        RECEIVE_NOT_READY           ((byte)0x0E);

        private byte _id;

        /// <summary>
        /// Create the enumeration with the provided ID.
        /// </summary>
        LLC_TYPE(byte id) {
            this._id = id;
        }

        /// <summary>
        /// Get the unique ID of the enumeration
        /// </summary>
        public byte getLLCType() {
            return this._id;
        }

        /// <summary>
        /// Create the enumeration from the provided ID, return symmetry if none
        /// match
        /// </summary>
        public static LLC_TYPE getKeyNameLLCType(byte llcTypeByte) {
            for (LLC_TYPE llcType : LLC_TYPE.values()){
                if (llcType._id == llcTypeByte)
                    return llcType;
            }

            // SYMMETRY is 0x00, so a zero byte and any unmatched byte give the same result.
            return SYMMETRY;
        }

    };

    // inner enum used to encapsulate the 18092 protocol
    public enum PROTOCOL_18092 {
        /**
         * Responses have odd IDs and requests the even ID just below. For example ATR_REQ 0x00 and
         * ATR_RES 0x01, RLS_REQ 0x0A and RLS_RES 0x0B. The low bit therefore separates request
         * from response.
         */
        ATR_RES                     ((byte)0x01),
        WUP_RES                     ((byte)0x03),
        PSL_RES                     ((byte)0x05),
        DEP_RES                     ((byte)0x07),
        DSL_RES                     ((byte)0x09),
        RLS_RES                     ((byte)0x0B),
        ATR_REQ                     ((byte)0x00),
        WUP_REQ                     ((byte)0x02),
        PSL_REQ                     ((byte)0x04),
        DEP_REQ                     ((byte)0x06),
        DSL_REQ                     ((byte)0x08),
        RLS_REQ                     ((byte)0x0A);

        private byte _id;
        /// <summary>
        /// Create the enumeration with the provided ID.
        /// </summary>
        PROTOCOL_18092(byte id) {
            this._id = id;
        }

        /// <summary>
        /// Get the unique ID of the enumeration
        /// </summary>
        public byte getProtocol18092() {
            return this._id;
        }

        /// <summary>
        /// Create the enumeration from the provided ID, return ATR_REQ
        /// if none match
        /// </summary>
        public static PROTOCOL_18092 getKeyNameProtocol18092(byte protocol18092Byte) {
            for (PROTOCOL_18092 protocol18092 : PROTOCOL_18092.values()){
                if (protocol18092._id == protocol18092Byte)
                    return protocol18092;
            }

            // Bytes above 0x0B, and negative ones since byte is signed, decode to ATR_REQ, the
            // same as 0x00.
            return ATR_REQ;
        }
    };
}
