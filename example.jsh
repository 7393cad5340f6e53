// The libraries at work: 003_service's CardEmulator and NdefUtil, DraveVan's NDEF and VCard.
// Start the reader stand-in first (stubs/reader/start acr1252); README shows the whole command.
import DraveVan.DataStructure.NDEF.NDEF;
import DraveVan.DataStructure.NDEF.VCard;
import DraveVan.ReferenceData.ACTION_RECORD;
import DraveVan.ReferenceData.URI_IDENTIFIER_CODE;
import Pcsc.Helper;
import hu.solvatia.nfc.cardemulator.service.CardEmulator;
import hu.solvatia.nfc.cardemulator.service.NdefUtil;

var emulator = new CardEmulator();
emulator.send("https://example.com");

byte[] message = emulator.encodeToNdefUrl("https://example.com");
System.out.println("\nURI record: " + Helper.byteAsString(message, true));
emulator.encodeToNdef("https://example.com");
System.out.println("intToHexStr(300): " + CardEmulator.intToHexStr(300));

var parsed = NdefUtil.getNestedNdefMessage(0, message);
System.out.println("Parsed: " + parsed.getNumberOfRecords() + " record of type "
    + parsed.getRecords().get(0).getRecordType().getTypeName());

byte[] poster = NDEF.Ndef.encodeSmartPoster("en", "Example", URI_IDENTIFIER_CODE.HTTPS, "example.com",
    ACTION_RECORD.DO_THE_ACTION);
System.out.println("Smart poster: " + Helper.byteAsString(poster, true));
System.out.print(NDEF.Ndef.decodeNdefMessage(poster));

var name = new VCard.IdentificationType();
name.setFamilyName("Doe");
name.setGivenName("Jane");
System.out.println("vCard: " + name.getFormattedString());
/exit
