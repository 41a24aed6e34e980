/*
 * Wraps CFF font bytes as an OpenType font, already marked loaded.
 */
package welroren.secsignersigg;

public class CffFontProgram extends OpenTypeFont {
    
    public CffFontProgram(FontType fontType, String fontName, byte[] fontData) {
        super(fontType, fontName, fontData);
        loaded = true;
    }
}
