/*
 * Makes an ACR122 reader act as an NFC target that hands one URI NDEF message to whichever device
 * reads it. Every command travels as a PC/SC escape control command on a PeerToPeer link, using
 * the code that init() stores. PN532 frames get a direct-transmit wrapper on the way out. send()
 * runs init() first, then sets up the chip's registers and parameters. It then repeats target
 * sessions, each starting with TgInitAsTarget and a random UID, until one succeeds or the retry
 * limits run out. A session answers ISO 7816 SELECT and READ BINARY commands for a capability
 * container and an NDEF file, or, when no C-APDU came with the target init, runs a fixed exchange
 * the code labels DEP/SNEP; LED states show progress, and failure blinks red, disconnects and
 * throws.
 */
package hu.solvatia.cpdpp.cardemulator.acr122;

import DraveVan.DataStructure.NDEF.NDEF;
import DraveVan.DataStructure.PeerToPeer.PeerToPeer;
import DraveVan.ReferenceData.TYPE_NAME_FORMAT;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.springframework.security.crypto.codec.Hex;

/**
 * Each instance wraps one PeerToPeer link. Its only mutable state is the escape control code set
 * by init(). send() drives a whole session on that link and disconnects it on its normal success
 * and failure exits.
 */
public class Acr122CardEmulator {
    /**
     * Every command, whether a bare ACR122 one or a wrapped PN532 one, goes out through
     * sendControlCommand on this link. Its reply is then read back with getControlResponse.
     */
    final PeerToPeer pcscReader;

    /**
     * init() passes this number to the SCARD_CTL_CODE(int) method of the same name, which turns it
     * into the escape code for the current platform.
     */
    static final int SCARD_CTL_CODE = 3500;
    /**
     * ACR122 pseudo-APDU headers. The parameter bytes are appended after them by concat in
     * sendCommandACR122 or setLedAndBuzzer.
     */
    static final byte[] ACR122_SET_PICC = {(byte) 0xFF, (byte) 0x00, (byte) 0x51};
    static final byte[] ACR122_SET_BUZZER = {(byte) 0xFF, (byte) 0x00, (byte) 0x52};
    static final byte[] ACR122_SET_LED_AND_BUZZER = {(byte) 0xFF, (byte) 0x00, (byte) 0x40};
    /**
     * setLedAndBuzzer compares byte 0 of the LED reply with index 0 here. Byte 1 of the reply is
     * compared with a value the caller passes, not with index 1.
     */
    static final byte[] ACR122_ACK = {(byte) 0x90, (byte) 0x00};
    /**
     * Prefix for wrapping a PN532 frame: sendCommandPN532 appends one length byte and then the
     * frame itself.
     */
    static final byte[] ACR122_DIRECT_TRANSMIT = {(byte) 0xFF, (byte) 0x00, (byte) 0x00, (byte) 0x00};
    /**
     * PN532 commands start with D4, and their replies start with D5 followed by the command code
     * plus one; for example, D4 06 is answered by D5 07. The *_RESP arrays add the 90 00 status
     * word that ends such a reply.
     */
    static final byte[] PN532_READ_REGISTER = {(byte) 0xD4, (byte) 0x06};
    static final byte[] PN532_READ_REGISTER_RESP = {(byte) 0xD5, (byte) 0x07, (byte) 0x90, (byte) 0x00};
    /**
     * Two-byte register addresses. send() reads and writes them in the order they are listed in
     * each request.
     */
    static final byte[] CIU_TXMODE_REGISTER_ADR = {(byte) 0x63, (byte) 0x02};
    static final byte[] CIU_RXMODE_REGISTER_ADR = {(byte) 0x63, (byte) 0x03};
    static final byte[] CIU_TXAUTO_REGISTER_ADR = {(byte) 0x63, (byte) 0x05};
    static final byte[] CIU_MANUALRCV_REGISTER_ADR = {(byte) 0x63, (byte) 0x0D};
    static final byte[] CIU_STATUS2_REGISTER_ADR = {(byte) 0x63, (byte) 0x38};
    static final byte[] PN532_WRITE_REGISTER = {(byte) 0xD4, (byte) 0x08};
    static final byte[] PN532_WRITE_REGISTER_RESP = {(byte) 0xD5, (byte) 0x09, (byte) 0x90, (byte) 0x00};
    static final byte[] PN532_SET_PARAMETERS = {(byte) 0xD4, (byte) 0x12};
    static final byte[] PN532_SET_PARAMETERS_RESP = {(byte) 0xD5, (byte) 0x13, (byte) 0x90, (byte) 0x00};
    static final byte[] PN532_TG_INIT_AS_TARGET = {(byte) 0xD4, (byte) 0x8C};
    static final byte[] PN532_TG_INIT_AS_TARGET_MODE_1 = {(byte) 0x05};
    static final byte[] PN532_TG_INIT_AS_TARGET_MODE_2 = {(byte) 0x03};
    static final byte[] PN532_TG_INIT_AS_TARGET_MIFARE_ATQA = {(byte) 0x04, (byte) 0x00};

