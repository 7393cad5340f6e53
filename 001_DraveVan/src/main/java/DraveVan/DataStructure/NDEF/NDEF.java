package DraveVan.DataStructure.NDEF;

import DraveVan.ReferenceData.ACTION_RECORD;
import DraveVan.ReferenceData.TYPE_NAME_FORMAT;
import DraveVan.ReferenceData.URI_IDENTIFIER_CODE;

import Pcsc.Helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/************************************************************************
 * Represents a tag for storing data. NFC can read data from tags, such 
 * as contactless smart cards, in a variety of formats, such as NDEF 
 * messages. NDEF messages define a container format and are used for 
 * transporting application-specific data between devices and for storing 
 * data on tags. An NDEF message is made up of one or more NDEF records, 
 * each of which packs a formatted unit of application data into its 
 * payload field. The simplest NDEF messages contain a single NDEF record. 
 * More complex messages contain several NDEF records that are logically
 * chained together in the NDEF message. Several different record types 
 * can be chained together to allow each NDEF record to maintain its own 
 * identity and record type, while the data encoded into the NDEF records 
 * can represent a large object, such as a sound clip, on tags with very 
 * limited tag memory.
 ***********************************************************************/
public class NDEF {
    /**
     * Ensures that length bytes starting at offset lie within data.
     */
    private static void checkRange(byte[] data, int offset, int length) throws Exception {
        // The test is written as length > data.length - offset rather than offset + length >
        // data.length so a large length cannot overflow int and wrap around. For example, offset
        // 10 with length Integer.MAX_VALUE would wrap to a negative sum and slip past the naive
        // check; here it is rejected. Negative offsets or lengths, including a negative decoded
        // payload length, are rejected too.
        if (offset < 0 || length < 0 || offset > data.length || length > data.length - offset)
            throw new Exception("Invalid NDEF record length");
    }
    /**
     * Type Name Format describes the content of ndef data. Type name format  
     * is a 3-bit field specifying the structure of the type name field. 
     *
     */
    public static class NdefRecordType {
        private TYPE_NAME_FORMAT _typeNameFormat;    
        private String _typeName;
        
        /**
         * Type name format of the record.
         * @return Type name format.
         */
        public TYPE_NAME_FORMAT getTypeNameFormat() {    
            return _typeNameFormat;     
        }
        
        /**
         * Type name format of the record.
         * @param value Type name format.
         */
        public void setTypeNameFormat(TYPE_NAME_FORMAT value) {
            _typeNameFormat = value;
        }
        
        /**
         * Type name of the record.
         * @return Type name.
         */
        public String getTypeName() {
            return _typeName; 
        }
        /**
         * Type name of the record.
         * @param value Type name, at most 255 characters after trimming.
         */
        public void setTypeName(String value) throws Exception {
            // The limit is checked after trimming because only the trimmed name is stored. 255 is
            // the largest type length that one byte can carry. The constructor stores sName
            // without trimming or checking, so only this setter enforces the limit.
            if (value.trim().length() > 255)
                throw new Exception("Pay load type is too long");
            _typeName = value.trim();
        }
        
        /**
         * Initializes a new object.
         */
        public NdefRecordType(TYPE_NAME_FORMAT format, String sName) {
            _typeNameFormat = format;
            _typeName = sName;                
        }
    }

    
    /**
     * An NDEF record describes several kinds of variable-length data, using an 
     * NDEF record type of sufficient length in bytes that the length of the NDEF
     * record payload can be stored in a 4-octet uint (32-bit unsigned integer). 
     * With those 4 bytes (=32 bits), the largest payload length can represent 
     * the value 4 294 967 295, which corresponds to approximately 4.29 Gbyte. 
     * Conventionally, 1 Kbyte = 1024 byte, 1 Mbyte = 1024 Kbyte, 1 Gbyte = 
     * 1024 Mbyte. 4.29 Gbyte is approximately equal to 4096 Mbyte.
     * The practical limit of NDEF is only determined by the memory capacity of 
     * the tags on which NDEF is stored. 
     *
     */
    public static class NdefRecord {
        private boolean _isMessageBegin;
        private boolean _isMessageEnd;
        private boolean _isTerminatingRecordChunk;
        private NdefRecordType _recordType;
        private byte[] _payLoad;
        /**
         * An empty ID array makes encodeToNDEF omit both the IL flag and the ID length and ID
         * fields.
         */
        private byte[] _messageID = new byte[0];
        public boolean isShortRecord;
        public String payloadString;
        /**
         * Record is first in an NDEF message. The MB bit is set to 1 for the first record encoded 
         * and is set to 0 for all other records in an NDEF message. 
         */
        public boolean getMessageBegin() {    
            return _isMessageBegin;     
        }
        public void setMessageBegin(boolean value) {
            _isMessageBegin = value;
        }
        /**
         * Record is last in an NDEF message. The ME bit is set to 1 for the final record in 
         * an NDEF message and is set to 0 for all other records in an NDEF message.
         */
        public boolean getMessageEnd() {    
            return _isMessageEnd;     
        }
        public void setMessageEnd(boolean value) {
            _isMessageEnd = value;
        }
        
