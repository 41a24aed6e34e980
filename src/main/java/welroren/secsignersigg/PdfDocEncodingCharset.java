package welroren.secsignersigg;

import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * This class represents the character set used by the Adobe PDF format
 * for encoding text.
 * <p>
 * It is the "PDFDocEncoding" defined in Adobe's <em>PDF Reference</em>.
 */
public class PdfDocEncodingCharset extends Charset {
	
	/**
	 * The translation to Unicode for each character from the
	 * PDFDocEncoding character set.
	 * <p>
	 * Below 127, apart from the accents at 24 to 31, the codes
	 * from the Latin-1 character set were retained.<br>
	 * For symbols without a Unicode equivalent, a Unicode 
	 * "replacement char" was substituted.<br> 
	 */
	public static final char[] charTable = new char[256];
	static {
		// initialize according to ASCII and 
		// ISO-8859-1 or Latin-1 character set
		for(int i=0; i < 127; i++)
			charTable[i] = (char)i;
		// 127 has no printable counterpart, so it decodes to the replacement char U+FFFD rather
		// than DEL.
		charTable[127] = 0xfffd;
		// initialize above 127 according to
		// PDFDOc encoding character set
		charTable[128] = 0x2022; 
		// From 128 to 160 this table repeats the values that the second static block sets again
		// through setMapping; the two lists must stay identical.
		charTable[129] = 0x2020; 
		charTable[130] = 0x2021;
		charTable[131] = 0x2026;	
		charTable[132] = 0x2014;
		charTable[133] = 0x2013;
		charTable[134] = 0x0192;	
		charTable[135] = 0x2044;	
		charTable[136] = 0x2039;	
		charTable[137] = 0x203A;	
		charTable[138] = 0x2212;	
		charTable[139] = 0x2030;	
		charTable[140] = 0x201E;	
		charTable[141] = 0x201C;	
		charTable[142] = 0x201D;	
		charTable[143] = 0x2018;	
		charTable[144] = 0x2019;	
		charTable[145] = 0x201A;	
		charTable[146] = 0x2122;
		charTable[147] = 0xFB01;	
		charTable[148] = 0xFB02;	
		charTable[149] = 0x0141;	
		charTable[150] = 0x0152;	
		charTable[151] = 0x0160;	
		charTable[152] = 0x0178;	
		charTable[153] = 0x017D;	
		charTable[154] = 0x0131;	
		charTable[155] = 0x0142;	
		charTable[156] = 0x0153;	
		charTable[157] = 0x0161;	
		charTable[158] = 0x017E;
		charTable[159] = 0xfffd;	
		charTable[160] = 0x20ac;	
		// Codes 161 to 172 keep their Latin-1 value; 160 was overwritten above with the euro sign.
		for(int i=161; i < 173; i++)
			charTable[i] = (char)i;
		// Code 173 has no character and decodes to U+FFFD; isEncodable never reports any char as
		// mapping back to it.
		charTable[173] = 0xfffd;	
		// Codes 174 to 255 equal their Latin-1 value, so decoding byte 0xE9 yields U+00E9.
		for(int i=174; i < charTable.length; i++)
			charTable[i] = (char)i;
	}
	
