/*
 * Loads a font program whose header is a PostScript resource dictionary, parsing that header into
 * nested maps and lists of tokens. For data named FontFile, readFontFile splits it at %%BeginData
 * and parses the header dictionary. It then either keeps an AWT font found by the PDF font name or
 * runs decryption over the binary between StartData and %%EndData. Other names, and data without
 * the marker, go to the parent's initFont. getGlyphArea takes outlines from the AWT font only when
 * both it and the dictionary were set, and otherwise defers to the parent.
 */
package welroren.secsignersigg;

import java.awt.Font;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.geom.Area;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Type1FontProgram extends AbstractFontProgram {
    private Map<String, Object> fontDict;
    /**
     * Looked up by the PDF font name in readFontFile; when found, binary decryption is skipped and
     * glyphs are drawn from it.
     */
    private Font awtFont;

    public Type1FontProgram(FontType fontType, String fontName, byte[] fontData) {
        super(fontType, fontName, fontData);
        loaded = true;
    }
    
    @Override
    protected void initFont(PdfFont font) throws ParseException {
        if (fontName.equals("FontFile")) {
            readFontFile(font);
            return;
        }
        
        super.initFont(font);
    }

    protected void readFontFile(PdfFont font) throws ParseException {
        awtFont = PdfFontFactory.createFont(font.getFontName(), 1);
        // The marker's position splits the data: header bytes lie before it and body bytes start
        // at it.
        int binIndex = ArrayUtils.indexOf("%%BeginData".getBytes(StandardCharsets.UTF_8), fontData);
        if (binIndex < 0) {
            Logger.logWarning("Did not find binary or hex data part in font data following keyword %%BeginData");
            super.initFont(font);
            return;
        }
        headerBytes = Arrays.copyOfRange(fontData, 0, binIndex);
        bodyBytes = Arrays.copyOfRange(fontData, binIndex, fontData.length - 1);
        // The header must open with the tokens CIDInit, ProcSet, findresource and begin, matched
        // in order before the top dictionary is read.
        PostScriptParser parser = new PostScriptParser(headerBytes);
        parser.expectValue(PsToken.TokenType.NAME, "CIDInit");
        parser.expectValue(PsToken.TokenType.NAME, "ProcSet");
        parser.expectValue(PsToken.TokenType.KEYWORD, "findresource");
        parser.expectValue(PsToken.TokenType.KEYWORD, "begin");
        fontDict = parseTopDict(parser);
        
        // With an AWT font in hand the binary part is not needed, since getGlyphArea draws from
        // that font.
        if (awtFont != null) return;
        
        // Adds 10 to step past the nine letters of StartData and one separator byte.
        int binaryStart = ArrayUtils.lastIndexOf("StartData".getBytes(StandardCharsets.UTF_8), bodyBytes) + 10;
        int binaryEnd = ArrayUtils.lastIndexOf("%%EndData".getBytes(StandardCharsets.UTF_8), bodyBytes);
        byte[] binData = Arrays.copyOfRange(bodyBytes, binaryStart, binaryEnd);
        decryptData(fontDict, binData);
    }
    
    /**
     * Looks for a Private dictionary in the first FDArray entry that has one. It then calls
     * decrypt with 55665 and 4 on binData, first turning hex text into bytes when isBinaryData
     * reports it is not binary.
     */
    protected static void decryptData(Map<String, Object> fontDict, byte[] binData) {
        Map<?, ?> privateDict = null;
        List<?> fdArray = (List<?>)fontDict.get("FDArray");
        if (fdArray != null) {
            for (Object obj : fdArray) {
                if (obj instanceof Map<?, ?>) {
                    Map<?, ?> dict = (Map<?, ?>)obj;
                    if (dict.containsKey("Private")) {
                        privateDict = (Map<?, ?>)dict.get("Private");
                        break;
                    }
                }
            }
        }
        
        if (privateDict != null) {
            Object obj = privateDict.get("lenIV");
            if (obj instanceof List<?>) {
                List<?> list = (List<?>)obj;
                ((PsToken)list.get(0)).getIntValue();
            }
        }
        
        if (isBinaryData(binData)) {
           decrypt(binData, 55665, 4);
        } else {
            byte[] data = hexToBinary(binData);
            decrypt(data, 55665, 4);
        }
    }

    /**
     * The top dictionary opens with its entry count, as in 12 dict dup begin.
     */
    private final Map<String, Object> parseTopDict(PostScriptParser parser) throws ParseException {
        int entryCount = parser.expect(PsToken.TokenType.INTEGER).getIntValue();
        return parseDictBody(parser, entryCount);
    }
    
    /**
     * Expects dict, an optional dup and begin, then reads up to entryCount entries of a name key
     * and its values. A value followed by dict or array recurses with the value's first token as
     * the count, as in /Private 8 dict. Anything else is stored as its token list, and end of
     * input returns what was read so far.
     */
    private final Map<String, Object> parseDictBody(PostScriptParser parser, int entryCount) throws ParseException {
        Map<String, Object> dict = new HashMap<String, Object>();
        
        parser.expectValue(PsToken.TokenType.KEYWORD, "dict");
        parser.matchOptional(PsToken.TokenType.KEYWORD, "dup", true);
        parser.expectValue(PsToken.TokenType.KEYWORD, "begin");
                
        for (int i = 0; i < entryCount; i++) {
            PsToken token = parser.peekToken();
            if (parser.peekToken() == null) break;
            // A keyword other than end ahead of the key is consumed first; end stops the loop
            // before entryCount entries are read.
            if (token.getType() == PsToken.TokenType.KEYWORD && !token.getText().equals("end")) {
                parser.expect(PsToken.TokenType.KEYWORD);
                token = parser.peekToken();
            }
            if (token == null) break;
            else if (token.getType() == PsToken.TokenType.KEYWORD && token.getText().equals("end")) break;
            
            String key = parser.expect(PsToken.TokenType.NAME).getText();
            
            List<PsToken> values = readValues(parser);
            PsToken next = parser.peekToken();
            if (next.getType() == PsToken.TokenType.KEYWORD && next.getText().equals("dict")) {
                dict.put(key, parseDictBody(parser, (values.get(0).getIntValue())));
            } else if (next.getType() == PsToken.TokenType.KEYWORD && next.getText().equals("array")) {
                dict.put(key, parseArrayBody(parser, (values.get(0).getIntValue())));
            } else {
                dict.put(key, values);
            }
        }
        
        // incomplete dictionary: return what was read so far
        if (parser.peekToken() == null)
            return dict;
        
        // A complete dictionary closes with end, then an optional readonly and def.
        parser.expectValue(PsToken.TokenType.KEYWORD, "end");
        parser.matchOptional(PsToken.TokenType.KEYWORD, "readonly", true);
        parser.matchOptional(PsToken.TokenType.KEYWORD, "def", true);

        return dict;
    }
    
    /**
     * Reads elementCount entries of the form dup index value put, followed by def; nested dict and
     * array values recurse as in parseDictBody.
     */
    private final List<Object> parseArrayBody(PostScriptParser parser, int elementCount) throws ParseException {
        List<Object> array = new ArrayList<>(elementCount);
        
        parser.expectValue(PsToken.TokenType.KEYWORD, "array");
        for (int i = 0; i < elementCount; i++) {
            parser.expectValue(PsToken.TokenType.KEYWORD, "dup");
            int index = parser.expect(PsToken.TokenType.INTEGER).getIntValue();
            // Indices must run 0, 1, 2 in order, so dup 1 at position 0 throws ParseException.
            if (i != index) {
                throw new ParseException("Found object with index " + index + " at array position " + i, parser.position());
            }
            // Input ending after an index stops the loop, though the closing def is still
            // expected.
            if (parser.peekToken() == null) break;
            
            List<PsToken> values = parseValue(parser);
            PsToken next = parser.peekToken();
            if (next.getType() == PsToken.TokenType.KEYWORD && next.getText().equals("dict")) {
                array.add(parseDictBody(parser, (values.get(0).getIntValue())));
            } else if (next.getType() == PsToken.TokenType.KEYWORD && next.getText().equals("array")) {
                array.add(parseArrayBody(parser, (values.get(0).getIntValue())));
            } else {
                array.add(values);
            }
            
            parser.expectValue(PsToken.TokenType.KEYWORD, "put");
        }
        
        parser.expectValue(PsToken.TokenType.KEYWORD, "def");
        return array;
    }
    
    /**
     * Reads one value's tokens and steps over what ends its definition.
     */
    private final List<PsToken> parseValue(PostScriptParser parser) throws ParseException {
        List<PsToken> values = readValueTokens(parser);
        skipDefinitionEnd(parser);
        return values;
    }
    
    
    /**
     * Draws the whole unicode string with no transform, antialiasing and fractional metrics; cid
     * and glyphName are ignored on this path.
     */
    @Override
    public Area getGlyphArea(int cid, String unicode, String glyphName, boolean isSymbolic) {
        if (fontDict != null && awtFont != null) {
            Shape glyphShape = awtFont.createGlyphVector(new FontRenderContext(null, true, true), unicode).getOutline();
            return new Area(glyphShape);
        }
        
        return super.getGlyphArea(cid, unicode, glyphName, isSymbolic);
    }
}