        /**
         * Record is the terminating chunk. When false, the CF flag is set to 1 to 
         * indicate this record is the first or subsequent chunk in a sequence of chunks.
         */
        public boolean getTerminatingRecordChunk(){    
            return  _isTerminatingRecordChunk;     
        }
        public void setTerminatingRecordChunk(boolean value) {
            _isTerminatingRecordChunk = value;
        }
        
        /**
         * 1 if PAYLOAD LENGTH is stored in a single octet instead of four octets. 
         */
        public boolean getShortRecord() {    
            // A payload under 256 bytes fits the one-byte length field; 255 is short, 256 is not.
            // This matches the rule encodeToNDEF uses.
            if (_payLoad.length < 256) return true;
            else return false;     
        }
        
        
        /**
         * Type Name Format describes the content of ndef data.  Type name format  
         * is a 3-bit field specifying the structure of the type name field. It is as follows:
         *     <table>
         *         <tr>
         *           <td width="150" valign="top">Bits</td>
         *           <td width="379">Description</td>
         *       </tr>
         *       <tr>
         *           <td valign="top" style="width: 150px"> 000</td>
         *           <td width="379">Empty. Type, payload ID, and payload length fields are absent with this TNF value.</td>
         *       </tr>
         *        <tr>
         *            <td valign="top" style="width: 150px">001</td>
         *           <td width="379">NFC Forum well-known type [NFC RTD]. The payload type is specified in the RTD-Type field.</td>
         *       </tr>
         *       <tr>
         *           <td valign="top" style="width: 150px">010</td>
         *           <td width="379">Media-type as defined in RFC 2046 [RFC 2046]. e.g. "text/plain". The payload type is 
         *           specified in the RTD-Type field.</td>
         *       </tr>
         *         <tr>
         *           <td valign="top" style="width: 150px">011</td>
         *           <td width="379">Absolute URI as defined in RFC 3986 [RFC 3986]. The payload type is specified in the RTD-Type field.</td>
         *       </tr>
         *        <tr>
         *           <td valign="top" style="width: 150px">100</td>
         *           <td width="379">NFC Forum external type [NFC RTD]. The payload type is specified in the RTD-Type field.</td>
         *       </tr>
         *           <tr>
         *           <td valign="top" style="width: 150px">101</td>
         *           <td width="379">Unknown. Payload type is unknown. The type field must be left empty (type length is 0). Any existing 
         *           type information in RTD-Type field must be ignored.</td>
         *       </tr>
         *            <tr>
         *           <td valign="top" style="width: 150px">110</td>
         *           <td width="379">Unchanged. Used in NDEF record chunking. The payload type is specified in the record which contained the initial chunk.</td>
         *       </tr>
         *            <tr>
         *           <td valign="top" style="width: 150px">111</td>
         *           <td width="379">Reserved.</td>
         *       </tr>
         *    </table>
         */        
        public NdefRecordType getRecordType() {    
            return _recordType;     
        }
        public void setRecordType(NdefRecordType value) {
            _recordType = value;
        }
        
        /**
         * Payload data of this record.
         */
        public byte[] getPayLoad() {
            return  _payLoad;                 
        }
        public void setPayLoad(byte[] value) {
            _payLoad = value;
        }
        public String getPayloadString() {
            // This decodes with the platform default charset, while setPayloadString encodes as
            // ASCII.
            return new String(_payLoad);    
        }
        public void setPayloadString(String value) throws Exception {
            _payLoad = value.getBytes("ASCII");
        }
        

