/*
 * Puts a reader into card emulation and loads an NDEF URI record into it, laid out as Type 3
 * (FeliCa) or Type 2 tag memory and sent as reader escape commands through PeerToPeer. send runs a
 * fixed order: initialize drops any open connection and lists terminals, connect opens a direct
 * connection and reads the firmware version, sendType3TagCommand enters emulation, sets the IDm
 * and writes the tag image, and readContent asks for that many bytes back. Each command is written
 * as spaced hex, filled in by StringSubstitutor and stripped of spaces before sending, with
 * intToHexStr supplying the one-byte fields. With the no-argument constructor the object also
 * prints every APDU sent and received.
 */
package hu.solvatia.nfc.cardemulator.service;

import DraveVan.DataStructure.NDEF.NDEF;
import DraveVan.DataStructure.PeerToPeer.PeerToPeer;
import DraveVan.ReferenceData.CONNECTION_SPEED;
import DraveVan.ReferenceData.NFC_MODE;
import DraveVan.ReferenceData.OPERATION_MODE;
import DraveVan.ReferenceData.TYPE_NAME_FORMAT;

import Pcsc.Helper;
import Pcsc.ReaderEvents;

import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import jnasmartcardio.Smartcardio;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.text.StringSubstitutor;
import org.springframework.security.crypto.codec.Hex;

public class CardEmulator implements ReaderEvents.TransmitApduHandler {
    final PeerToPeer pcsc;
    /**
     * Used both to enter card emulation and as the mode byte in every write and read command, so
     * changing it changes all of them.
     */
    NFC_MODE nfcMode = NFC_MODE.FELICA_CARD_EMULATION;

    public CardEmulator() {

        // Security.addProvider skips a provider whose name is already installed, so building
        // several emulators registers it once.
        Security.addProvider(new Smartcardio());

        this.pcsc = new PeerToPeer();
        this.pcsc.setEventHandler(new ReaderEvents());

        // Registering this object is what makes onSendCommand and onReceiveCommand print the
        // traffic; the other constructor leaves this to the caller.
        this.pcsc.getEventHandler().addEventListener(this);
    }

    /**
     * Uses a reader that the caller has set up, with its provider and event handler.
     */
    public CardEmulator(PeerToPeer pcsc) {
        this.pcsc = pcsc;
    }

    public void send(String content) throws Exception {

        String[] terminals = initialize();
        System.out.println("\nTerminals: " + Arrays.toString(terminals));
        // An empty terminal list stops here, before any connection is attempted.
        if (terminals.length == 0)
            throw new Exception("Not found terminals!");

        connect();

        // The returned byte count, header plus NDEF message, is what readContent asks the reader
        // to return.
        int length = sendType3TagCommand(content);

        readContent(length);
    }

    String[] initialize() throws Exception {

        if (pcsc.isConnectionActive())
            pcsc.disconnect();

        System.out.println("\nProgram Ready");

        return pcsc.listTerminals();
    }

    void connect() throws Exception {
        pcsc.connectDirect(0);

        System.out.println("\nGet Firmware Version");

        String firmwareVersion = Helper.byteArrayToString(pcsc.getFirmwareVersion());
        System.out.println("Firmware Version: " + firmwareVersion);
    }