    /*
        Bit Number in Register SAK value, describes the bit frame anticollision loop (this valu is non-significant in NFC target mode)
        Bit 7: Cascade
        Bit 6: Iso14443-4 PICC
        Bit 5: 0 reserved
        Bit 4: 0 reverved
        Bit 3: 0 reverved
        Bit 2: ISpecail Function
        Bit 1: 1 reverved
        Bit 0: 1 reverved
    */
    static final byte[] PN532_TG_INIT_AS_TARGET_MIFARE_SAK = {(byte) 0x60};
    /**
     * These 18 bytes go into TgInitAsTarget as they stand, right after the six MIFARE bytes: ATQA,
     * the 3-byte UID and SAK.
     */
    static final byte[] PN532_TG_INIT_AS_TARGET_FELICA = {
        (byte) 0x01,
        (byte) 0xFE,
        (byte) 0x01,
        (byte) 0x00,
        (byte) 0x00,
        (byte) 0x00,
        (byte) 0x00,
        (byte) 0x00,
        (byte) 0x00,
        (byte) 0x00,
        (byte) 0x00,
        (byte) 0x00,
        (byte) 0x00,
        (byte) 0x00,
        (byte) 0x00,
        (byte) 0x00,
        (byte) 0xFF,
        (byte) 0xFF,
    };
    static final byte[] PN532_TG_INIT_AS_TARGET_NFCID3T = {(byte) 0x01, (byte) 0xFE, (byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00};
    /**
     * send() writes a one-byte length (here 20) before these bytes. The empty TK array below gets
     * a length byte of 0 in the same way.
     */
    static final byte[] PN532_TG_INIT_AS_TARGET_GT = {
        (byte) 0x46,
        (byte) 0x66,
        (byte) 0x6D,
        (byte) 0x01,
        (byte) 0x01,
        (byte) 0x12,
        (byte) 0x02,
        (byte) 0x02,
        (byte) 0x00,
        (byte) 0x22,
        (byte) 0x03,
        (byte) 0x02,
        (byte) 0x00,
        (byte) 0x13,
        (byte) 0x04,
        (byte) 0x01,
        (byte) 0x64,
        (byte) 0x07,
        (byte) 0x01,
        (byte) 0x03,
    };
    static final byte[] PN532_TG_INIT_AS_TARGET_TK = {};
    /**
     * Indexes 0, 1, 3 and 4 are checked against the start and end of a TgInitAsTarget reply. Index
     * 2 is compared with the reply's third byte to choose the APDU path.
     */
    static final byte[] PN532_TG_INIT_AS_TARGET_RESP = {(byte) 0xD5, (byte) 0x8D, (byte) 0x08, (byte) 0x90, (byte) 0x00};
    /**
     * Compared with byte 2 of a TgGetData reply, the byte after D5 87. Either value makes send()
     * drop that target init and try again.
     */
    static final byte[] RESP_RELEASES = {(byte) 0x29, (byte) 0x13};
    static final byte[] PN532_IN_RELEASE = {(byte) 0xD4, (byte) 0x52};
    static final byte[] PN532_TG_GET_DATA = {(byte) 0xD4, (byte) 0x86};
    /**
     * getDataCommand checks indexes 0 and 1 against the reply start and indexes 2 and 3 against
     * its last two bytes.
     */
    static final byte[] PN532_TG_GET_DATA_RESP = {(byte) 0xD5, (byte) 0x87, (byte) 0x90, (byte) 0x00};
    static final byte[] PN532_TG_SET_DATA = {(byte) 0xD4, (byte) 0x8E};
    /**
     * setDataCommand checks indexes 0 and 1 against the reply start and indexes 3 and 4 against
     * its end; index 2 is never compared.
     */
    static final byte[] PN532_TG_SET_DATA_RESP = {(byte) 0xD5, (byte) 0x8F, (byte) 0x00, (byte) 0x90, (byte) 0x00};

    static final byte[] CAPDU_SELECT = {(byte) 0x00, (byte) 0x00, (byte) 0xA4, (byte) 0x00};
    static final byte[] R_APDU_SELECT_FILE = {(byte) 0xE1, (byte) 0x04};

    /**
     * SELECT-by-ID data values, compared as lowercase hex strings from Hex.encode. The selected
     * variable keeps one of them so that READ BINARY knows which file to serve.
     */
    static final String SELECT_FILE = "e104";
    static final String SELECT_CONTAINER = "e103";

    /**
     * Names accepted by SELECT by name (P2 00). Any other name is answered with 6A 82, and the
     * APDU loop ends.
     */
    static final String SELECT_NDEF_V1 = "d2760000850100";
    static final String SELECT_NDEF_V2 = "d2760000850101";
    static final String SELECT_REG_AID = "f0010203040506";
    static final String C_APDU_P2_SELECT_BY_NAME = "00";
    static final String C_APDU_P2_SELECT_BY_ID = "0c";

    /**
     * Offsets inside a bare C-APDU. send() adds 3 to them because a TgGetData reply puts D5 87 and
     * a status byte first; for example, INS sits at index 4 of the reply.
     */
    static final int C_APDU_CLA = 0;
    static final int C_APDU_INS = 1;
    static final int C_APDU_P1 = 2;
    static final int C_APDU_P2 = 3;
    static final int C_APDU_LC = 4;
    static final int C_APDU_DATA = 5;

    // ISO7816 Select File
    static final String ISO7816_SELECT_FILE = "a4";
    static final String ISO7816_READ_BINARY = "b0";

    /**
     * Two-byte status words sent back as whole R-APDUs, or appended after the returned data.
     */
    static final byte[] R_APDU_SW1_SW_COMMAND_COMPLETE = {(byte) 0x90, (byte) 0x00};
    static final byte[] R_APDU_SW1_SW_SELECTED_NOT_FOUND = {(byte) 0x6A, (byte) 0x82};
    static final byte[] R_APDU_SW1_SW_FUNCTION_NOT_SUPPORTED = {(byte) 0x6A, (byte) 0x81};
    static final byte[] R_APDU_SW1_SW_MEMORY_FAILURE = {(byte) 0x65, (byte) 0x81};
    static final byte[] R_APDU_SW1_SW_END_OF_FILE_BEFORE_REACHED_LE_BYTE = {(byte) 0x62, (byte) 0x82};

    // Capability container (CC) file content
    static final byte[] R_APDU_CONTAINER = {(byte) 0x00, (byte) 0x0F, (byte) 0x20, (byte) 0x00, (byte) 0xE0, (byte) 0x00, (byte) 0xE0, (byte) 0x04, (byte) 0x06, (byte) 0xE1, (byte) 0x04, (byte) 0x08, (byte) 0x00, (byte) 0x00, (byte) 0xFF};

    static final byte[] PN532_IN_JUMP_FOR_DEP = {(byte) 0xD4, (byte) 0x56};
    static final byte[] PN532_IN_JUMP_FOR_DEP_ACTPASS = {(byte) 0x01};
    static final byte[] PN532_IN_JUMP_FOR_DEP_BR = {(byte) 0x00};
    static final byte[] PN532_IN_JUMP_FOR_DEP_NEXT = {(byte) 0x04};
    static final byte[] PN532_IN_JUMP_FOR_DEP_PASSIV_INIT_DATA = {};
    static final byte[] PN532_IN_JUMP_FOR_DEP_NFCID3I = {};
    static final byte[] PN532_IN_JUMP_FOR_DEP_GI = {(byte) 0x46, (byte) 0x66, (byte) 0x6D, (byte) 0x01, (byte) 0x01, (byte) 0x12, (byte) 0x03, (byte) 0x02, (byte) 0x00, (byte) 0x13, (byte) 0x04, (byte) 0x01, (byte) 0x64, (byte) 0x07, (byte) 0x01, (byte) 0x03};

    static final byte[] LLCP_SN_TYPE = {
        (byte) 0x05,
        (byte) 0x20,
        (byte) 0x06,
        (byte) 0x0F,
        (byte) 0x63,
        (byte) 0x6F,
        (byte) 0x6D,
        (byte) 0x2E,
        (byte) 0x61,
        (byte) 0x6E,
        (byte) 0x64,
        (byte) 0x72,
        (byte) 0x6F,
        (byte) 0x69,
        (byte) 0x64,
        (byte) 0x2E,
        (byte) 0x6E,
        (byte) 0x70,
        (byte) 0x70,
    };

    static final byte[] SNEP_NDEF = {(byte) 0x01, (byte) 0x11, (byte) 0x20};
    /**
     * Bounds both the number of sessions and the number of TgInitAsTarget attempts within one
     * session, so at most 5 × 5 = 25 target inits can happen.
     */
    static final int maxTry = 5;

    public Acr122CardEmulator(final PeerToPeer pcscReader) {
        this.pcscReader = pcscReader;
    }

    /**
     * On Windows the result is FILE_DEVICE_SMARTCARD OR'd with command shifted left by 2;
     * elsewhere it is 0x42000000 OR command. For 3500 (0xDAC) the non-Windows result is
     * 0x42000DAC, and on Windows the shift gives 0x36B0 before the OR.
     */
    public static int SCARD_CTL_CODE(final int command) {
        // The os.name system property decides the platform; any value that begins with Windows
        // counts as Windows.
        final boolean isWindows = System.getProperty("os.name").startsWith("Windows");

        if (isWindows) {
            return PeerToPeer.FILE_DEVICE_SMARTCARD | (command << 2);
        } else {
            return 0x42000000 | command;
        }
    }

    /**
     * The concat method of 2 or more byte arrays.
     *
     * @param arrays - n variable byte arrays in sequence.
     * @return the resulting array from all the sequential elements. The minimum length of the array is 0.
     */
    public static byte[] concat(final byte[]... arrays) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        if (arrays != null) {
            // Null arguments are skipped, and a null varargs array gives an empty result. For
            // example, {D4 86} and null give D4 86, which is how TgGetData is sent with no data.
            Arrays.stream(arrays).filter(Objects::nonNull).forEach(array -> out.write(array, 0, array.length));
        }

        return out.toByteArray();
    }