        /**
         * Optional identifier field.
         */
        public byte[] getMessageID() {    
            return _messageID;     
        }
        public void setMessageID(byte[] value) {
            _messageID = value;
        }
        
        
        
        
        
        /**
         * Constructor
         * Initializes a new object.
         */
        public NdefRecord(NdefRecordType recordType) {
            // New records are neither first nor last and are terminating chunks, so CF stays
            // clear. The payload stays null until set or appended, and encodeToNDEF and
            // getShortRecord need it to be set.
            _isMessageBegin  = false;
            _isMessageEnd  = false;
            _isTerminatingRecordChunk = true;
            _recordType = recordType;
        }
        
        /**
         * Encode current record as NDEF data.
         */
        public byte[] encodeToNDEF() throws Exception {
            byte ndefHeader = 0x0;
            byte[] ndef = new byte[0];
            if (getMessageBegin()) ndefHeader = (byte)(ndefHeader | 0x80);
            if (getMessageEnd()) ndefHeader = (byte)(ndefHeader | 0x40);
            if (!getTerminatingRecordChunk()) ndefHeader = (byte)(ndefHeader | 0x20);
            if (getPayLoad().length < 256) ndefHeader = (byte)(ndefHeader | 0x10);
            if (getMessageID().length > 0) ndefHeader = (byte)(ndefHeader | 0x08);
            // The type name format fills the low three bits of the header. The flags above take
            // bits 7 to 3: MB 0x80, ME 0x40, CF 0x20, SR 0x10, IL 0x08. For example, a
            // first-and-last well-known record with a 5-byte payload and no ID gets
            // 0x80|0x40|0x10|0x01 = 0xD1.
            ndefHeader = (byte)(ndefHeader | getRecordType().getTypeNameFormat().getTypeNameFormat());
            ndef = Helper.appendArrays(ndef, ndefHeader);
            // The field order is fixed: header, type length, payload length, optional ID length,
            // type, optional ID, payload. A one-byte "T" record with a 5-byte payload encodes as
            // D1 01 05 'T' and then the five payload bytes.
            ndef = Helper.appendArrays(ndef, (byte)getRecordType().getTypeName().trim().length());
            // This uses the same 256 threshold as the SR bit set above and getShortRecord, so the
            // flag always matches the width of the length field: one byte below 256, four bytes
            // otherwise.
            if (getPayLoad().length < 256)
                ndef = Helper.appendArrays(ndef, (byte)getPayLoad().length);
            else
                ndef = Helper.appendArrays(ndef, Helper.intToByte(getPayLoad().length));
            if (getMessageID() != null && getMessageID().length > 0)
                ndef = Helper.appendArrays(ndef, (byte)getMessageID().length);
            //Type
            ndef = Helper.appendArrays(ndef, getRecordType().getTypeName().trim().getBytes("ASCII"));
            if (getMessageID() != null && getMessageID().length > 0)
                ndef = Helper.appendArrays(ndef, getMessageID());
            //Payload
            ndef = Helper.appendArrays(ndef, getPayLoad());
            return ndef;
        }

        /**
         * Appends a sequence of payload data to this tag.
         * @param payLoad The payload to be appended.
         */
        public void appendPayload(byte[] payLoad) {
            int index = 0;
            // A null payload is treated as empty, so appending to a fresh record works.
            if (getPayLoad() == null) setPayLoad(new byte[0]);
            index = _payLoad.length;
            // The payload is resized to old + new length, and the new bytes are copied in at the
            // old length. For example, 3 existing bytes plus 2 new ones give 5, with the new ones
            // at positions 3 and 4.
            setPayLoad((byte[])Helper.resizeArray(_payLoad, _payLoad.length + payLoad.length));
            System.arraycopy(payLoad, 0, getPayLoad(), index, payLoad.length);    
        }

        /**
         * Appends a sequence of payload data to this tag.
         * @param payLoad The payload to be appended.
         */
        public void appendPayload(String payLoad) throws Exception {
            int index = 0;
            if (payLoad=="") return;
            if (_payLoad == null) _payLoad = new byte[0];
            index = _payLoad.length;
            byte[] buffer = payLoad.getBytes("ASCII");
            _payLoad = (byte[])Helper.resizeArray(_payLoad, _payLoad.length + buffer.length);
            System.arraycopy(buffer, 0, _payLoad, index, buffer.length);
        }
        
