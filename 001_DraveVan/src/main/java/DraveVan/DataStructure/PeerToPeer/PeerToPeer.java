package DraveVan.DataStructure.PeerToPeer;

import DraveVan.DataStructure.NDEF.NDEF;
import DraveVan.ReferenceData.CONNECTION_SPEED;
import DraveVan.ReferenceData.NFC_MODE;
import DraveVan.ReferenceData.OPERATION_MODE;

import Pcsc.Helper;
import Pcsc.PcscReader;

import java.util.Arrays;

/**
 * The type Peer to peer.
 */
public class PeerToPeer extends PcscReader
{
    /**
     * The constant FILE_DEVICE_SMARTCARD.
     */
    public static final int FILE_DEVICE_SMARTCARD = 0x00310000;
    /**
     * The constant IOCTL_SMARTCARD_ACR1251_ACR1252_ESCAPE_COMMAND.
     */
    public static final int IOCTL_SMARTCARD_ACR1251_ACR1252_ESCAPE_COMMAND = (FILE_DEVICE_SMARTCARD | 3500 << 2);
    /**
     * Shift binds tighter than OR, so the escape code above is 0x00310000 | (3500 << 2) =
     * 0x00310000 | 0x36B0 = 0x003136B0. The fields below hold settings only; the command methods
     * take mode, speed and timeout as arguments and never read them.
     */
    private byte[] timeout_;
    private NFC_MODE nfcMode_;
    private OPERATION_MODE operationMode_;
    private CONNECTION_SPEED connectionSpeed_;
    private NDEF.NdefMessage snepMessage_;

    /**
     * Gets time out.
     *
     * @return the time out
     */
    public byte[] getTimeOut() {
        return timeout_;
    }

    /**
     * Sets time out.
     *
     * @param timeOutValue the time out value
     */
    public void setTimeOut(byte[] timeOutValue) {
		this.timeout_ = timeOutValue;
	}


    /**
     * Gets nfc mode.
     *
     * @return the nfc mode
     */
    public NFC_MODE getNfcMode() {
        return nfcMode_;
    }

    /**
     * Sets nfc mode.
     *
     * @param nfcMode the nfc mode
     */
    public void setNfcMode(NFC_MODE nfcMode) {
        this.nfcMode_ = nfcMode;
    }

    /**
     * Gets operation mode.
     *
     * @return the operation mode
     */
    public OPERATION_MODE getOperationMode() {
        return operationMode_;
    }

    /**
     * Sets operation mode.
     *
     * @param operationMode the operation mode
     */
    public void setOperationMode(OPERATION_MODE operationMode) {
        this.operationMode_ = operationMode;
    }

    /**
     * Gets connection speed.
     *
     * @return the connection speed
     */
    public CONNECTION_SPEED getConnectionSpeed() {
        return connectionSpeed_;
    }

    /**
     * Sets connection speed.
     *
     * @param connectionSpeed the connection speed
     */
    public void setConnectionSpeed(CONNECTION_SPEED connectionSpeed) {
        this.connectionSpeed_ = connectionSpeed;
    }

    /**
     * Gets snep message.
     *
     * @return the snep message
     */
    public NDEF.NdefMessage getSnepMessage() {
        return snepMessage_;
    }

    /**
     * Sets snep message.
     *
     * @param value the value
     */
    public void setSnepMessage(NDEF.NdefMessage value) {
        this.snepMessage_ = value;
    }

    /**
     * Instantiates a new Peer to peer.
     */
    public PeerToPeer() {
		// Default values
		setControlCode(IOCTL_SMARTCARD_ACR1251_ACR1252_ESCAPE_COMMAND);
		timeout_ = new byte[2];

		nfcMode_ = NFC_MODE.CARD_READER_WRITER;
		operationMode_ = OPERATION_MODE.UNKNOWN;
		connectionSpeed_ = CONNECTION_SPEED.UNKNOWN;
		// Starts with an empty message rather than null, so getSnepMessage returns null only if a
		// caller sets it.
		snepMessage_ = new NDEF.NdefMessage();


	}

    /**
     * Sets initiator mode timeout.
     *
     * @param timeout the timeout
     * @return the initiator mode timeout
     * @throws Exception the exception
     */
    public byte[] setInitiatorModeTimeout(byte[] timeout) throws Exception {
		// timeout must hold at least four bytes. Only timeout[2] and timeout[3] are sent and
		// indexes 0 and 1 are ignored. A shorter array throws ArrayIndexOutOfBoundsException
		// before anything is sent.
		byte[] command = new byte[]{(byte) 0xE0, (byte) 0x00,
			(byte) 0x00, (byte) 0x41, (byte) 0x02,
			timeout[2], timeout[3]};
		super.sendControlCommand(command);
		byte[] response = super.getControlResponse();
		// Every command here is framed as E0 00 00, an opcode, then a length byte. A reply is
		// accepted only if its first byte is 0xE1. An empty reply throws
		// ArrayIndexOutOfBoundsException instead of this message.
		if (response[0] != (byte) 0xE1)
		{
			throw new Exception("Set Initiator Mode Timeout Failed");
		}
		return response;
	}

