/*
 * Parses NDEF records from a byte array, starting at a given index and continuing to the end of
 * the array, into one NdefMessage. For each record it reads the header byte's flags and type name
 * format, then the type length, a one- or four-byte payload length and an optional ID length, and
 * then the type, ID and payload in that order, moving the offset past each field. checkRange
 * guards every read, so truncated data or lengths that overrun the array raise an exception
 * instead of an array index error.
 */
package hu.solvatia.nfc.cardemulator.service;

import DraveVan.DataStructure.NDEF.NDEF;
import DraveVan.ReferenceData.TYPE_NAME_FORMAT;

import Pcsc.Helper;

public class NdefUtil {

    public static NDEF.NdefMessage getNestedNdefMessage(int index, byte[] data) throws Exception {
        boolean isMessageBeginSet, isMessageEndSet, isShortRecordSet, isIdLengthPresent, isChunkFlagPresent;
        byte typeNameFormat = 0, typeNameLength = 0, idLength = 0;
        int payloadLength = 0;
        int currentIndex = 0;

        NDEF.NdefMessage ndefMessage = new NDEF.NdefMessage();

        // An index at or past the end, and so any index into an empty array, is rejected.
        if (data.length <= index)
            throw new Exception("Invalid index");

        // Only running out of data ends the loop, not the Message End flag. For example, D1 01 0A
        // 55 and 10 payload bytes form one short well-known record with MB and ME set and type U,
        // and the next record would start at index 14.
        while (index < data.length) {
            currentIndex = index;
            /*
             * First Byte of NDEF Record
             */
            typeNameFormat = (byte) (data[currentIndex] & 7);
            // Only the NFC Forum well-known type is supported.
            if (typeNameFormat != 1) {
                throw new Exception("Type Name Format "
                                    + TYPE_NAME_FORMAT.getKeyNameTypeNameFormat(typeNameFormat).toString()
                                    + " is not supported.");
            }
            // Message Begin Flag.
            isMessageBeginSet = (data[currentIndex] & 0x80) != 0;
            // Message End Flag.
            isMessageEndSet = (data[currentIndex] & 0x40) != 0;
            // Chunk Flag.
            isChunkFlagPresent = (data[currentIndex] & 0x20) != 0;
            // Short Record Flag.
            isShortRecordSet = (data[currentIndex] & 0x10) != 0;
            // ID Length Flag, if it is 1, then length of ID is present.
            isIdLengthPresent = (data[currentIndex] & 0x08) != 0;

            currentIndex++;
            // Type Name Length.
            checkRange(data, currentIndex, 1);
            // Read as a signed byte, so a type length above 127 turns negative and checkRange
            // rejects it; the same applies to idLength.
            typeNameLength = data[currentIndex];
            currentIndex++;
            // Length of payload.
            if (isShortRecordSet) {
                checkRange(data, currentIndex, 1);
                payloadLength = data[currentIndex] & 0xFF;
                currentIndex++;
            } else {
                checkRange(data, currentIndex, 4);
                byte[] payloadLengthBytes = new byte[4];
                System.arraycopy(data, currentIndex, payloadLengthBytes, 0, 4);
                payloadLength = Helper.byteToInt(payloadLengthBytes);
                currentIndex += 4;
            }
            // Length of ID Field.
            if (isIdLengthPresent) {
                checkRange(data, currentIndex, 1);
                idLength = data[currentIndex];
                currentIndex++;
            }

            checkRange(data, currentIndex, typeNameLength);
            byte[] typeNameBytes = new byte[typeNameLength];
            System.arraycopy(data, currentIndex, typeNameBytes, 0, typeNameLength);
            // Type of NDEF Data.
            String typeName = new String(typeNameBytes);
            currentIndex += typeNameLength;
            // Creating NDEF record.
            NDEF.NdefRecord ndefRecord = new NDEF.NdefRecord(
                new NDEF.NdefRecordType(
                    TYPE_NAME_FORMAT.getKeyNameTypeNameFormat(typeNameFormat),
                    typeName
                )
            );

            ndefRecord.setMessageBegin(isMessageBeginSet);
            ndefRecord.setMessageEnd(isMessageEndSet);
            // A set chunk flag means more chunks follow, so the record is marked terminating only
            // when the flag is clear.
            ndefRecord.setTerminatingRecordChunk(!isChunkFlagPresent);

            if (isIdLengthPresent) {
                checkRange(data, currentIndex, idLength);
                byte[] messageIdBytes = new byte[idLength];
                System.arraycopy(data, currentIndex, messageIdBytes, 0, idLength);
                ndefRecord.setMessageID(messageIdBytes);
                currentIndex += idLength;
            }

            // Payload data.
            checkRange(data, currentIndex, payloadLength);
            byte[] payloadBytes = new byte[payloadLength];
            System.arraycopy(data, currentIndex, payloadBytes, 0, payloadLength);
            ndefRecord.setPayLoad(payloadBytes);

            currentIndex += payloadLength;
            // The next record starts right after this payload.
            index = currentIndex;
            // Appending record to record list.
            ndefMessage.appendRecord(ndefRecord);
        }

        return ndefMessage;
    }

    private static void checkRange(byte[] data, int offset, int length) throws Exception {
        // Comparing length with data.length - offset rather than adding offset and length avoids
        // int overflow, and an offset equal to data.length passes only with length 0.
        if (length < 0 || offset < 0 || offset > data.length || length > data.length - offset)
            throw new Exception("Invalid NDEF record length");
    }
}