        /**
         * Appends one byte data to this tag.
         * @param payLoad The payload to be appended.
         */
        public void appendPayload(byte payLoad) {
            appendPayload(new byte[]{payLoad});
        }
        
        
        /**
         * Get nested NDEF records from current record.
         * @return An NdefMessage object.
         */
        public NdefMessage getNestedNdefMessage() throws Exception {
            if (getPayLoad() == null)
                throw new Exception("Payload is not yet been set");
            // The payload is parsed from offset 0 as a sequence of records, as in a Smart Poster's
            // nested message.
            return getNestedNdefMessage(0, getPayLoad());
        }

        /**
         * Get nested NDEF records from current record.
         * @param index Start position of search.
         * @param data The data to get nested NDEF message
         * @return An NdefMessage object.   
         */
        public static NdefMessage getNestedNdefMessage(int index, byte[] data) throws Exception {
            NdefMessage ndefMessage = new NdefMessage();
            byte typeNameFormat = 0;
            byte typeNameLength = 0;
            byte idLength = 0;
            int payloadLength = 0;
            int currentIndex = 0;
            String typeName = "";
            boolean isMessageBeginSet = false;
            boolean isMessageEndSet = false;
            boolean isIdLengthPresent = false;
            boolean isChunkFlagPresent = false;
            boolean isShortRecordSet = false;
            
            // An empty array, or an index at or past its end, throws rather than returning an
            // empty message.
            if (data.length <= index)
                throw new Exception("Invalid index");
            
            while (index < data.length) {
                currentIndex = index;
                // Only the well-known type format (0x01) is accepted. Any other value throws
                // before the record's fields are read.
                typeNameFormat = (byte)(data[currentIndex] & 0x07);
                if (typeNameFormat != 0x01)
                    throw new Exception("Type Name Format " + TYPE_NAME_FORMAT.getKeyNameTypeNameFormat(typeNameFormat).toString() + " is not supported.");
                
                if ((data[currentIndex] & 0x80) != 0) isMessageBeginSet = true;
                else isMessageBeginSet = false;
                if ((data[currentIndex] & 0x40) != 0) isMessageEndSet = true;
                else isMessageEndSet = false;
                if ((data[currentIndex] & 0x20) != 0) isChunkFlagPresent = true;
                else isChunkFlagPresent = false;
                if ((data[currentIndex] & 0x10) != 0) isShortRecordSet = true;
                else isShortRecordSet = false;
                if ((data[currentIndex] & 0x08) != 0) isIdLengthPresent = true;
                else isIdLengthPresent = false;
                
                //Step over the header
                currentIndex++;
                //Calculate the length of the type name
                checkRange(data, currentIndex, 1);
                // Java bytes are signed, so every length byte is masked with 0xFF before use. For
                // example, a length byte of 0xC8 means 200, not -56.
                typeNameLength = data[currentIndex];
                //Step over the typeNameLength field
                currentIndex++;
                // The SR flag decides whether the payload length takes one byte or four. Reading
                // the wrong width would shift every later field.
                if (isShortRecordSet) { 
                    checkRange(data, currentIndex, 1);
                    payloadLength = data[currentIndex] & 0xFF;         
                    currentIndex++; 
                } else {
                    checkRange(data, currentIndex, 4);
                    byte[] payloadLengthBytes = new byte[4];
                    System.arraycopy(data, currentIndex, payloadLengthBytes, 0, 4);
                    payloadLength = Helper.byteToInt(payloadLengthBytes);
                    currentIndex = currentIndex + 4;
                }
                if (isIdLengthPresent) { 
                    checkRange(data, currentIndex, 1);
                    idLength = data[currentIndex]; 
                    currentIndex++; 
                }
                // checkRange runs before every read, so a truncated or overlong record raises
                // "Invalid NDEF record length" instead of an ArrayIndexOutOfBoundsException.
                checkRange(data, currentIndex, typeNameLength & 0xFF);
                byte[] typeNameBytes = new byte[typeNameLength & 0xFF];
                System.arraycopy(data, currentIndex, typeNameBytes, 0, typeNameLength & 0xFF);
                typeName = new String(typeNameBytes);
                currentIndex = currentIndex + (typeNameLength & 0xFF);
                
                NdefRecord ndefRecord = new NdefRecord(new NdefRecordType(TYPE_NAME_FORMAT.getKeyNameTypeNameFormat(typeNameFormat), typeName));
                ndefRecord.setMessageBegin(isMessageBeginSet);
                ndefRecord.setMessageEnd(isMessageEndSet);
                // The CF flag is the inverse of the terminating-chunk property, so a set CF bit
                // means more chunks follow.
                ndefRecord.setTerminatingRecordChunk(!isChunkFlagPresent);
                if (isIdLengthPresent) {
                    checkRange(data, currentIndex, idLength & 0xFF);
                    byte[] messageIdBytes = new byte[idLength & 0xFF];
                    System.arraycopy(data, currentIndex, messageIdBytes, 0, idLength & 0xFF);
                    ndefRecord.setMessageID(messageIdBytes);
                    currentIndex = (idLength & 0xFF) + currentIndex;
                }
                checkRange(data, currentIndex, payloadLength);
                byte[] payloadBytes = new byte[payloadLength];
                System.arraycopy(data, currentIndex, payloadBytes, 0, payloadLength);
                ndefRecord.setPayLoad(payloadBytes);
                currentIndex = currentIndex + payloadLength;
                
                // index moves to the byte just after this record's payload, where the next record
                // header must start. The loop ends only when data is consumed exactly.
                index = currentIndex;
                ndefMessage.appendRecord(ndefRecord);
            }
            return ndefMessage;
        }
    }
    
    
    /**
     * An NDEF message is defined to promote lean and efficient data storage and data transmission 
     * without the need to refer to both an application content type and the NDEF specification to 
     * interpret the content.
     * Where the NDEF message is stored on a tag, and where application-specific content and/or 
     * multiple ndef record types are present in the NDEF message, the application is responsible 
     * to find the relevant part of the message. Such searching may be performed based on a single 
     * length value in a TLV data structure, based on the content type field of the (wrapping) NDEF 
     * record, or based on an internal structure of the application-specific content. TLV data structures 
     * are described for example by NFC Forum Type 1, 2, 3 and 4 Tag Operation specifications.
     */
    public static class NdefMessage {
        List<NdefRecord> ndefRecords = new ArrayList<NdefRecord>();
        /**
         * Appends the specified NDef record to the end of this message. 
         * @param record Ndef record to be appended.
         */
        public void appendRecord(NdefRecord record) {
            ndefRecords.add(record);
        }
        /**
         * Inserts the specified NDef record at the specified  
         * position in this list.
         * @param index Index at which the specified record is to 
         * be inserted.
         * @param record Ndef record to be inserted.
         */
        public void insertRecord(int index, NdefRecord record) {
            // The index follows List.add, so it may range from 0 to the current record count.
            ndefRecords.add(index, record);
        }
        /**
         * Returns all NDef records in this Ndef message.
         * @return Records in this message.
         */
        public List<NdefRecord> getRecords() {
            return ndefRecords;
        }
        
