/*
 * Builds PDF Type1 font dictionaries, supplies text metrics for layout, and maps PDF font names
 * onto installed AWT fonts. The width lookups read the per-character tables inherited from
 * CharWidths and pick a table by font and style. The line height comes from AWT line metrics using
 * one shared FontRenderContext. A static initializer collects the installed font family names
 * once, at class load, and createFont checks that set before building a java.awt.Font, falling
 * back to Helvetica when no form of the name is present. Each dictionary factory creates a
 * PdfDictionary for the given document with Type, Subtype, Name, BaseFont, Encoding and Flags
 * entries, and the factories differ only in the base font.
 */
package welroren.secsignersigg;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.font.FontRenderContext;
import java.text.ParseException;
import java.util.HashSet;
import java.util.Set;

public class PdfFontFactory extends CharWidths {

    /**
     * Each constant carries its PDF base font name with the leading slash, which
     * createStandardFont writes unchanged as BaseFont.
     */
    public enum StandardFontType {
        TimesRoman("/Times-Roman"),
        TimesBold("/Times-Bold"),
        TimesItalic("/Times-Italic"),
        TimesBoldItalic("/Times-BoldItalic"),

        Helvetica("/Helvetica"),
        HelveticaBold("/Helvetica-Bold"),
        HelveticaOblique("/Helvetica-Oblique"),
        HelveticaBoldOblique("/Helvetica-BoldOblique"),

        Courier("/Courier"),
        CourierBold("/Courier-Bold"),
        CourierOblique("/Courier-Oblique");

        private final String pdfName;

        StandardFontType(String pdfName) {
            this.pdfName = pdfName;
        }

        public String getPdfName() {
            return pdfName;
        }
    };

    /******************************
     ***** private attributes *****
     ******************************/
    private static FontRenderContext fontRenderContext = new FontRenderContext(null, true, true);
    /**
     * Filled once by the static block below and returned as the same set by getAvailableFontNames,
     * so callers share this instance.
     */
    private static HashSet<String> availableFontNames = new HashSet<>();

    static {
        GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
        if (null != env) {
            String [] fonts = null;
            try {
                // A failure here, including an Error from a headless environment, is only logged;
                // the set then stays empty and createFont falls back to Helvetica.
                fonts = env.getAvailableFontFamilyNames();
            } catch (Error | Exception e) {
                Logger.logException(e);
            }
            if (null != fonts) {
                // Each family is stored in four spellings so lookups can match PDF-style names,
                // e.g. "Times New Roman" also adds "times new roman", "TimesNewRoman" and
                // "timesnewroman".
                for (String f: fonts) {
                    availableFontNames.add(f);
                    availableFontNames.add(f.toLowerCase());
                    String k = f.replace(" ", "");
                    availableFontNames.add(k);
                    availableFontNames.add(k.toLowerCase());
                }
            }
        }
    }

    public static PdfDictionary createStandardFont(StandardFontType fontName, String fontKey, PdfDocumentBase document) throws ParseException {
        final PdfDictionary fontDict;

        // The key gets a leading slash when it lacks one, e.g. "F1" becomes "/F1"; an empty key
        // makes charAt throw StringIndexOutOfBoundsException.
        if (fontKey.charAt(0) != '/') fontKey = "/" + fontKey;
        fontDict = new PdfDictionary(document);
        fontDict.putEntry("Type", PdfName.FONT);
        fontDict.putEntry("Subtype", PdfName.TYPE1);
        fontDict.putEntry("Name", new PdfName(fontKey));
        fontDict.putEntry("BaseFont", new PdfName(fontName.getPdfName()));
        fontDict.putEntry("Encoding", PdfName.WIN_ANSI_ENCODING);
        fontDict.putEntry("Flags", PdfInteger.FONT_FLAGS);
        return fontDict;
    }

