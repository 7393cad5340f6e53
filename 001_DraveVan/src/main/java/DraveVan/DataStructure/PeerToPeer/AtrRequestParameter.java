package DraveVan.DataStructure.PeerToPeer;

import DraveVan.ReferenceData.CONNECTION_SPEED;
import DraveVan.ReferenceData.NFC_MODE;

/**
 * The type Atr request parameter.
 */
public class AtrRequestParameter {


    /**
     * Plain holder with no validation. Until set, the enums and arrays are null and the byte
     * fields are 0. Nothing in PeerToPeer reads it, so these values reach the reader only if a
     * caller copies them into a command.
     */
    private NFC_MODE _nfcMode;
    private CONNECTION_SPEED _connectionSpeed;
    private byte[] _nfcId;
    private byte[]  _generalBytes;
    private byte _deviceId ;
    private byte _sendBitRate;
    private byte _bitRate;
    private byte _optionalParameter;


    /**
     * Gets nfc mode.
     *
     * @return the nfc mode
     */
    public NFC_MODE getNfcMode() {
        return _nfcMode;
    }

    /**
     * Sets nfc mode.
     *
     * @param nfcMode the nfc mode
     */
    public void setNfcMode(NFC_MODE nfcMode) {
        _nfcMode = nfcMode;
    }
    /**
     * Gets connection speed.
     *
     * @return the connection speed
     */
    public CONNECTION_SPEED getConnectionSpeed() {
        return _connectionSpeed;
    }

    /**
     * Sets connection speed.
     *
     * @param connectionSpeed the connection speed
     */
    public void setConnectionSpeed(CONNECTION_SPEED connectionSpeed) {
        _connectionSpeed = connectionSpeed;
    }

    /**
     * Gets nfc id.
     *
     * @return the nfc id
     */
    public byte[] getNfcId() {
        // Returns the stored array itself, so a caller's changes to it also change this object.
        return _nfcId;
    }

    /**
     * Sets nfc id.
     *
     * @param nfcId the nfc id
     */
    public void setNfcId(byte[] nfcId) {
        // Keeps the caller's array by reference, so later edits by the caller show up here. Null
        // is accepted.
        _nfcId = nfcId;
    }


    /**
     * Gets general bytes.
     *
     * @return the general bytes
     */
    public byte[] getGeneralBytes() {
        return _generalBytes;
    }

    /**
     * Sets general bytes.
     *
     * @param generalBytes the general bytes
     */
    public void setGeneralBytes(byte[] generalBytes) {
        // Same as the NFC ID: stored by reference, null accepted, and no length limit is enforced.
        _generalBytes = generalBytes;
    }

    /**
     * Gets device id.
     *
     * @return the device id
     */
    public byte getDeviceId() {
        return _deviceId;
    }

    /**
     * Sets device id.
     *
     * @param deviceId the device id
     */
    public void setDeviceId(byte deviceId) {
        _deviceId = deviceId;
    }

    /**
     * Gets send bit rate.
     *
     * @return the send bit rate
     */
    public byte getSendBitRate() {
        return _sendBitRate;
    }

    /**
     * Sets send bit rate.
     *
     * @param sendBitRate the send bit rate
     */
    public void setSendBitRate(byte sendBitRate) {
        _sendBitRate = sendBitRate;
    }

    /**
     * Gets bit rate.
     *
     * @return the bit rate
     */
    public byte getBitRate() {
        return _bitRate;
    }

    /**
     * Sets bit rate.
     *
     * @param bitRate the bit rate
     */
    public void setBitRate(byte bitRate) {
        _bitRate = bitRate;
    }

    /**
     * Gets optional parameter.
     *
     * @return the optional parameter
     */
    public byte getOptionalParameter() {
        return _optionalParameter;
    }

    /**
     * Sets optional parameter.
     *
     * @param optionalParameter the optional parameter
     */
    public void setOptionalParameter(byte optionalParameter) {
        _optionalParameter = optionalParameter;
    }
}