    /**
     * Enter initiator mode byte [ ].
     *
     * @param nfcMode       the nfc mode
     * @param operationMode the operation mode
     * @param speed         the speed
     * @return the byte [ ]
     * @throws Exception the exception
     */
    public byte[] enterInitiatorMode(NFC_MODE nfcMode, OPERATION_MODE operationMode, CONNECTION_SPEED speed)  throws Exception {
		// Length byte 0x03 counts the three bytes after it: NFC mode, operation mode and speed.
		byte[] command = new byte[]{
			(byte) 0xE0, (byte) 0x00, (byte) 0x00, (byte) 0x40, (byte) 0x03,
			nfcMode.getNfcMode(), operationMode.getOperationMode(),
			speed.getConnectionSpeed()};
		super.sendControlCommand(command);
		byte[] response = super.getControlResponse();
		if (response[0] != (byte) 0xE1)
		{
			throw new Exception("Enter Initiator Mode Failed");
		}
		return response;
	}

    /**
     * Atr request byte [ ].
     *
     * @param operationMode the operation mode
     * @param speed         the speed
     * @return the byte [ ]
     * @throws Exception the exception
     */
    public byte[] atrRequest(OPERATION_MODE operationMode, CONNECTION_SPEED speed)
			throws Exception {
		byte[] initiatorParameter = new byte[]{(byte) 0x01, (byte) 0xFE, (byte) 0x03, (byte) 0x04, (byte) 0x05,
			(byte) 0x06, (byte) 0x07, (byte) 0x08, (byte) 0x09, (byte) 0x0A, (byte) 0x00,
			(byte) 0x00, (byte) 0x00, (byte) 0x32, (byte) 0x0D, (byte) 0x46, (byte) 0x66,
			(byte) 0x6D, (byte) 0x01, (byte) 0x01, (byte) 0x11, (byte) 0x03, (byte) 0x02,
			(byte) 0x00, (byte) 0x13, (byte) 0x04, (byte) 0x01, (byte) 0x96};

		// The parameter block is 28 bytes, so the length byte below is 3 + 28 = 31 (0x1F). It also
		// counts 0x11, mode and speed, and follows the block's size automatically.
		int initiatorParameterLength = initiatorParameter.length;

		byte[] command = new byte[]{
			(byte) 0xE0, (byte) 0x00, (byte) 0x00, (byte) 0x42,
			(byte) (0x03 + initiatorParameterLength),
			(byte) 0x11, operationMode.getOperationMode(),
			speed.getConnectionSpeed()};

		command = Helper.appendArrays(command, initiatorParameter);
		super.sendControlCommand(command);
		byte[] response = super.getControlResponse();
		if (response[0] != (byte) 0xE1)
		{
			throw new Exception("ATR Request Failed");
        }
		return response;
	}

    /**
     * Dep exchange byte [ ].
     *
     * @param dataToSend the data to send
     * @param sendLength the send length
     * @return the byte [ ]
     * @throws Exception the exception
     */
    public byte[] depExchange(byte[] dataToSend, int sendLength) throws Exception {
		// Only the low 8 bits of sendLength are sent (256 becomes 0x00). It is not checked against
		// dataToSend.length, and nothing here keeps the two in step.
		byte[] command = new byte[]{(byte) 0xE0, 0x00, 0x00, 0x43, (byte) sendLength};
		command = Helper.appendArrays(command, dataToSend);
		super.sendControlCommand(command);
		byte[] response = super.getControlResponse();
		if (response[0] != (byte) 0xE1)
		{
			throw new Exception("DEP Exchange Failed");
        }
		return response;
	}

    /**
     * Deselect request byte.
     *
     * @param deviceId the device id
     * @return the byte
     * @throws Exception the exception
     */
    public byte deselectRequest(byte deviceId) throws Exception {
		// Length 0x02 covers the 0x11 byte and deviceId.
		byte[] command = new byte[]{(byte) 0xE0, 0x00, 0x00, 0x44, 0x02, 0x11, deviceId};
		super.sendControlCommand(command);
		byte[] response = super.getControlResponse();
		if (response[0] != (byte) 0xE1)
		{
			throw new Exception("Deselect Request Failed");
		}
		// Returns the single byte at index 7, so the reply must be at least 8 bytes long or
		// ArrayIndexOutOfBoundsException is thrown.
		return response[7];
	}