    int sendType3TagCommand(String content) throws Exception {

        System.out.println("\nCard Emulation Mode");

        // Emulation must be entered before the IDm and tag data commands are sent.
        this.pcsc.enterInitiatorMode(this.nfcMode, OPERATION_MODE.UNKNOWN, CONNECTION_SPEED.UNKNOWN);

        System.out.println("\nSet Card Emulation FeliCa IDm");
        this.pcsc.cardEmulationSendCommand(Helper.removeWhiteSpaces("E0 00 00 64 06 01 00 00 00 00 01"));

        System.out.println("\nSend Type3Tag Command");

        byte[] ndefMessage = encodeToNdefUrl(content);

        // Byte 13 holds the message length as a single byte, and bytes 14 and 15 take the checksum
        // computed below.
        byte[] header = new byte[] {
                0x10, 0x01, 0x01, 0x00,                 // attribute information block
                0x09, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, (byte)ndefMessage.length, 0x00, 0x00     // NDEF length, checksum
        };

        // The checksum is the sum of all 16 header bytes taken as unsigned bytes. It is computed
        // while the two checksum bytes are still zero, so it must run before they are written.
        // Example: a 20-byte message sums to 0x10+1+1+9+20 = 47, which gives 00 2F.
        int checksum = 0;
        for (byte num : header)
            checksum += num & 0xFF;

        // The checksum is stored high byte first.
        header[14] = (byte)(checksum >> 8);
        header[15] = (byte)(checksum & 0xff);

        String ndef = Helper.byteAsString(ArrayUtils.addAll(header, ndefMessage), false);
        // byteAsString gives two hex digits per byte, so halving the string length gives the byte
        // count; a 20-byte message plus the 16-byte header gives 36.
        int length = ndef.length() / 2;

        // For 36 data bytes Lc is 40, written as 28, and the length field is 24.
        int Lc = length + 4;    //4: number of following bytes

        Map<String, String> commandMap = new HashMap<>();
        commandMap.put("Lc", CardEmulator.intToHexStr(Lc));
        commandMap.put("nfcMode", CardEmulator.intToHexStr(this.nfcMode.getNfcMode()));
        commandMap.put("startOffset", "00");
        commandMap.put("length", CardEmulator.intToHexStr(length));
        commandMap.put("data", ndef);

        String commandTemplate = "E0 00 00 60 ${Lc} 01 ${nfcMode} ${startOffset} ${length} ${data}";
        String command = new StringSubstitutor(commandMap).replace(commandTemplate);

        this.pcsc.cardEmulationSendCommand(Helper.removeWhiteSpaces(command));

        return length;
    }

    int sendType2TagCommand(String content) throws Exception {

        System.out.println("\nCard Emulation Mode");

        this.pcsc.enterInitiatorMode(this.nfcMode, OPERATION_MODE.UNKNOWN, CONNECTION_SPEED.UNKNOWN);

        System.out.println("\nSend Type2Tag Command");

        byte[] ndefMessage = encodeToNdefUrl(content);

        Map<String, String> ndefMap = new HashMap<>();
        ndefMap.put("rw", "00");
        ndefMap.put("length", CardEmulator.intToHexStr(ndefMessage.length));
        ndefMap.put("ndef", Helper.byteAsString(ndefMessage, false));

        // The message is wrapped in a TLV with tag 03, a one-byte length and FE as terminator,
        // after four fixed leading bytes.
        String ndefTemplate = "E1 10 06 ${rw} 03 ${length} ${ndef} FE";
        String ndef = Helper.removeWhiteSpaces( new StringSubstitutor(ndefMap).replace(ndefTemplate) );

        // The bound is re-evaluated after each appended byte, so 25 bytes grow to 26, 27 and 28
        // and stop when the remainder is 0, while 24 bytes get no padding.
        for (int i = 0; i < (ndef.length() / 2) % 4; i++)
            ndef += "00";

        int length = ndef.length() / 2;

        int Lc = length + 4;    //4: number of following bytes

        Map<String, String> commandMap = new HashMap<>();
        commandMap.put("Lc", CardEmulator.intToHexStr(Lc));
        commandMap.put("nfcMode", CardEmulator.intToHexStr(this.nfcMode.getNfcMode()));
        commandMap.put("startOffset", "00");
        commandMap.put("length", CardEmulator.intToHexStr(length));
        commandMap.put("data", ndef);

        String commandTemplate = "E0 00 00 60 ${Lc} 01 ${nfcMode} ${startOffset} ${length} ${data}";
        String command = new StringSubstitutor(commandMap).replace(commandTemplate);

        this.pcsc.cardEmulationSendCommand(Helper.removeWhiteSpaces(command));

        return length;
    }

    public byte[] encodeToNdefUrl(String content) throws Exception {
        // URI identifier code 0 adds no prefix, so content is stored as the whole URI.
        byte urlPrefix = 0;

        NDEF.NdefMessage ndefMessage = new NDEF.NdefMessage();

        NDEF.NdefRecord tempRecord =
            new NDEF.NdefRecord(
                    new NDEF.NdefRecordType(
                        TYPE_NAME_FORMAT.NFC_FORM_WELL_KNOWN_TYPE,
                        "U"
                        )
            );
        // The single record is both the first and the last of the message.
        tempRecord.setMessageBegin(true);
        tempRecord.setMessageEnd(true);
        tempRecord.appendPayload(urlPrefix);
        tempRecord.appendPayload(content);
        tempRecord.setMessageID("2/1".getBytes(StandardCharsets.US_ASCII));

        ndefMessage.appendRecord(tempRecord);

        return ndefMessage.toByteArray();
    }

