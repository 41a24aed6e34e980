/*
 * Splits phone numbers into dialing code and national number, compares numbers written in
 * different forms and checks the E.164 form, all through static PhoneNumberParser calls.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Dialing code and national number as the profile and protocol code store and mask them.
 */
class PhoneNumberParserTest {

    @Test
    void numbersAreSplitIntoDialingCodeAndNationalNumber() {
        CountryDialingInfo info = PhoneNumberParser.parse("+49 171 1234567");
        assertEquals(49, info.getDialingCode());
        // The national number comes back in getCountryName, and the sort key is the dialing code
        // followed by it: "49" + "1711234567".
        assertEquals("1711234567", info.getCountryName());
        assertEquals("491711234567", info.getSortKey());
        assertEquals("de", info.getLowerCaseCountryCode());
        // The second argument supplies the dialing code for a number written without one, giving
        // "44" + "1234567890".
        assertEquals("441234567890", PhoneNumberParser.parse("1234 567890", "44").getSortKey());
        // With no dialing code given, the leading 0 and the slash are dropped and the number is
        // filed under 49.
        assertEquals("491711234567", PhoneNumberParser.parse("0171/1234567").getSortKey());
        // Text without a number yields null rather than an info object.
        assertNull(PhoneNumberParser.parse("no number"));
    }

    @Test
    void equalNumbersInOtherFormsAndTheE164Form() {
        // The "00" prefix and the "+" prefix count as the same number.
        assertTrue(PhoneNumberParser.equalsPhoneNumbers("+491711234567", "0049 171 1234567"));
        assertFalse(PhoneNumberParser.equalsPhoneNumbers("+491711234567", "+491711234568"));
        assertTrue(PhoneNumberParser.isE164("+491711234567"));
        assertFalse(PhoneNumberParser.isE164("0171 1234567"));
        // A country code also works as the second argument: "FR" gives dialing code 33 and the
        // leading 0 is dropped.
        assertEquals("33123456789", PhoneNumberParser.parse("01 23 45 67 89", "FR").getSortKey());
    }
}
