/*
 * Checks the string helpers against fixed inputs and expected outputs. The helpers fill and
 * HTML-escape keys in a pattern, cut marked sections out, split text and query strings, and tell
 * PDF, XML and DER data apart by their first bytes. Other checks cover decoding entities and
 * UTF-7, comparing Java versions and matching wildcards. Each test builds its own input, so the
 * tests share no state.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * The rules of the HTML patterns, the splitting and the document type checks.
 */
class StringUtilTest {

    @Test
    void patternKeysAreFilledEscapedAndTracked() {
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("%name%", "<b>A & B</b>");
        values.put("%missing%", null);
        values.put("%unused%", "x");
        // The key appears twice and the null value's key once. After the call both copies hold the
        // escaped value, and the null key is replaced by nothing. The tracked set holds only keys
        // found in the pattern, so the unused key stays out.
        StringBuilder html = new StringBuilder("<p>%name%</p><p>%name%</p>%missing%");
        Set<String> used = new HashSet<>();
        StringUtil.replaceKeysTracked(html, values, used, true);
        assertEquals("<p>&lt;b&gt;A &amp; B&lt;/b&gt;</p><p>&lt;b&gt;A &amp; B&lt;/b&gt;</p>", html.toString());
        assertEquals(Set.of("%name%", "%missing%"), used);
        // without escaping a value holding its own key is not replaced again
        assertEquals("%a%!", StringUtil.replaceKeys(new StringBuilder("%a%"), Map.of("%a%", "%a%!")).toString());
    }

    @Test
    void bracketedSectionsAreRemovedWithTheirMarkers() {
        // Markers pair up: the text between the first and second marker (b) and between the third
        // and fourth (d) goes with them.
        StringBuilder html = new StringBuilder("a%x%b%x%c%x%d%x%e");
        StringUtil.removeBracketed(html, "%x%");
        assertEquals("ace", html.toString());
    }

    @Test
    void splittingKeepsOrDropsEmptyParts() {
        // Only the plain split keeps empty parts, including the trailing one. The filtered split
        // keeps " b " untrimmed, and the trimmed split drops the blank part. The query parser
        // turns + into a space and gives a key without = an empty value.
        assertArrayEquals(new String[] {"a", "", "b", ""}, StringUtil.splitOnChar("a,,b,", ','));
        assertArrayEquals(new String[] {"a", " b "}, StringUtil.splitOnCharFiltered("a,, b ,", ',', false));
        assertEquals(List.of("pdf", "xml"), StringUtil.splitTrimmed(" pdf , ,xml", ","));
        assertEquals(Map.of("a", "1 2", "b", ""), StringUtil.parseQueryMap("a=1+2&b", '&', '='));
    }

    @Test
    void documentTypesAreToldFromTheirFirstBytes() {
        assertTrue(StringUtil.isPdf("\n%PDF-1.7".getBytes(StandardCharsets.US_ASCII)));
        assertTrue(StringUtil.isXml("\ufeff  <?xml version=\"1.0\"?><a/>".getBytes(StandardCharsets.UTF_8), null));
        assertFalse(StringUtil.isXml("plain text".getBytes(StandardCharsets.UTF_8), "UTF-8"));
        // In DER, 0x30 is the sequence tag. Length 3 matches the three bytes that follow, while
        // length 4 claims one byte too many. In the long form 0x81 0x80, one length byte gives
        // 128, matched by 128 zero bytes.
        assertTrue(StringUtil.isDerSequence(new byte[] {0x30, 0x03, 0x02, 0x01, 0x05}));
        assertFalse(StringUtil.isDerSequence(new byte[] {0x30, 0x04, 0x02, 0x01, 0x05}));
        assertTrue(StringUtil.isDerSequence(concat(new byte[] {0x30, (byte) 0x81, (byte) 0x80}, new byte[128])));
    }

    @Test
    void entitiesVersionsAndWildcards() {
        assertEquals("\u00c4 & <x> &unknown;", StringUtil.unescapeHtmlEntities("&Auml; &amp; &lt;x&#62; &unknown;"));
        assertEquals("Hi Mom -\u263a-!", StringUtil.decodeUtf7("Hi Mom -+Jjo--!"));
        // Compared as text, "202" would sort below "65"; it counts as newer, so update numbers
        // compare as numbers.
        assertTrue(StringUtil.javaVersionAtLeast("1.8.0_202", "1.8.0_65"));
        assertFalse(StringUtil.javaVersionAtLeast("11.0.2", "17"));
        // With the flag true, case is ignored. The pattern must cover the whole name, so a
        // trailing ".exe" fails.
        assertTrue(StringUtil.matchesWildcard("Report.PDF", "*.pdf", true));
        assertFalse(StringUtil.matchesWildcard("Report.pdf.exe", "*.pdf", true));
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = new byte[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