    /**
     * Get byte from byte array at index position.
     *
     * @param array - bytes.
     * @param index - position of the byte.
     * @return new array with 1 byte, or null if there is no array or the index is out of range.
     */
    public static byte[] getByteToArray(final byte[] array, final int index) {
        // A null return tells the caller the index lies past the end, or that the array is null,
        // as a badly framed reply from getDataCommand is. Callers test for it rather than
        // catching an exception.
        if (array != null && array.length >= index + 1) {
            // For example, with array {D5, 87, 00}, index 2 gives {00} and index 3 gives null.
            return new byte[] {array[index]};
        } else {
            return null;
        }
    }

    /**
     * Stays 0 until init() stores the escape code. Every send helper passes this value, so init()
     * must run before any of them.
     */
    private int IOCTL_SMARTCARD_ACR122_ESCAPE_COMMAND;

    /**
     * Works out the escape code, turns polling off and sets the LED state labelled red. The
     * polling reply is printed but not checked.
     */
    public void init() throws Exception {
        IOCTL_SMARTCARD_ACR122_ESCAPE_COMMAND = SCARD_CTL_CODE(SCARD_CTL_CODE);

//
// Set Polling Disabled
//
        byte[] resp = sendCommandACR122(ACR122_SET_PICC, new byte[] {(byte) 0x00, (byte) 0x00}, "Set Polling Disable");
        System.out.println(new String(Hex.encode(resp)));

//
// Set on Red Led
//
        sendCommandACR122(ACR122_SET_LED_AND_BUZZER, new byte[] {(byte) 0x1D, (byte) 0x40, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00}, "Set on Red Led");
    }