	/**
	 * The translation to the PDFDocEncoding character set for all 
	 * fully defined and printable Unicode characters. 
	 */
	private static final Map<Character, Integer> codeByChar = 
						new HashMap<Character, Integer>(256);
	static {
		// fill the map
		for(int i=0; i < 256; i++) {
			// Only codes 0-23, 32-126 and 161-255 except 173 map to themselves; 24-31 and 127-160
			// are given their own chars below.
			if ((i <= 23) || ((i >= 32) && (i <= 126)) || 
				(i >= 161) && (i != 173))
				setMapping(i, (char)i);
		}
		// define mapping for non-Latin-1 chars
		setMapping(24, (char)0x02d8);	// 728 '˘'	BREVE
		setMapping(25, (char)0x02c7);	// 711 'ˇ'	CARON
		setMapping(26, (char)0x02c6);	// 710 'ˆ'	MODIFIER LETTER CIRCUMFLEX ACCENT
		setMapping(27, (char)0x02d9);	// 729 '˙'	DOT ABOVE
		setMapping(28, (char)0x02dd);	// 733 '˝'	DOUBLE ACUTE ACCENT
		setMapping(29, (char)0x02db);	// 731 '˛'	OGONEK
		setMapping(30, (char)0x02da);	// 730 '˚'	RING ABOVE
		setMapping(31, (char)0x02dc);	//	732 '˜'	SMALL TILDE
		// Codes 127 and 159 both map U+FFFD, so the map keeps only the later code, 159, for that
		// char.
		setMapping(127, (char)0xfffd);
		setMapping(128, (char)0x2022);	// 8226 '•'	BULLET
		setMapping(129, (char)0x2020);	// 8224 '†'	DAGGER
		setMapping(130, (char)0x2021);	// 8225 '‡'	DOUBLE DAGGER
		setMapping(131, (char)0x2026);	// 8230 '…'	HORIZONTAL ELLIPSIS
		setMapping(132, (char)0x2014);	// 8212 '—'	EM DASH
		setMapping(133, (char)0x2013);	// 8211 '–'	EN DASH
		setMapping(134, (char)0x0192);	//	402	'ƒ'	LATIN SMALL LETTER F WITH HOOK
		setMapping(135, (char)0x2044);	// 8260 '⁄'	FRACTION SLASH (solidus)
		setMapping(136, (char)0x2039);	// 8249 '‹'	SINGLE LEFT-POINTING ANGLE QUOTATION MARK
		setMapping(137, (char)0x203a);	// 8250 '›'	SINGLE RIGHT-POINTING ANGLE QUOTATION MARK
		setMapping(138, (char)0x2212);	// 8722 '−'	MINUS SIGN
		setMapping(139, (char)0x2030);	// 8240 '‰'	PER MILLE SIGN
		setMapping(140, (char)0x201e);	// 8222 '„'	DOUBLE LOW-9 QUOTATION MARK (low double comma quotation mark)
		setMapping(141, (char)0x201c);	// 8220 '“'	LEFT DOUBLE QUOTATION MARK
		setMapping(142, (char)0x201d);	// 8221 '”'	RIGHT DOUBLE QUOTATION MARK
		setMapping(143, (char)0x2018);	// 8216 '‘'	LEFT SINGLE QUOTATION MARK
		setMapping(144, (char)0x2019);	// 8217 '’'	RIGHT SINGLE QUOTATION MARK
		setMapping(145, (char)0x201a);	// 8218 '‚'	SINGLE LOW-9 QUOTATION MARK
		setMapping(146, (char)0x2122);	// 8482 '™'	TRADE MARK SIGN
		setMapping(147, (char)0xfb01);	// 64257 'fi'	LATIN SMALL LIGATURE FI
		setMapping(148, (char)0xfb02);	// 64258 'fl'	LATIN SMALL LIGATURE FL
		setMapping(149, (char)0x0141);	//	321 'Ł' LATIN CAPITAL LETTER L WITH STROKE
		setMapping(150, (char)0x0152);	//	338 'Œ' LATIN CAPITAL LIGATURE OE
		setMapping(151, (char)0x0160);	//	352 'Š'	LATIN CAPITAL LETTER S WITH CARON
		setMapping(152, (char)0x0178);	//	376 'Ÿ'	LATIN CAPITAL LETTER Y WITH DIAERESIS
		setMapping(153, (char)0x017d);	//	381 'Ž'	LATIN CAPITAL LETTER Z WITH CARON
		setMapping(154, (char)0x0131);	//	305 'ı' LATIN SMALL LETTER DOTLESS I
		setMapping(155, (char)0x0142);	//	322 'ł' LATIN SMALL LETTER L WITH STROKE
		setMapping(156, (char)0x0153);	//	339 'œ' LATIN SMALL LIGATURE OE
		setMapping(157, (char)0x0161);	//	353 'š' LATIN SMALL LETTER S WITH CARON
		setMapping(158, (char)0x017e);	//	382 'ž' LATIN SMALL LETTER Z WITH CARON
		setMapping(159, (char)0xfffd);
		// Code 160 holds the euro sign, so U+00A0 has no code and is not encodable.
		setMapping(160, (char)0x20ac);	// 8364	'€' EURO SIGN
		// note there is an undefined character at 173
	}
	
	/**
	 * Defines a mapping between the two given values
	 * in {@link #charTable} and {@link #codeByChar}.
	 */
	private static void setMapping(int code, char c) {
		// Writes both directions at once; if one char is set twice, the later code replaces the
		// earlier one in the map.
		charTable[code] = c;
		codeByChar.put(c, code);
	}
	
	/**
	 * Checks whether this character exists in our encoding table.
	 */
	public static boolean isEncodable(char c) {
		// Chars 0x18-0x1F are not in the map, so they report false here even though they decode
		// from other codes' table entries elsewhere.
		return codeByChar.containsKey(c);
	}
	
	/**
	 * Creates the PDFDocEncoding character set without aliases.
	 */
	protected PdfDocEncodingCharset() {
		// name, aliases
		super("PDFDocEncoding", null);
	}
	
	/**
	 * We do not involve the PDFDocEncodingCharset in any set operations.
	 * Always returns false.
	 */
	@Override
	public boolean contains(Charset arg0) {
		// we are not interested in operations with other character sets
		return false;
	}

	/** 
	 * Creates a decoder that can transform from byte sequences
	 * to PDFDocEncoded string.
	 */
	@Override
	public CharsetDecoder newDecoder() {
		// create a decoder for our character set
		return new PdfDocDecoder(this);
	}

	/** 
	 * Creates a new encoder that can transform from strings
	 * to PDFDocEncoded byte sequences.
	 */
	@Override
	public CharsetEncoder newEncoder() {
		// create an encoder for our character set
		return new PdfDocEncoder(this);
	}
	
}