    /**
     * The char is used directly as the index into the chosen width table, and the table value is
     * scaled by fontSize; all three Courier types yield 0.
     */
    public static float getCharWidth(StandardFontType fontName, int fontSize, char c) {
        float result = 0;
        switch (fontName) {
            case TimesRoman:
                result = timesRomanWidths[c];
                break;
            case TimesBold:
                result = timesBoldWidths[c];
                break;
            case TimesItalic:
                result = timesItalicWidths[c];
                break;
            case TimesBoldItalic:
                result = timesBoldItalicWidths[c];
                break;
            case Helvetica:
                result = helveticaWidths[c];
                break;
            case HelveticaBold:
                result = helveticaBoldWidths[c];
                break;
            case HelveticaOblique:
                result = helveticaObliqueWidths[c];
                break;
            case HelveticaBoldOblique:
                result = helveticaBoldObliqueWidths[c];
                break;
            case Courier:
            case CourierBold:
            case CourierOblique:
                result = 0f;
                break;
        }
        return result * fontSize;
    }

    public static float getLineHeight(float fontSize, String text, boolean isHelvetica) {
        Font font;
        if (isHelvetica) {
            // The float size is rounded half up to AWT's int size, e.g. 10.6 becomes 11, and the
            // metrics use the shared antialiased, fractional-metrics render context.
            font = new Font("Helvetica", Font.PLAIN, (int)(fontSize + 0.5));
        } else {
            font = new Font("Times New Roman", Font.PLAIN, (int)(fontSize + 0.5));
        }
        return font.getLineMetrics(text, fontRenderContext).getHeight();
    }

    /**
     * Creates a Helvetica font dictionary.
     * @param fontKey  an string id for the font dictionary itself, must be unique in the resource dictionary of the page
     * @param document the Pdf document
     * @return a PdfDictionary containing the font
     */
    public static PdfDictionary createHelveticaFont(String fontKey, PdfDocumentBase document) throws ParseException {
        final PdfDictionary fontDict;
        if (fontKey.charAt(0) != '/') fontKey = "/" + fontKey;
        fontDict = new PdfDictionary(document);
        fontDict.putEntry("Type", PdfName.FONT);
        fontDict.putEntry("Subtype", PdfName.TYPE1);
        fontDict.putEntry("Name", new PdfName(fontKey));
        fontDict.putEntry("BaseFont", PdfName.HELVETICA);
        fontDict.putEntry("Encoding", PdfName.WIN_ANSI_ENCODING);
        fontDict.putEntry("Flags", PdfInteger.FONT_FLAGS);
        return fontDict;
    }

    public static PdfDictionary createHelveticaBoldFont(String fontKey, PdfDocumentBase document) throws ParseException {
        final PdfDictionary fontDict;

        if (fontKey.charAt(0) != '/') fontKey = "/" + fontKey;
        fontDict = new PdfDictionary(document);
        fontDict.putEntry("Type", PdfName.FONT);
        fontDict.putEntry("Subtype", PdfName.TYPE1);
        fontDict.putEntry("Name", new PdfName(fontKey));
        fontDict.putEntry("BaseFont", new PdfName("/Helvetica-Bold"));
        fontDict.putEntry("Encoding", PdfName.WIN_ANSI_ENCODING);
        fontDict.putEntry("Flags", PdfInteger.FONT_FLAGS);
        return fontDict;
    }

    public static PdfDictionary createHelveticaObliqueFont(String fontKey, PdfDocumentBase document) throws ParseException {
        final PdfDictionary fontDict;

        if (fontKey.charAt(0) != '/') fontKey = "/" + fontKey;
        fontDict = new PdfDictionary(document);
        fontDict.putEntry("Type", PdfName.FONT);
        fontDict.putEntry("Subtype", PdfName.TYPE1);
        fontDict.putEntry("Name", new PdfName(fontKey));
        fontDict.putEntry("BaseFont", new PdfName("/Helvetica-Oblique"));
        fontDict.putEntry("Encoding", PdfName.WIN_ANSI_ENCODING);
        fontDict.putEntry("Flags", PdfInteger.FONT_FLAGS);
        return fontDict;
    }