    /**
     * Runs a whole emulation of content: reader setup, up to maxTry target sessions, then LED
     * feedback and disconnect. It returns normally only when success was set; otherwise it blinks
     * red, disconnects and throws.
     */
    public void send(final String content) throws Exception {
        // IOCTL
        init();

//
// Set Polling Disabled
//
        sendCommandACR122(ACR122_SET_PICC, new byte[] {(byte) 0x00, (byte) 0x00}, "Set Polling Disable");

//
// Set on Green Led
//
        sendCommandACR122(ACR122_SET_LED_AND_BUZZER, new byte[] {(byte) 0x2E, (byte) 0x40, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00}, "Set on Green Led");

//
// Stop Auto Transmission
// CIU_TxAuto[2] Register Users should stop automatic transmission just before setting target mode (PN532_TgInitAs Target command) if COMM def is SPINFC on PCSC tag mode; otherwise, stopping automatic transmission is optional for the user.
//
        byte[] resp = sendCommandPN532(PN532_READ_REGISTER, concat(CIU_TXAUTO_REGISTER_ADR, CIU_MANUALRCV_REGISTER_ADR, CIU_STATUS2_REGISTER_ADR), "Read Register");
        // Only a missing reply counts as an error here. The reply must hold at least 5 bytes,
        // because the register values are read from indexes 2 to 4.
        if (resp == null) {
            disconnectError();
            throw new Exception("\nRead Register Error");
        }
        // resp[2..4] are the three register values in the order they were requested, after the D5
        // 07 header. OR-ing sets bit 2 of TxAuto. AND-ing clears bit 4 of ManualRCV and bit 3 of
        // Status2, and keeps their other bits.
        byte CIU_TxAuto = (byte) (resp[2] | 0x04);
        // For example, a ManualRCV value of 0x1F becomes 0x0F, and a Status2 value of 0x0C becomes
        // 0x04.
        byte CIU_ManualRCV = (byte) (resp[3] & 0xEF);
        byte CIU_Status2 = (byte) (resp[4] & 0xF7);

//
// Write CIU Register
//
        resp = sendCommandPN532(
            PN532_WRITE_REGISTER,
            concat(CIU_TXMODE_REGISTER_ADR, new byte[] {(byte) 0x80}, CIU_RXMODE_REGISTER_ADR, new byte[] {(byte) 0x80}, //auto parity -> ez az 1 bit 1
                CIU_TXAUTO_REGISTER_ADR, new byte[] {CIU_TxAuto}, CIU_MANUALRCV_REGISTER_ADR, new byte[] {CIU_ManualRCV}, CIU_STATUS2_REGISTER_ADR, new byte[] {CIU_Status2}),
            "Write Register"
        );
        // Write Register takes an address followed by its value for each register. TxMode and
        // RxMode get 0x80, and the other three get the adjusted values read above.
        if (resp == null) {
            disconnectError();
            throw new Exception("\nWrite Register Error");
        }

//
// Set Parameter
// ! All ISO14443-4 As target propreties bit field [0] & 0x04 must set to 1
// fn: Flag for LLCP selection: 0: Use auto-RTOX 1: Use ISO14443-4 
// ! If you use a mifare tag, fn Flag for LLCP selection must set 0
//
        resp = sendCommandPN532(PN532_SET_PARAMETERS, new byte[] {(byte) 0x34}, "Set Parameters");
        if (resp == null) {
            disconnectError();
            throw new Exception("\nSet Parameters Error");
        }

//
// Err trycatcher
//
        resp = new byte[0];
        // reTry counts sessions, and reTryTG counts TgInitAsTarget attempts within one session.
        // Both are post-incremented in their loop tests, so each loop body runs at most maxTry
        // times.
        int reTry = 0;
        int reTryTG = 0;
        // cAPDU holds the first accepted TgGetData reply of the session. It stays null when target
        // init did not take the APDU branch, and a null here later selects the DEP path.
        byte[] cAPDU = null;
        byte[] status = null;
        // Set only by a READ BINARY that reaches the end of the NDEF file, or by a final DEP reply
        // with status 00. The outer loop stops once it is true.
        Boolean success = false;

        while (!success && (reTry++) < maxTry) {
            cAPDU = null;
            // Each session starts with target init, also after a reply that failed the framing
            // check below.
            resp = new byte[0];
            // Repeats TgInitAsTarget while resp is empty. An empty reply triggers InRelease and
            // another try, and a release status or an invalid first TgGetData clears resp to force
            // one more try.
            while (resp.length == 0 && (reTryTG++) < maxTry) {
//
//  Generate a new random NFC UID
//
                final int id = (int) (Math.random() * 16777215);
                // Math.random() is below 1, so id runs from 0 to 16777214 (24 bits). It is split
                // big-endian: id 0x123456 gives UID bytes 12 34 56.
                final byte[] uid = new byte[] {(byte) ((id & 0xFF0000) >>> 16), (byte) ((id & 0xFF00) >>> 8), (byte) (id & 0xFF)};

//
// Tg Init As Target
// Mode This byte n optional not defined value (PN532 v1.6) Mode = UndefinedTargetMode = 0x00, NormalTargetMode = 0x01, ResetModeBit = 0x02,
// Passive106AEnabled = 0x04, Passive212425FEnabled = 0x08, Passive106BEnabled = 0x10, DEPEnabled = 0x20, AutoissPcdRATS = 0x40,
// AutoRespond = 0x80
//
                if ((reTryTG % 2) == 1) {
                    resp = sendCommandPN532(
                        PN532_TG_INIT_AS_TARGET,
                        concat(
                            PN532_TG_INIT_AS_TARGET_MODE_1,
                            PN532_TG_INIT_AS_TARGET_MIFARE_ATQA,
                            uid,
                            PN532_TG_INIT_AS_TARGET_MIFARE_SAK,
                            PN532_TG_INIT_AS_TARGET_FELICA,
                            PN532_TG_INIT_AS_TARGET_NFCID3T,
                            new byte[] {(byte) PN532_TG_INIT_AS_TARGET_GT.length},
                            PN532_TG_INIT_AS_TARGET_GT,
                            new byte[] {(byte) PN532_TG_INIT_AS_TARGET_TK.length},
                            PN532_TG_INIT_AS_TARGET_TK
                        ),
                        "Tg Init As Targe PICC"
                    );
                } else {
                    resp = sendCommandPN532(
                        PN532_TG_INIT_AS_TARGET,
                        concat(
                            PN532_TG_INIT_AS_TARGET_MODE_2,
                            PN532_TG_INIT_AS_TARGET_MIFARE_ATQA,
                            uid,
                            PN532_TG_INIT_AS_TARGET_MIFARE_SAK,
                            PN532_TG_INIT_AS_TARGET_FELICA,
                            PN532_TG_INIT_AS_TARGET_NFCID3T,
                            new byte[] {(byte) PN532_TG_INIT_AS_TARGET_GT.length},
                            PN532_TG_INIT_AS_TARGET_GT,
                            new byte[] {(byte) PN532_TG_INIT_AS_TARGET_TK.length},
                            PN532_TG_INIT_AS_TARGET_TK
                        ),
                        "Tg Init As Targe DEP"
                    );
                }

//
// Mifare Cmd
//
                if (resp.length >= 3 && resp[2] == PN532_TG_INIT_AS_TARGET_RESP[2]) {
                    cAPDU = getDataCommand();
                    // C_APDU_P1 is 2, so this picks the status byte that follows D5 87 in the
                    // reply, not the APDU's P1.
                    status = getByteToArray(cAPDU, C_APDU_P1);
                    // LLCP
                    if (status != null && !String.valueOf(Hex.encode(Objects.requireNonNull(status))).equals("29") && !String.valueOf(Hex.encode(Objects.requireNonNull(status))).equals("13")) {
                        continue;
                    } else {
                        // Mifare Release
                        resp = new byte[0];
                    }
                } else if (resp.length == 0) {
                    // Numbers attempts across sessions: session 2, attempt 3 prints 1*5+3 = 8.
                    System.out.println("\n\tTry: " + ((reTry - 1) * maxTry + reTryTG));
                    sendCommandPN532(PN532_IN_RELEASE, new byte[] {(byte) 0x00}, "In Release");
                }
            }
            // Resetting here gives each new session a full maxTry target-init attempts of its own.
            reTryTG = 0;

            // The session goes on only if the target-init reply has at least 5 bytes, starts D5 8D
            // and ends 90 00, and any kept C-APDU is not a release status. Otherwise the outer
            // loop starts a new session without the release below.
            if (resp.length >= 5 && resp[0] == PN532_TG_INIT_AS_TARGET_RESP[0] && resp[1] == PN532_TG_INIT_AS_TARGET_RESP[1]
                && resp[resp.length - 2] == PN532_TG_INIT_AS_TARGET_RESP[3] && resp[resp.length - 1] == PN532_TG_INIT_AS_TARGET_RESP[4] && (cAPDU == null || (cAPDU[2] != RESP_RELEASES[0] && cAPDU[2] != RESP_RELEASES[1]))) {
                resp = new byte[0];

                final byte[] ndefContent = encodeToNdefUrl(content);
                // A big-endian 2-byte length: a 20-byte message gives 00 14. Only the low 16 bits
                // of the length are kept.
                final byte[] fileLen = new byte[] {(byte) ((ndefContent.length & 0xFF00) >>> 8), (byte) (ndefContent.length & 0xFF)};

                // NDEF file: 2-byte length followed by the NDEF message
                final byte[] ndefFile = concat(fileLen, ndefContent);

//
// NDEF Emulator
//
                Boolean runLoop = true;
                String selected = null;

                // A null cAPDU means no C-APDU came with the target init, so the fixed DEP
                // exchange below runs instead of the APDU loop.
                if (cAPDU == null) {
                    //SNEP init write NDEF
                    System.out.println("DEP mode");

//
// SNEP Send NDEF File
//
                    // Ping
                    getDataCommand();
                    // Answer Ping
                    setDataCommand(new byte[] {(byte) 0x11, 0x20});

                    // Ping
                    getDataCommand();
                    // Answer Ping
                    setDataCommand(new byte[] {(byte) 0x00, 0x00});

                    // Write Hello OR PUT Hello
                    getDataCommand();

                    // The NDEF file, with its 2-byte length, is sent after a fixed 7-byte header
                    // that is used as it stands.
                    final byte[] snepNdefFile = concat(new byte[] {(byte) 0x13, (byte) 0x20, (byte) 0x00, (byte) 0x12, (byte) 0x02, (byte) 0x00, (byte) 0x00}, ndefFile);

                    // Buffers over 224 bytes are split. The first TgSetData sends bytes 0 to 223,
                    // and each later piece gets a 3-byte header whose third byte grows by 0x10.
                    // For 500 bytes: [0,224), then [224,448) with 0x10, then [448,500) with 0x20.
                    if (snepNdefFile.length > 224) {
                        int pos = 0;
                        int offset = 224;

                        setDataCommand(Arrays.copyOfRange(snepNdefFile, pos, offset));
                        getDataCommand();

                        int seq = 0x10;

                        while (offset < snepNdefFile.length) {
                            pos = offset;
                            // Math.min keeps the last piece inside the buffer, so it can be
                            // shorter than 224 bytes.
                            offset = Math.min(snepNdefFile.length, pos + 224);
                            setDataCommand(concat(new byte[] {(byte) 0x13, (byte) 0x20, (byte) seq}, Arrays.copyOfRange(snepNdefFile, pos, offset)));
                            getDataCommand();
                            seq += 0x10;
                        }

                    } else {
                        setDataCommand(snepNdefFile);
                    }

                    // GetDataPackage
                    setDataCommand(new byte[] {(byte) 0x11, 0x60, 0x01});
                    // The replies in this fixed exchange are fetched but not inspected; they only
                    // keep the request and response steps in order.
                    getDataCommand();
                    setDataCommand(new byte[] {(byte) 0x11, 0x60});

                    // Only this last reply decides success in DEP mode. It must be a valid
                    // TgGetData reply whose status byte at index 2 is 00.
                    cAPDU = getDataCommand();

                    //TgGetData response
                    if (cAPDU == null || cAPDU[0] != PN532_TG_SET_DATA_RESP[0] || cAPDU[1] != PN532_TG_GET_DATA_RESP[1] || cAPDU[2] != 0x00 || cAPDU[cAPDU.length - 2] != PN532_TG_GET_DATA_RESP[2] || cAPDU[cAPDU.length - 1] != PN532_TG_GET_DATA_RESP[3]) {
                    } else {
                        // Success
                        success = true;
                    }
                } else {
                    // Each pass answers the C-APDU in cAPDU with one TgSetData, then fetches the
                    // next. The loop ends on a missing or non-zero status, an unknown command or
                    // name, or a read past the end. A full read sets success but does not end the
                    // loop by itself.
                    while (runLoop) {
                        byte[] rAPDU = null;
                        // TgGetData response: D5 87 <status>, then the C-APDU starting at index 3
                        status = getByteToArray(cAPDU, 2);
                        // getDataCommand returns null for a badly framed reply, and getByteToArray
                        // passes that null on, so a bad frame also ends the loop here.
                        if (status == null || status[0] != 0x00) {
                            // Failed Sequential Command!
                            runLoop = false;
                        } else {
                            // Fields are read at their C-APDU offset plus 3, and a field past the
                            // end of the frame gives null. A missing INS makes requireNonNull
                            // below throw NullPointerException out of send().
                            final byte[] cla = getByteToArray(cAPDU, C_APDU_CLA + 3);
                            final byte[] ins = getByteToArray(cAPDU, C_APDU_INS + 3);
                            final byte[] p1 = getByteToArray(cAPDU, C_APDU_P1 + 3);
                            final byte[] p2 = getByteToArray(cAPDU, C_APDU_P2 + 3);
                            final byte[] lc = getByteToArray(cAPDU, C_APDU_LC + 3);
                            byte[] data = null;

                            switch (String.valueOf(Hex.encode(Objects.requireNonNull(ins)))) {
                            case ISO7816_SELECT_FILE: {
                                if (lc != null) {
                                    // The data starts at index 8 and runs for Lc bytes. For
                                    // example, Lc 07 with data d2760000850101 copies indexes 8 to
                                    // 14 and matches SELECT_NDEF_V2.
                                    data = Arrays.copyOfRange(cAPDU, C_APDU_DATA + 3, C_APDU_DATA + Byte.toUnsignedInt(lc[0]) + 3);
                                }

                                // For a P2 other than 00 or 0c, rAPDU stays null. TgSetData then
                                // goes out with no payload, and the loop continues.
                                switch (String.valueOf(Hex.encode(Objects.requireNonNull(p2)))) {
                                case C_APDU_P2_SELECT_BY_NAME: {
                                    switch (String.valueOf(Hex.encode(Objects.requireNonNull(data)))) {
                                    case SELECT_NDEF_V1:
                                    case SELECT_NDEF_V2:
                                    case SELECT_REG_AID:
                                        // An AID name is stored, but READ BINARY only serves the
                                        // container or the NDEF file. A read right after selecting
                                        // an AID therefore gets 6A 82.
                                        selected = String.valueOf(Hex.encode(data));
                                        rAPDU = R_APDU_SW1_SW_COMMAND_COMPLETE;
                                        break;
                                    default:
                                        rAPDU = R_APDU_SW1_SW_SELECTED_NOT_FOUND;
                                        runLoop = false;
                                    }
                                    break;
                                }
                                case C_APDU_P2_SELECT_BY_ID: {
                                    switch (String.valueOf(Hex.encode(Objects.requireNonNull(data)))) {
                                    case SELECT_CONTAINER:
                                        selected = SELECT_CONTAINER;
                                        rAPDU = R_APDU_SW1_SW_COMMAND_COMPLETE;
                                        break;
                                    case SELECT_FILE:
                                        selected = SELECT_FILE;
                                        rAPDU = R_APDU_SW1_SW_COMMAND_COMPLETE;
                                        break;
                                    default:
                                        rAPDU = R_APDU_SW1_SW_SELECTED_NOT_FOUND;
                                        runLoop = false;
                                    }
                                    break;
                                }
                                default:
                                    break;
                                }
                                break;
                            }
                            case ISO7816_READ_BINARY:
                                // selected must have been set by an earlier SELECT. If it is still
                                // null, requireNonNull throws NullPointerException.
                                switch (Objects.requireNonNull(selected)) {
                                case SELECT_CONTAINER:
                                    // The whole container is returned, whatever offset and length
                                    // were asked for.
                                    rAPDU = concat(R_APDU_CONTAINER, R_APDU_SW1_SW_COMMAND_COMPLETE);
                                    break;
                                case SELECT_FILE:
                                    // In the raw reply, indexes 5 and 6 hold P1 and P2 and index 7
                                    // holds the expected length. So offset = P1*256 + P2 and pos =
                                    // offset + Le; bytes 00 02 0F give offset 2 and pos 17.
                                    final int offset = Byte.toUnsignedInt(cAPDU[C_APDU_DATA]) * 256 + Byte.toUnsignedInt(cAPDU[C_APDU_DATA + 1]);
                                    final int pos = offset + Byte.toUnsignedInt(cAPDU[C_APDU_DATA + 2]);
                                    // An offset past the end of the NDEF message is answered with
                                    // 62 82, and the loop ends.
                                    if (offset > ndefContent.length) {
                                        // Memory problem
                                        runLoop = false;
                                        rAPDU = R_APDU_SW1_SW_END_OF_FILE_BEFORE_REACHED_LE_BYTE;
                                    } else {
                                        // A read that reaches the end of the file returns the rest
                                        // and sets success. For example, a 12-byte file with
                                        // offset 0 and Le 15 gives pos 15, so bytes 0 to 11 plus
                                        // 90 00 are sent.
                                        if (pos >= ndefFile.length) {
                                            success = true;
                                            rAPDU = concat(Arrays.copyOfRange(ndefFile, offset, ndefFile.length), R_APDU_SW1_SW_COMMAND_COMPLETE);
                                        } else {
                                            rAPDU = concat(Arrays.copyOfRange(ndefFile, offset, pos), R_APDU_SW1_SW_COMMAND_COMPLETE);
                                        }
                                    }
                                    break;
                                default:
                                    // Select first
                                    rAPDU = R_APDU_SW1_SW_SELECTED_NOT_FOUND;
                                    runLoop = false;
                                }
                                break;
                            // Any INS other than a4 or b0 gets 6A 82 and ends the loop.
                            default:
                                // Failed Sequential Command!
                                rAPDU = R_APDU_SW1_SW_SELECTED_NOT_FOUND;
                                runLoop = false;
                            }
                            // Answer Read
                            setDataCommand(rAPDU);
                        }

                        // Next command. A null here makes the status test fail on the next pass.
                        cAPDU = getDataCommand();
                    }
                }
//
// Stop NDEF Emulation & Release
//
                setDataCommand(R_APDU_SW1_SW_COMMAND_COMPLETE);
                sendCommandPN532(PN532_IN_RELEASE, new byte[] {(byte) 0x00}, "In Release");
            }
        }

        if (success) {
            sendCommandACR122(ACR122_SET_LED_AND_BUZZER, new byte[] {(byte) 0x8A, (byte) 0x40, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x01}, "Set Blinking Green Led");
            // The 250 ms pause keeps the blinking-green state visible before the LED goes back to
            // the state labelled red.
            TimeUnit.MILLISECONDS.sleep(250);
            sendCommandACR122(ACR122_SET_LED_AND_BUZZER, new byte[] {(byte) 0x1D, (byte) 0x40, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00}, "Set on Red Led");

            // The link is closed only after the LED commands, since they use it.
            pcscReader.disconnect();
        } else {
            // disconnectError closes the link itself, so the exception is thrown after disconnect.
            disconnectError();
            throw new Exception("\nUnsuccessful");
        }
    }

