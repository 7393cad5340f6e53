/*
 * Checks that PcscProvider.getScardErrorMessage finds a PC/SC error either by its SCARD_ name in a
 * cause or by its hex code in the message text, and otherwise returns the exception's own message.
 */
package Pcsc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.smartcardio.CardException;

import org.junit.jupiter.api.Test;

/**
 * The PC/SC error messages the windows show, and the shut-down wording they recover on.
 */
class PcscProviderTest {

    @Test
    void findsTheErrorByNameOrCodeInTheCauses() {
        assertEquals("The smart card resource manager has shut down.", PcscProvider.getScardErrorMessage(
            new CardException("list() failed", new Exception("SCARD_E_SERVICE_STOPPED"))));
        assertEquals("Cannot find a smart card reader.", PcscProvider.getScardErrorMessage(
            new CardException("SCardListReaders got response 0x8010002e")));
        // With neither a name nor a code present, the message comes back unchanged.
        assertEquals("connect() failed", PcscProvider.getScardErrorMessage(new CardException("connect() failed")));
    }
}