    public static PdfDictionary createFontWithResources(String fontKey, PdfDocument document) throws ParseException {
        final PdfDictionary fontDict;

        if (fontKey.charAt(0) != '/') fontKey = "/" + fontKey;
        fontDict = new PdfDictionary(document);
        fontDict.putEntry("Type", PdfName.FONT);
        fontDict.putEntry("Subtype", PdfName.TYPE1);
        fontDict.putEntry("Name", new PdfName(fontKey));
        fontDict.putEntry("BaseFont", PdfName.ZAPF_DINGBATS);
        fontDict.putEntry("Encoding", PdfName.WIN_ANSI_ENCODING);
        fontDict.putEntry("Flags", PdfInteger.FONT_FLAGS);
        return fontDict;
    }

    /**
     * Returns the width (relative to 1 text space unit) of the supplied character code
     * <P>Doesnt support embedded fonts ATM.
     *
     * @param fontName     the font name
     * @param style        the font style (1 bold, 2 italic, 3 bold italic)
     * @param glyphId      the id of the glyph (index into lookup table)
     * @return * The width of the character, divided by 1000.
     * for example, a return value of .823 means a character width of 823.
     */
    public static final float getGlyphWidth(String fontName, int style, int glyphId ) {
        // The -1 stays the result when the name contains none of Courier, Helvetica, Arial or
        // Times, because only a zero is replaced below.
        float ret = -1;

        // Ids above 256 return the fixed fallback width without any table lookup.
        if( glyphId > 256 ) {
            return 0.455f;
        }

        // Courier is tested first and gets the fixed width 0.6 whatever the style.
        if( fontName.contains( "Courier" ) ) {
            ret = 0.6f;
        } else if( fontName.contains("Helvetica") || fontName.contains("Arial") ) {
            if( style == 1 ) {
                ret = CharWidths.helveticaBoldWidths[glyphId];
            } else if( style == 2 ) {
                ret = CharWidths.helveticaObliqueWidths[glyphId];
            } else if( style == 3 ) {
                ret = CharWidths.helveticaBoldObliqueWidths[glyphId];
            } else {
                ret = CharWidths.helveticaWidths[glyphId];
            }
        } else if( fontName.contains("Times") ) {
            if( style == 1 ) {
                ret = CharWidths.timesBoldWidths[glyphId];
            } else if( style == 2 ) {
                ret = CharWidths.timesItalicWidths[glyphId];
            } else if( style == 3 ) {
                ret = CharWidths.timesBoldItalicWidths[glyphId];
            } else {
                ret = CharWidths.timesRomanWidths[glyphId];
            }
        }

        // A zero entry in a width table also maps to the fallback 0.455.
        if( ret == 0 ) {
            ret = 0.455f;
        }

        return ret;
    }

    /** the font family names available on this system
     */
    public static Set<String> getAvailableFontNames() {
        return availableFontNames;
    }