    /**
     * Sends D4 86 with no data and returns the whole reply, header and status word included. It
     * returns null when the reply is 4 bytes or shorter, or does not start D5 87 and end 90 00; D5
     * 87 00 90 00 passes, D5 87 90 00 does not.
     */
    private byte[] getDataCommand() throws Exception {
        final byte[] response = sendCommandPN532(PN532_TG_GET_DATA, null, "Tg Get Data");

        if (response.length <= 4
            || (
                !(
                    response[0] == PN532_TG_GET_DATA_RESP[0] && response[1] == PN532_TG_GET_DATA_RESP[1] && response[response.length - 2] == PN532_TG_GET_DATA_RESP[2] &&
                        response[response.length - 1] == PN532_TG_GET_DATA_RESP[3]
                )
            )) {
            return null;
        } else {
            return response;
        }
    }

    /**
     * Sends data after D4 8E, or the bare command when data is null. A reply passes when it is
     * over 4 bytes, starts D5 8F and ends 90 00; otherwise the result is null.
     */
    private byte[] setDataCommand(final byte[] data) throws Exception {
        final byte[] response = sendCommandPN532(PN532_TG_SET_DATA, data, "Tg Set Data");

        if (response.length <= 4
            || (
                !(
                    response[0] == PN532_TG_SET_DATA_RESP[0] && response[1] == PN532_TG_SET_DATA_RESP[1] && response[response.length - 2] == PN532_TG_SET_DATA_RESP[3] &&
                        response[response.length - 1] == PN532_TG_SET_DATA_RESP[4]
                )
            )) {
            return null;
        } else {
            return response;
        }
    }

