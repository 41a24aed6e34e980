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
        // The 3 before RD stays an INTEGER token; RD gives no token of its own and turns the three
        // bytes after its space into one BINARY token.
        PostScriptParser p = new PostScriptParser(
                "/CIDInit /ProcSet findresource begin 12 dict (a (b) c) 3 RD xyz -2.5 << >> % note\n{ }"
                        .getBytes(StandardCharsets.ISO_8859_1));
        p.expectValue(TokenType.NAME, "CIDInit");
        p.expectValue(TokenType.NAME, "ProcSet");
        p.expectValue(TokenType.KEYWORD, "findresource");
        p.expectValue(TokenType.KEYWORD, "begin");
        assertEquals(12, p.expect(TokenType.INTEGER).getIntValue());
        p.expectValue(TokenType.KEYWORD, "dict");
        // Balanced parentheses nest inside a string and stay in its text.
        assertEquals("a (b) c", p.expect(TokenType.STRING).getText());
        assertEquals(3, p.expect(TokenType.INTEGER).getIntValue());
        assertEquals("xyz", p.expect(TokenType.BINARY).getText());
        assertEquals("-2.5", p.expect(TokenType.REAL).getText());
        p.expect(TokenType.DICT_START);
        p.expect(TokenType.DICT_END);
        // "% note" up to the line end is skipped as a comment.
        p.expect(TokenType.PROC_START);
        p.expect(TokenType.PROC_END);
        assertNull(p.nextToken());
    }

    @Test
    void unexpectedTokensAreRefused() throws Exception {
        // A token of the expected type but with another value is refused too.
        assertThrows(ParseException.class,
                () -> new PostScriptParser("/A".getBytes(StandardCharsets.ISO_8859_1)).expectValue(TokenType.NAME, "B"));
        // RD needs the length of the binary data before it.
        assertThrows(ParseException.class,
                () -> new PostScriptParser("/A RD xyz".getBytes(StandardCharsets.ISO_8859_1)).nextToken());
    }
}
