package welroren.smartcard.pcsc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The PC/SC return codes that PcscCard acts on come from the names the JDK reports.
 */
class PcscTest {

    @Test
    void errorNamesGiveThePcscReturnCodes() {
        // PcscCard retries in shared mode on a sharing violation and waits for a card on these two.
        assertEquals(-2146435061, Pcsc.errorCode("SCARD_E_SHARING_VIOLATION"));
        assertEquals(-2146435060, Pcsc.errorCode("SCARD_E_NO_SMARTCARD"));
        assertEquals(-2146434967, Pcsc.errorCode("SCARD_W_REMOVED_CARD"));
        // As an int, a hex literal above 0x7FFFFFFF is negative, so it equals the same code
        // written in decimal above.
        assertEquals(0x8010001D, Pcsc.errorCode("SCARD_E_NO_SERVICE"));
        // A name that is not a PC/SC name gives this fallback code.
        assertEquals(0x80100014, Pcsc.errorCode("no PC/SC name"));
    }
}