        /**
         * Returns a NDef record by specified record type.
         * @param recordType NDEF record type.
         * @return Ndef records matching recordType. Return null 
         * if the record is not found.
         */
        public NdefRecord getRecord(NdefRecordType recordType) {
            for (NdefRecord record:ndefRecords) {
                // Both the type name and the type name format must match. Objects.equals allows
                // null names, and the first matching record wins.
                if (Objects.equals(record.getRecordType().getTypeName(), recordType.getTypeName()) && record.getRecordType().getTypeNameFormat() == recordType.getTypeNameFormat())
                    return record;
            }
            return null;
        }
        
        /**
         * Returns the total number of NDef record in this NDef message.
         * @return The number of NDef records. 
         */
        public int getNumberOfRecords(){
            return ndefRecords.size();
        }
        
        /**
         * Converts this instances into a byte array.
         * @return Byte array of this instances. 
         */
        public byte[] toByteArray()throws Exception {
            byte[] buffer = new byte[0];
            int index = 0;
            for (int counter = 0; counter < ndefRecords.size(); counter++) {
                index = buffer.length;
                // MB and ME are set directly on the stored records, so this call changes them. Each
                // call sets them from the record's current place and clears them elsewhere.
                ndefRecords.get(counter).setMessageBegin(counter == 0);
                ndefRecords.get(counter).setMessageEnd(counter + 1 == ndefRecords.size());
                byte[] tempArray = ndefRecords.get(counter).encodeToNDEF();
                // The buffer grows by the encoded record's size, and the record is copied in at
                // the old end.
                buffer = (byte[])Helper.resizeArray(buffer, buffer.length + tempArray.length);
                System.arraycopy(tempArray, 0, buffer, index, tempArray.length);
            }
            return buffer;
        }
        
    }
    
    
    /**
     * Provide several ways to generate NDEF messages from Java object and native data.
     *
     */
    public static class Ndef {
        /**
         * Interpret the current ndef messages as human readable text.
         * @param data Ndef record in a same message.
         * @return String representation of the Ndef data.
         */
        public static String decodeNdefMessage(byte[] data) throws Exception {
            int i = 0;
            int j = 0;
            int index = 0;
            int recordLength = 0;
            int payloadLength = 0;
            int payloadSize = 0;
            int[] payloadLengthArray = new int[4];
            byte typeNameFormat = 0;
            String displayTextString = "";
            String recordNameString = "";
            boolean isMessageBeginSet = false;
            boolean isMessageEndSet = false;
            boolean isIdLengthPresent = false;
            boolean isChunkFlagPresent = false;
            boolean isShortRecordSet = false;
            
            
            index = 0;
            // The records, and a smart poster's nested records, are read until data ends.
            payloadSize = data.length;
            while (index < payloadSize)
            {
                typeNameFormat = (byte)((data[index] & 0xFF) & 0x07);

                if ((typeNameFormat != 0x01) && (typeNameFormat != 0x02))
                    throw new Exception("Type Name format is not supported.");
                
                if (((data[index] & 0xFF) & 0x80) != 0)
                    isMessageBeginSet = true;
                else
                    isMessageBeginSet = false;
                if (((data[index] & 0xFF) & 0x40) != 0)
                    isMessageEndSet = true;
                else
                    isMessageEndSet = false;
                if (((data[index] & 0xFF) & 0x20) != 0)
                    isChunkFlagPresent = true;
                else
                    isChunkFlagPresent = false;
                if (((data[index] & 0xFF) & 0x10) != 0)
                    isShortRecordSet = true;
                else
                    isShortRecordSet = false;
                if (((data[index] & 0xFF) & 0x08) != 0)
                    isIdLengthPresent = true;
                else
                    isIdLengthPresent = false;
                        
                //Step over the header
                index++;
                //Calculate the length of the type name
                recordLength = (data[index] & 0xFF);
                //Step over the typeNameLength field
                index++;
                // Here payloadLength first counts the payload-length bytes (1 for a short record, 4
                // otherwise). They are read big-endian into slot 0 of payloadLengthArray, the
                // payload size, and payloadLength is then 1, so every j loop below runs once.
                if (isShortRecordSet)   { payloadLength = 1; }
                else { payloadLength = 4; };
                Arrays.fill(payloadLengthArray, 0);
                for (i = 0; i < payloadLength; i++) {
                    payloadLengthArray[0] = (payloadLengthArray[0] << 8) | (data[index] & 0xFF);
                    index++;
                }
                payloadLength = 1;
                // The ID length, when the IL flag is set, follows the payload length; the ID
                // itself follows the type name and is skipped there.
                int idLength = 0;
                if (isIdLengthPresent) { idLength = data[index] & 0xFF; index++; }
                displayTextString += "Record Name: ";
                recordNameString = "";
                for (i = 0; i < recordLength; i++) {
                    recordNameString += (char)(data[index] & 0xFF);
                    displayTextString += (char)(data[index] & 0xFF);
                    index++;
                }
                index += idLength;
                displayTextString += "\r\n";
                // An "Sp" record's payload is not skipped, so the next iteration reads its nested
                // records (T, U, act) as if they followed directly.
                if (recordNameString.equals("Sp")) {
                    // Smart poster: its nested records follow and are decoded in the next iterations
                    ;
                }
                else if (recordNameString.equals("T")){
                    for (j = 0; j < payloadLength; j++) {
                        // The low six bits of the status byte give the language code length; bit 7
                        // is not part of it. The text length is payload - language length - 1. For
                        // example, a payload of 8 with status 0x02 and "en" leaves 8 - 2 - 1 = 5
                        // text bytes.
                        int iStatusByteLen = (data[index] & 0xFF) & 0x3F;
                        // Bit 7 marks UTF-16 text; else the text is UTF-8.
                        String textEncoding = ((data[index] & 0x80) != 0) ? "UTF-16" : "UTF-8";
                        index++;
                        displayTextString += "ISO Language Code: ";
                        for (i = 0; i < iStatusByteLen; i++) {
                            displayTextString += String.format("%c", (data[index] & 0xFF));
                            index++;
                        }
                        displayTextString += "\r\nText: ";
                        checkRange(data, index, payloadLengthArray[j] - iStatusByteLen - 1);
                        byte[] displayText = new byte[payloadLengthArray[j] - iStatusByteLen - 1];
                        System.arraycopy(data, index, displayText, 0, payloadLengthArray[j] - iStatusByteLen - 1);
                        displayTextString += new String(displayText, textEncoding);
                        displayTextString += "\r\n";
                        index += payloadLengthArray[j] - iStatusByteLen - 1;
                    }
                }
                else if (recordNameString.equals("U")){
                    for (j = 0; j < payloadLength; j++) {
                        displayTextString += "Abbreviation: ";
                        // The first payload byte of a URI record is the identifier code, which is
                        // shown as its prefix string. The remaining payload - 1 bytes are the rest
                        // of the URI.
                        displayTextString += getURIIdentifierCode(URI_IDENTIFIER_CODE.getKeyNameUriIdentifierCode(data[index]));
                        index++;
                        displayTextString += "\r\nURI: ";
                        checkRange(data, index, payloadLengthArray[j] - 1);
                        byte[] displayText = new byte[payloadLengthArray[j]-1];
                        System.arraycopy(data, index, displayText, 0, payloadLengthArray[j]-1);
                        displayTextString += new String(displayText);
                        displayTextString += "\r\n";
                        index += payloadLengthArray[j] - 1;
                    }
                }
                else if (recordNameString.equals("act")){
                    displayTextString += "Action: ";
                    // Only the first payload byte is interpreted as the action. The loop below
                    // then moves index past the whole payload.
                    displayTextString += getActionCode(ACTION_RECORD.getKeyNameActionRecord(data[index]));
                    displayTextString += "\r\n";
                    for (j = 0; j < payloadLength; j++) {
                        index += payloadLengthArray[j];
                    }
                }
                else if (recordNameString.equals("text/x-vCard")){
                    displayTextString += "vCard: ";
                    for (j = 0; j < payloadLength; j++) {
                        int currentIndex = 0;
                        int endIndex = 0;
                        char separator = ';';
                        String tempDisplayText = "";
                        for (i = 0; i < payloadLength; i++) {
                            checkRange(data, index, payloadLengthArray[j] - 1);
                            byte[] displayText = new byte[payloadLengthArray[j] - 1];
                            System.arraycopy(data, index, displayText, 0, payloadLengthArray[j] - 1);
                            tempDisplayText += new String(displayText);
                            // Only the name field is shown: the text between "\r\nN:" and
                            // "END:VCARD", with each ';' replaced by a space.
                            currentIndex = tempDisplayText.indexOf("\r\nN:", 0); // Start of the name field
                            endIndex = tempDisplayText.indexOf("END:VCARD", 0);
                            currentIndex += 4; // Skip over "\r\nN:"
                            while (currentIndex < endIndex)
                            {
                                if (tempDisplayText.charAt(currentIndex) == separator) {
                                    displayTextString += " ";
                                } else {
                                    displayTextString += tempDisplayText.charAt(currentIndex);
                                }
                                currentIndex += 1;
                            }
                        }
                        index += payloadLengthArray[j];
                    }
                }
                else{
                    // Any other type name stops decoding with an exception, so one unknown record
                    // makes the whole message undecodable.
                    throw new Exception("Record Name: " + recordNameString + "is not supported");
                }
            }
            return displayTextString;
        }
        
        
        /**
         * Encodes the Smart Poster record.
         * @param titleLanguage The language of the title string (e.g.en-US). Region Code is ISO/IETF Language Code.
         * @param title Title of the URI, or Title of this Smart-Poster record.
         * @param uriPrefix The prefix of the URI string.
         * @param uri The body of the URI string.
         * @param action action.
         * @return Data that represents the Smart Poster type.
         */
        public static byte[] encodeSmartPoster(String titleLanguage, String title, URI_IDENTIFIER_CODE uriPrefix, String uri, ACTION_RECORD action) throws Exception {
            byte[] buffer = new byte[0];
            boolean useUtf8 = true;
            byte statusByte = 0;
            NdefMessage ndefMessage = new NdefMessage();
            // The title record is written only when the title is not blank. The action record only
            // when action is non-null. The URI record is always written and is always last, so
            // toByteArray gives it ME.
            if (!title.trim().isEmpty()) {
                // Bit 7 of the status byte stays clear to mark UTF-8, and useUtf8 is always true
                // here. The language length is ORed into the low bits and must stay under 64 to
                // fit the six bits the decoder masks with 0x3F.
                if (!useUtf8) statusByte |= (byte)0x80;
                statusByte |= (byte)titleLanguage.length();
                NdefRecord tempRecord = new NdefRecord(new NdefRecordType(TYPE_NAME_FORMAT.NFC_FORM_WELL_KNOWN_TYPE, "T"));
                tempRecord.setMessageBegin(true);
                tempRecord.appendPayload(statusByte);
                tempRecord.appendPayload(titleLanguage);
                tempRecord.appendPayload(title);
                ndefMessage.appendRecord(tempRecord);
            }
            if (action != null) {
                NdefRecord tempRecord = new NdefRecord(new NdefRecordType(TYPE_NAME_FORMAT.NFC_FORM_WELL_KNOWN_TYPE, "act"));
                tempRecord.appendPayload(action.getActionRecord());
                ndefMessage.appendRecord(tempRecord);
            }
            NdefRecord tempRecord2 = new NdefRecord(new NdefRecordType(TYPE_NAME_FORMAT.NFC_FORM_WELL_KNOWN_TYPE, "U"));
            tempRecord2.appendPayload(uriPrefix.getURIIdentifierCode());
            tempRecord2.appendPayload(uri);
            ndefMessage.appendRecord(tempRecord2);
            buffer = ndefMessage.toByteArray();
            // The inner message becomes the payload of a single "Sp" record. Because it is the
            // only record, toByteArray sets both MB and ME on it.
            tempRecord2 = new NdefRecord(new NdefRecordType(TYPE_NAME_FORMAT.NFC_FORM_WELL_KNOWN_TYPE, "Sp"));
            tempRecord2.setMessageBegin(true);
            tempRecord2.setMessageEnd(true);
            tempRecord2.appendPayload(buffer);
            ndefMessage = new NdefMessage();
            ndefMessage.appendRecord(tempRecord2);
            buffer = ndefMessage.toByteArray();
            return buffer;            
        }
        