    public static Font createFont(String fontname, int size) {
        // Short resource aliases are expanded before any other rewriting, so "HeBo" continues as
        // "Helvetica-BOLD" and its style is taken from "BOLD".
        switch (fontname) {
            case "Helv":
                fontname = "Helvetica";
                break;
            case "HeBo":
                fontname = "Helvetica-BOLD";
                break;
            case "ZaDb":
                fontname = "ZapfDingbats";
                break;
        }
        if (fontname.contains("#20")) {
            fontname = fontname.replaceAll("#20", " ");
        }
        if (fontname.contains("#2C")) {
            fontname = fontname.replaceAll("#2C", ",");
        }
        if (fontname.contains("#45")) {
            fontname = fontname.replaceAll("#45", "-");
        }
        // Only the prefix is rewritten and the rest is kept, e.g. "CourierNew,Bold" becomes
        // "Courier New,Bold" and "Courier-Bold" becomes "Courier New-Bold".
        if (fontname.startsWith("TimesNewRoman")) {
            fontname = "Times New Roman" + fontname.substring("TimesNewRoman".length());
        } else if (fontname.startsWith("Times-")) {
            // keeps the dash, so the style part is still split off below
            fontname = "Times New Roman" + fontname.substring("Times".length());
        } else if (fontname.startsWith("CourierNew")) {
            fontname = "Courier New" + fontname.substring("CourierNew".length());
        } else if (fontname.startsWith("Courier")) {
            fontname = "Courier New" + fontname.substring("Courier".length());
        }
        // The full name, style part included, is kept for lookup: it is tried first as is, then
        // with dashes turned into spaces, then as the trimmed family name.
        String name = fontname;
        // A comma takes precedence over a dash as the separator between family and style.
        int comma = fontname.indexOf(',');
        if (comma == -1)
            comma = fontname.indexOf('-');
        // without a separator the whole name is checked for style words
        String style = fontname.substring(comma + 1);
        int fontstyle = getFontStyleFlags(name, style);
        if (comma != -1)
            fontname = fontname.substring(0, comma);
        // Suffix trimming, traced: "TimesNewRomanPSMT" became "Times New RomanPSMT" above; with no
        // separator the style text is the whole name, which after lowercasing and dropping "psmt"
        // contains "roman" and so is PLAIN; here "PSMT" is cut, leaving "Times New Roman".
        fontname = fontname.endsWith("PSMT") ? fontname.substring(0, fontname.length() - 4) : fontname.endsWith("MT") || fontname.endsWith("PS") ? fontname.substring(0, fontname.length() - 2) : fontname;

        // Abfrage ob Schriftart vorhanden ist.
        boolean fontFound = false;
        Set<String> fontNames = getAvailableFontNames();
        // With an empty set, from a failed or missing environment, no lookup is tried and the font
        // becomes Helvetica.
        if (CollectionUtils.isNotEmpty(fontNames)) {
            String otherFontName = name.replaceAll("-", " ");
            if (fontNames.contains(name)) {
                fontFound = true;
                fontname = name;
            } else {
                if (fontNames.contains(otherFontName)) {
                    fontFound = true;
                    fontname = otherFontName;
                } else {
                    // Only in this last case is the trimmed family kept; the lowercase test
                    // matches the lowercase spellings stored at class load.
                    if (fontNames.contains(fontname) || fontNames.contains(fontname.toLowerCase())) {
                        fontFound = true;
                    }
                }
            }
        }
        if (!fontFound) {
            // The style flags computed above are still applied to the Helvetica fallback.
            fontname = "Helvetica";
        }

        return new Font(fontname, fontstyle, size);
    }

    /**
     * Style bits are OR-ed together, e.g. "BoldOblique" gives Font.BOLD | Font.ITALIC, which is 3;
     * text with no style word stays Font.PLAIN.
     */
    private static int getFontStyleFlags(String postScriptName, String afterDash) {
        afterDash = afterDash.toLowerCase();

        // The suffix is removed first so the ending tests below see the style word itself, e.g.
        // "semiboldmt" becomes "semibold".
        if (afterDash.endsWith("psmt")) {
            afterDash = afterDash.substring(0, afterDash.length() - 4);
        } else if (afterDash.endsWith("mt")) {
            afterDash = afterDash.substring(0, afterDash.length() - 2);
        }

        int fontstyle = Font.PLAIN;
        // "roman" does not clear bits set later, so "BoldRoman" still ends up bold.
        if (afterDash.contains("roman")) {
            fontstyle = Font.PLAIN;
        }
        if (afterDash.contains("heavy") || afterDash.contains("bold")) {
            fontstyle |= Font.BOLD;
        }
        // The test on postScriptName is case sensitive and needs the uppercase "CMBX" prefix.
        if (afterDash.startsWith("CMBX") || postScriptName.startsWith("CMBX")) {
            fontstyle |= Font.BOLD;
        }
        // The endings "bd" and "sb" count as bold only when the full name contains "Adobe".
        if (afterDash.endsWith("bd") || afterDash.endsWith("sb")) {
            if (postScriptName.contains("Adobe")) {
                fontstyle |= Font.BOLD;
            }
        }
        if (afterDash.contains("italic") || afterDash.contains("oblique")) {
            fontstyle |= Font.ITALIC;
        }
        return fontstyle;
    }
}