    /**
     * Release request byte [ ].
     *
     * @param deviceId the device id
     * @return the byte [ ]
     * @throws Exception the exception
     */
    public byte[] releaseRequest(byte deviceId) throws Exception {
		byte[] command = new byte[]{(byte) 0xE0, 0x00, 0x00, 0x45, 0x02, 0x11, deviceId};
		super.sendControlCommand(command);
		byte[] response = super.getControlResponse();
		if (response[0] != (byte) 0xE1)
		{
			throw new Exception("Release Request Failed");
		}
		return response;
	}

    /**
     * Enter target mode byte [ ].
     *
     * @return the byte [ ]
     * @throws Exception the exception
     */
    public byte[] enterTargetMode() throws Exception {
		// Zero-length form of opcode 0x51; the overload below sends speed and mode.
		byte[] command = new byte[]{(byte) 0xE0, 0x00, 0x00, 0x51, 0x00};
		super.sendControlCommand(command);
		byte[] response = super.getControlResponse();
		if (response[0] != (byte) 0xE1)
		{
			throw new Exception("Enter Target Mode Failed");
		}
		return response;
	}

    /**
     * Enter target mode byte [ ].
     *
     * @param operationMode the operation mode
     * @param speed         the speed
     * @return the byte [ ]
     * @throws Exception the exception
     */
    public byte[] enterTargetMode(OPERATION_MODE operationMode, CONNECTION_SPEED speed) throws Exception {
		// Speed comes before operation mode here, the reverse of enterInitiatorMode and
		// atrRequest.
		byte[] command = new byte[]{
			(byte) 0xE0, 0x00, 0x00, 0x51, 0x02,
			speed.getConnectionSpeed(), operationMode.getOperationMode()};
		super.sendControlCommand(command);
		byte[] response = super.getControlResponse();
		if (response[0] != (byte) 0xE1)
		{
			throw new Exception("Enter Target Mode Failed");
		}
		return response;
	}

    /**
     * Gets initiator message.
     *
     * @return the initiator message
     * @throws Exception the exception
     */
    public byte[] getInitiatorMessage()	throws Exception {
		byte[] command = new byte[]{(byte) 0xE0, 0x00, 0x00, 0x58, 0x00};
		super.sendControlCommand(command);
		byte[] response = super.getControlResponse();
		if (response[0] != (byte) 0xE1)
		{
			throw new Exception("Get Initiator Message Failed");
        }
		return response;
	}

    /**
     * Sets target mode timeout.
     *
     * @param timeout the timeout
     * @return the target mode timeout
     * @throws Exception the exception
     */
    public byte[] setTargetModeTimeout(byte[] timeout) throws Exception {
		// Same rule as setInitiatorModeTimeout: only timeout[2] and timeout[3] are sent, so the
		// array needs at least four bytes.
		byte[] command = new byte[]{(byte) 0xE0, 0x00, 0x00, 0x59, 0x02, timeout[2], timeout[3]};
		super.sendControlCommand(command);

		byte[] response = super.getControlResponse();
		if (response[0] != (byte) 0xE1)
		{
			throw new Exception("Set Target Mode TimeOut Failed");
		}
		return response;
	}

    /**
     * Atr response byte [ ].
     *
     * @param atrGeneralByte the atr general byte
     * @return the byte [ ]
     * @throws Exception the exception
     */
    public byte[] atrResponse(byte[] atrGeneralByte) throws Exception {
		// No length byte is added here, so the first byte of atrGeneralByte takes the length
		// position that the other overload fills itself.
		byte[] command = new byte[]{(byte) 0xE0, 0x00, 0x00, 0x52};
		command = Helper.appendArrays(command, atrGeneralByte);
		super.sendControlCommand(command);

		byte[] response = super.getControlResponse();
		if (response[0] != (byte) 0xE1)
		{
			throw new Exception("ATR Response Failed");
		}
		return response;
	}

    /**
     * Atr response byte [ ].
     *
     * @param atrGeneralByteLenght the atr general byte lenght
     * @param atrGeneralByte       the atr general byte
     * @return the byte [ ]
     * @throws Exception the exception
     */
    public byte[] atrResponse(int atrGeneralByteLenght, byte[] atrGeneralByte)
	throws Exception {

		// The length is truncated to one byte and is not checked against atrGeneralByte.length.
		byte[] command = new byte[]{(byte) 0xE0, 0x00, 0x00, 0x52, (byte) atrGeneralByteLenght};
		command = Helper.appendArrays(command, atrGeneralByte);
		super.sendControlCommand(command);

		byte[] response = super.getControlResponse();
		if (response[0] != (byte) 0xE1)
		{
			throw new Exception("ATR Response Failed");
		}

		return response;
	}