    /**
     * Wraps command plus data as FF 00 00 00, one length byte, then the frame; TgGetData becomes
     * FF 00 00 00 02 D4 86. The length byte keeps only the low 8 bits, so command plus data must
     * stay within 255 bytes.
     */
    private byte[] sendCommandPN532(final byte[] command, final byte[] data, final String commandName) throws Exception {
        System.out.println("\nSend command " + commandName + ": ");
        final byte[] pc = concat(command, data);
        final byte[] PN532_cmd = concat(ACR122_DIRECT_TRANSMIT, new byte[] {(byte) pc.length}, pc);
        System.out.println(new String(Hex.encode(PN532_cmd)));

        // The reply, null or not, is returned exactly as received. Any header and status checks
        // are left to the callers.
        pcscReader.sendControlCommand(IOCTL_SMARTCARD_ACR122_ESCAPE_COMMAND, PN532_cmd);
        final byte[] response = pcscReader.getControlResponse();

        if (response != null) {
            System.out.println(new String(Hex.encode(response)));
        }

        return response;
    }

    /**
     * Sends command plus data without the direct-transmit wrapper, so the ACR122 handles it
     * itself. The reply is returned unchecked.
     */
    private byte[] sendCommandACR122(final byte[] command, final byte[] data, final String commandName) throws Exception {
        System.out.println("\nSend command" + commandName + ": ");
        final byte[] ACR122_cmd = concat(command, data);
        System.out.println(new String(Hex.encode(ACR122_cmd)));

        pcscReader.sendControlCommand(IOCTL_SMARTCARD_ACR122_ESCAPE_COMMAND, ACR122_cmd);
        final byte[] response = pcscReader.getControlResponse();

        if (response != null) {
            System.out.println(new String(Hex.encode(response)));
        }

        return response;
    }

