/*
 * Drives PostScriptParser over a short font program and checks token by token that names,
 * keywords, numbers, a nested string, the bytes after RD and the delimiters come out in order. It
 * also checks that a mismatched token or a malformed RD raises ParseException, and that a
 * compact-format CID font yields a glyph outline through EmbeddedFont.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;

import org.junit.jupiter.api.Test;

import welroren.secsignersigg.PsToken.TokenType;

/**
 * The tokens of the PostScript programs of embedded fonts: names, operators, numbers, strings,
 * the binary data after RD and the delimiters.
 */
class PostScriptParserTest {

    @Test
    void tokensOfAFontProgram() throws Exception {
        // ISO-8859-1 maps each char to one byte, so the parser sees exactly the characters of the
        // literal; the text after % up to the line end is skipped, since the dict end is followed
        // directly by the procedure start.
        PostScriptParser p = new PostScriptParser(
                "/CIDInit /ProcSet findresource begin 12 dict (a (b) c) 3 RD xyz -2.5 << >> % note\n{ }"
                        .getBytes(StandardCharsets.ISO_8859_1));
        p.expectValue(TokenType.NAME, "CIDInit");
        p.expectValue(TokenType.NAME, "ProcSet");
        p.expectValue(TokenType.KEYWORD, "findresource");
        p.expectValue(TokenType.KEYWORD, "begin");
        assertEquals(12, p.expect(TokenType.INTEGER).getIntValue());
        p.expectValue(TokenType.KEYWORD, "dict");
        // The inner parentheses are balanced, so the string ends only at the outer closing paren
        // and keeps the inner pair as text.
        assertEquals("a (b) c", p.expect(TokenType.STRING).getText());
        assertEquals(3, p.expect(TokenType.INTEGER).getIntValue());
        // The integer 3 before RD gives the number of raw bytes read after it; the single space
        // after RD is not counted, so the token is exactly xyz.
        assertEquals("xyz", p.expect(TokenType.BINARY).getText());
        assertEquals("-2.5", p.expect(TokenType.REAL).getText());
        p.expect(TokenType.DICT_START);
        p.expect(TokenType.DICT_END);
        p.expect(TokenType.PROC_START);
        p.expect(TokenType.PROC_END);
        // Once the input is used up nextToken returns null rather than throwing.
        assertNull(p.nextToken());
    }

    @Test
    void unexpectedTokensAreRefused() throws Exception {
        assertThrows(ParseException.class,
                () -> new PostScriptParser("/A".getBytes(StandardCharsets.ISO_8859_1)).expectValue(TokenType.NAME, "B"));
        // RD needs the length of the binary data before it.
        assertThrows(ParseException.class,
                () -> new PostScriptParser("/A RD xyz".getBytes(StandardCharsets.ISO_8859_1)).nextToken());
    }

    @Test
    void aCidFontInTheCompactFormatGetsItsOutlinesFromTheCompactFontParser() throws Exception {
        // a font file with a CFF table whose glyph 1 is the rectangle from (100, 100) to (500, 600)
        byte[] cff = java.util.HexFormat.of().parseHex("4f54544f000100100000000043464620000000000000001c0000006f0100040400010400000001000000024600010400"
                + "000001000000181d000000400f1d00000044111d000000001d0000006f12000104000000010000000241000001018700"
                + "00020400000001000000020000001d0e1c00641c0064151c01901c00001c00001c01f41cfe701c0000050e");
        // Glyph id 1 is asked for; the expected bounds, origin (100, 100) with width 400 and
        // height 500, are the corners (100, 100) and (500, 600) of the rectangle.
        java.awt.geom.Area glyph = EmbeddedFont.create(null, FontType.CIDTYPE0C, true, 0, false, "FontFile3", cff)
                .getGlyphArea(1, "A", "A", false);
        assertEquals(new java.awt.geom.Rectangle2D.Double(100, 100, 400, 500), glyph.getBounds2D());
    }
}
