package DraveVan.DataStructure.NDEF;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The property lines of the vCard groups and escapeString.
 */
class VCardTest {

    @Test
    void groupsWriteTheirPropertyLines() {
        VCard.IdentificationType identification = new VCard.IdentificationType();
        identification.setFamilyName("Doe");
        identification.setGivenName("Jane");
        identification.setFormattedName("Jane Doe");
        assertEquals("FN:Jane Doe\r\nN:Doe;Jane;", identification.getFormattedString());
        VCard.IdentificationType loaded = new VCard.IdentificationType();
        loaded.loadData("FN:Ada King\r\nN:King;Ada;Byron");
        assertEquals("FN:Ada King\r\nN:King;Ada;Byron", loaded.getFormattedString());

        VCard.OrganizationalType organization = new VCard.OrganizationalType();
        organization.setTitle("Engineer");
        organization.setOrganizationName("Acme");
        organization.addOrganizationalUnit("R;D");
        assertEquals("TITLE:Engineer\r\nROLE:\r\nORG:Acme;R\\;D", organization.getFormattedString());

        VCard.AddressingType address = new VCard.AddressingType();
        address.setStreetAddress("1 Main St");
        address.setLocality("Budapest");
        assertEquals("ADR:;;1 Main St;Budapest;;;", address.getFormattedString());
        address.setLabel("1 Main St");
        assertEquals("ADR:;;1 Main St;Budapest;;;\r\nLABEL:1 Main St", address.getFormattedString());

        VCard.TelecommunicationType telecommunication = new VCard.TelecommunicationType();
        telecommunication.setTelephoneNumber("123");
        telecommunication.addTelephoneNumberType(VCard.TELEPHONE_NUMBER_TYPE.CELL);
        telecommunication.addTelephoneNumberType(VCard.TELEPHONE_NUMBER_TYPE.VOICE);
        telecommunication.setEmailAddress("a@b.c");
        assertEquals("TEL;TYPE=voice,cell:123\nEMAIL;TYPE=internet:a@b.c", telecommunication.getFormattedString());
        telecommunication.setTelephoneNumber(new String());
        telecommunication.setEmailAddress(new String());
        assertEquals("", telecommunication.getFormattedString());
    }

    @Test
    void escapeStringEscapesCommasAndSemicolons() {
        assertEquals("Smith\\, Jr\\; Sr", VCard.escapeString("Smith, Jr; Sr"));
        assertEquals("a\\b", VCard.escapeString("a\\b"));
        assertEquals("a,b", VCard.escapeString("a,b", new char[0]));
    }
}