    /**
     * Unlike sendCommandACR122, this checks the reply: byte 0 must be 0x90 and byte 1 must equal
     * resp. Otherwise it disconnects and throws an exception named after action.
     */
    private void setLedAndBuzzer(final byte[] commandParam, final String action, final int resp) throws Exception {
        final byte[] ledAndBuzzerCommand = concat(ACR122_SET_LED_AND_BUZZER, commandParam);

        System.out.println("\n" + action + ": ");
        System.out.println(new String(Hex.encode(ledAndBuzzerCommand)));
        pcscReader.sendControlCommand(IOCTL_SMARTCARD_ACR122_ESCAPE_COMMAND, ledAndBuzzerCommand);
        final byte[] transmitControlResponse = pcscReader.getControlResponse();
        System.out.println(new String(Hex.encode(transmitControlResponse)));
        if (!(transmitControlResponse[0] == ACR122_ACK[0] && transmitControlResponse[1] == resp)) {
            pcscReader.disconnect();
            throw new Exception("\n" + action + " Error");
        }
    }

    /**
     * Shows the blinking red state, waits 500 ms so it can be seen, then disconnects; callers
     * throw afterwards. If the LED reply check fails, setLedAndBuzzer disconnects and throws
     * first.
     */
    private void disconnectError() throws Exception {
//
// Set Blinking Red Led
//
        setLedAndBuzzer(new byte[] {(byte) 0x5D, (byte) 0x40, (byte) 0x01, (byte) 0x01, (byte) 0x03, (byte) 0x00}, "Set Blinking Red Led", 0x01);
        TimeUnit.MILLISECONDS.sleep(500);

        pcscReader.disconnect();
    }

    /**
     * A busszineszlogika számára API. A bejövő string ndef kódolására használatos.
     */
    public byte[] encodeToNdefUrl(final String content) throws Exception {
        // In a well-known URI record of type "U", a first payload byte of 0 means no prefix
        // abbreviation, so content has to hold the full URI.
        final byte urlPrefix = 0;
        final NDEF.NdefMessage ndefMessage = new NDEF.NdefMessage();
        // One record is both first and last, because both the message-begin and message-end flags
        // are set below.
        final NDEF.NdefRecord tempRecord = new NDEF.NdefRecord(new NDEF.NdefRecordType(TYPE_NAME_FORMAT.NFC_FORM_WELL_KNOWN_TYPE, "U"));

        tempRecord.setMessageBegin(true);
        tempRecord.setMessageEnd(true);
        tempRecord.appendPayload(urlPrefix);
        tempRecord.appendPayload(content);
        // The record ID is the three ASCII bytes of "2/1".
        tempRecord.setMessageID("2/1".getBytes(StandardCharsets.US_ASCII));

        ndefMessage.appendRecord(tempRecord);

        // These bytes become the NDEF message that send() puts behind its 2-byte length.
        return ndefMessage.toByteArray();
    }
}