        /**
         * Encodes String into NFC external data.
         * @param type NFC Forum external type.
         * @param payload The string to be encoded.
         * @return Ndef message represents the string.
         */
        public static byte[] encodeNfcForumExternalType(String type, String payload) throws Exception {
            byte[] buffer = new byte[0];
            NdefMessage ndefMessage = new NdefMessage();
            NdefRecord tempRecord = new NdefRecord(new NdefRecordType(TYPE_NAME_FORMAT.NFC_FORM_EXTERNAL_TYPE, type));
            tempRecord.setMessageBegin(true);
            tempRecord.setMessageEnd(true);
            // The payload is ASCII-encoded and stored as the only record, flagged both first and
            // last.
            tempRecord.appendPayload(payload);
            ndefMessage.appendRecord(tempRecord);
            buffer = ndefMessage.toByteArray();
            return buffer;            
        }
        
        /**
         * Gets the URI Identifier Code as String.
         * @return The String representation of the code.
         */
        public static String getURIIdentifierCode(URI_IDENTIFIER_CODE code) {
            // Codes not listed here map to "Unknown". Passing null throws a NullPointerException,
            // as a switch on an enum does.
            switch(code){
                case NONE:
                    return "";
                case HTTP_WWW:
                    return "http://www.";
                case HTTPS_WWW:
                    return "https://www.";
                case HTTP:
                    return "http://";
                case HTTPS:
                    return "https://";
                case TEL:
                    return "tel:";
                case MAIL_TO:
                    return "mailto:";
                case FTP:
                    return "ftp://";
            }
            return "Unknown";
        }
        
        
        
        
        /**
         * Gets the action code as String.
         * @return The String representation of the action.
         */
        public static String getActionCode(ACTION_RECORD code) {
            // Actions not listed here map to an empty string.
            switch(code){
                case DO_THE_ACTION:
                    return "Do the action";
                case SAVE_FOR_LATER:
                    return "Save for later";
                case OPEN_FOR_EDITING:
                    return "Open for editing";
            }
            return "";
        }
    }
    
    
}