    /**
     * Dep response byte [ ].
     *
     * @param depEntry   the dep entry
     * @param entryCount the entry count
     * @return the byte [ ]
     * @throws Exception the exception
     */
    public byte[] depResponse(byte[] depEntry, int entryCount) throws Exception {
		// entryCount goes in the length position, truncated to one byte. Nothing checks it against
		// depEntry.length.
		byte[] command = new byte[]{(byte) 0xE0, 0x00, 0x00, 0x53, (byte) entryCount};
		command = Helper.appendArrays(command, depEntry);
		super.sendControlCommand(command);
		byte[] response = super.getControlResponse();
		if (response[0] != (byte) 0xE1)
		{
			throw new Exception("DEP Response Failed");
		}
		return response;
	}

    /**
     * Deselect response byte [ ].
     *
     * @return the byte [ ]
     * @throws Exception the exception
     */
    public byte[] deselectResponse() throws Exception {
		byte[] command = new byte[]{(byte) 0xE0, 0x00, 0x00, 0x54, 0x00};
		super.sendControlCommand(command);
		byte[] response = super.getControlResponse();
		if (response[0] != (byte) 0xE1)
		{
			throw new Exception("Deselect Response Failed");
		}
		return response;
	}

    /**
     * Release response byte [ ].
     *
     * @return the byte [ ]
     * @throws Exception the exception
     */
    public byte[] releaseResponse()
			throws Exception
	{
		byte[] command = new byte[]{(byte) 0xE0, 0x00, 0x00, 0x55, 0x00};
		super.sendControlCommand(command);
		byte[] response = super.getControlResponse();
		if (response[0] != (byte) 0xE1)
		{
			throw new Exception("Release Response Failed");
		}

		return response;
	}

    /**
     * Parameter selection response byte [ ].
     *
     * @param transmitBitRate the transmit bit rate
     * @param receiveBitRate  the receive bit rate
     * @return the byte [ ]
     * @throws Exception the exception
     */
    public byte[] parameterSelectionResponse(byte transmitBitRate, byte receiveBitRate)
	throws Exception
	{
		byte[] command = new byte[]{(byte) 0xE0, 0x00, 0x00, 0x56, 0x02, transmitBitRate, receiveBitRate};
		super.sendControlCommand(command);
		byte[] response = super.getControlResponse();
		if (response[0] != (byte) 0xE1)
		{
			throw new Exception("Parameter Selection Response Failed");
		}

		return response;
	}

    /**
     * Wake up response byte [ ].
     *
     * @return the byte [ ]
     * @throws Exception the exception
     */
    public byte[] wakeUpResponse() throws Exception
	{
		byte[] command = new byte[]{(byte) 0xE0, 0x00, 0x00, 0x57, 0x00};
		super.sendControlCommand(command);

		// No 0xE1 check is made, so a failed reply is returned like a good one and the caller must
		// inspect it.
		byte[] response = super.getControlResponse();
		//There is no status code for the wakeUpResponse
		return response;
	}

    /**
     * Card emulation send command byte [ ].
     *
     * @param sendCommand the send command
     * @return the byte [ ]
     * @throws Exception the exception
     */
    public byte[] cardEmulationSendCommand(String sendCommand) throws Exception
	{
		// The decoded bytes are sent as given, without the E0 00 00 header the other methods
		// build, yet the reply must still start with 0xE1.
		byte[] command = Helper.hex2Byte(sendCommand);
		super.sendControlCommand(command);
		byte[] response = super.getControlResponse();
		if (response[0] != (byte) 0xE1)
		{
			throw new Exception("Card Emulation Send Commmand Failed");
		}
		return response;
	}

    @Override
    public byte[] getFirmwareVersion() throws Exception {
		byte[] command = new byte[]{(byte) 0xE0, 0x00, 0x00, 0x18, 0x00};
		super.sendControlCommand(command);
		byte[] response = super.getControlResponse();
		if (response[0] != (byte) 0xE1)
		{
			throw new Exception("Get Firmware Version Failed");
		}
		// Drops the first five reply bytes, the same count as the command header. A reply of
		// exactly five bytes yields an empty array, and a shorter one throws.
		response = Arrays.copyOfRange(response, 5, response.length);
		return response;
	}

}