    public String encodeToNdef(String content) throws Exception {

        byte[] contentBytes = content.getBytes(StandardCharsets.US_ASCII);

        byte[] tlvEncodedData = null;
        // Payloads under 255 bytes use a one-byte length; 255 and above use FF followed by a
        // two-byte big-endian length.
        if (contentBytes.length < 0xFF) {
            tlvEncodedData = new byte[contentBytes.length + 3];

            tlvEncodedData[0] = 0x03; // NDEF tag
            tlvEncodedData[1] = (byte) (contentBytes.length & 0xFF);
            System.arraycopy(contentBytes, 0, tlvEncodedData, 2, contentBytes.length);
            tlvEncodedData[2 + contentBytes.length] = (byte) (0xFE); // End of Message
        } else {
            tlvEncodedData = new byte[contentBytes.length + 5];

            tlvEncodedData[0] = 0x03; // NDEF tag
            tlvEncodedData[1] = (byte) (0xFF);
            tlvEncodedData[2] = (byte) ((contentBytes.length >>> 8) & 0xFF);
            tlvEncodedData[3] = (byte) (contentBytes.length & 0xFF);
            System.arraycopy(contentBytes, 0, tlvEncodedData, 4, contentBytes.length);
            tlvEncodedData[4 + contentBytes.length] = (byte) (0xFE); // End of Message
        }

        // Adds zero bytes up to the next multiple of four, and four zeros when already aligned: 7
        // bytes become 8, 8 become 12.
        tlvEncodedData = Arrays.copyOf(tlvEncodedData, ((tlvEncodedData.length / 4) + 1) * 4); // make data multiples of four

        System.out.println("tlvEncodedData: " + String.valueOf(Hex.encode(tlvEncodedData)));

        for (int i = 0; i < tlvEncodedData.length; i += 4) {
            byte [] command = new byte[6];

            command[0] = (byte)0xA2;
            // Each four-byte chunk becomes a six-byte A2 command for page 4 plus the chunk number,
            // so chunks go to pages 4, 5, 6 and on; these commands are only printed.
            command[1] = (byte)((4 + (i / 4)) & 0xFF);

            System.arraycopy(tlvEncodedData, i, command, 2, 4);
            System.out.println("command: " + String.valueOf(Hex.encode(command)));

        }

        System.out.println("tlvEncodedData: " + String.valueOf(Hex.encode(tlvEncodedData)));

        return "";
    }

    void readContent(int length) throws Exception {

        System.out.println("\nEmulated Card Content");

        // Lc 04 covers the bytes 00, mode, start offset 00 and length; the byte after Lc is 00
        // here where the write commands use 01.
        String command = ("E0 00 00 60 04 00"
                + CardEmulator.intToHexStr(this.nfcMode.getNfcMode())
                + "00"
                + CardEmulator.intToHexStr(length));

        this.pcsc.cardEmulationSendCommand(Helper.removeWhiteSpaces(command));
    }

    @Override
    public void onSendCommand(ReaderEvents.TransmitApduEventArg event) {
        System.out.println("<< " + event.getAsString(true));
    }

    @Override
    public void onReceiveCommand(ReaderEvents.TransmitApduEventArg event) {
        System.out.println(">> " + event.getAsString(true));
    }

    public static String intToHexStr(int i) {
        // %2s left-pads to two characters with spaces that become zeros: 10 gives 0a and 255 gives
        // ff, while values above 0xFF give more digits.
        return String.format("%2s", Integer.toHexString(i)).replace(' ', '0');
    }

    public static String intToHexStr(int[] array) {
        // Joins the padded forms with single spaces, so {1, 171} gives 01 ab.
        return Arrays.stream(array).mapToObj(CardEmulator::intToHexStr).collect(Collectors.joining(" "));
    }
}
