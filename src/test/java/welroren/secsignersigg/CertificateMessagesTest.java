/*
 * Looks up texts in the static table by integer number. It checks presence, the bracketed result
 * for unknown numbers, filling of {0} placeholders, and the fallback to the default text.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Locale;

import org.junit.jupiter.api.Test;

/**
 * The lookup of the texts by number, with their placeholders and the language fallback.
 */
class CertificateMessagesTest {

    @Test
    void everyNumberFoundHasATextAndUnknownNumbersAreShown() {
        assertTrue(CertificateMessages.hasMessage(94000204));
        assertFalse(CertificateMessages.getMessage(94000204).isEmpty());
        assertFalse(CertificateMessages.hasMessage(12345678));
        // An unknown number gives back the number in square brackets, not null or an exception.
        assertEquals("[12345678]", CertificateMessages.getMessage(12345678));
    }

    @Test
    void placeholdersAreFilledInOrder() {
        String text = CertificateMessages.getMessage(10010008);
        assertTrue(text.contains("{0}"));
        // The expected value is built from the raw text, so the check holds whatever the wording
        // is; only {0} is replaced.
        assertEquals(text.replace("{0}", "PDF"), CertificateMessages.formatMessage(10010008, "PDF"));
        assertEquals(text.replace("{0}", "XML"),
            CertificateMessages.formatMessageForLanguage(Locale.GERMANY, 10010008, new String[] {"XML"}));
    }

    @Test
    void languagesWithoutOwnTextsFallBackToTheDefault() {
        String text = CertificateMessages.getMessage(94000204);
        // The language can be a locale string, an int or null. All three give the default text for
        // this number.
        assertEquals(text, CertificateMessages.getMessageForLanguage("fr_FR", 94000204));
        assertEquals(text, CertificateMessages.getMessageForLanguage(1, 94000204));
        assertEquals(text, CertificateMessages.getMessageForLanguage(null, 94000204));
    }
}
