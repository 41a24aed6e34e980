/*
 * Builds a two-way character map from the text of a CMap program. The bytes are read as UTF-8 and
 * all whitespace is collapsed, then every bfchar block is applied, followed by every bfrange
 * block. Both kinds write into one 65536-slot forward table and into a reverse map that keeps the
 * first source code seen for each Unicode character. Destinations longer than four hex digits go
 * through a small ligature table. Lookups are valid only until release is called.
 */
package welroren.secsignersigg;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Maps character codes to Unicode using the bfchar and bfrange sections of a CMap.
 */
public class Encoding
{

	/**
	 * Keys are concatenated 4-hex-digit destination codes exactly as they appear in the CMap.
	 * Values are either a ligature code point or the code of the first letter.
	 */
	private static final Map<String, Integer> LIGATURE_CODES;

    static 
    {
		LIGATURE_CODES = new HashMap<String, Integer>();
		
		LIGATURE_CODES.put("00660062", 102);	// fb -> f
		
		LIGATURE_CODES.put("00660066", 0xFB00);
		LIGATURE_CODES.put("00660069", 0xFB01);
		LIGATURE_CODES.put("0066006C", 0xFB02);
		LIGATURE_CODES.put("00660074", 102);	// ft -> f
		
		LIGATURE_CODES.put("006600660069", 0xFB03);	
		LIGATURE_CODES.put("006600660074", 102);	// fft -> f

		LIGATURE_CODES.put("00740066", 116);	// tf -> t
		LIGATURE_CODES.put("00740069", 116);	// ti -> t
		LIGATURE_CODES.put("00740074", 116);	// tt -> t

		LIGATURE_CODES.put("007400740066", 116);	// ttf -> t
		LIGATURE_CODES.put("007400740069", 116);	// tti -> t
    }
	
	// Pattern for 'beginbfchar', e.g.: 1 beginbfchar <01> <0123> endbfchar
	private static final Pattern BFCHAR_PATTERN = Pattern.compile("(\\d+) beginbfchar (.*?) endbfchar");

	// Pattern for 'beginbfrange', e.g.: 1 beginbfrange <00041> <00043> [<0061> <0062> <0063>] endbfrange or 2 beginbfrange <0054><0054><FB02> <0066><0074><FB05> endbfrange
	private static final Pattern BFRANGE_PATTERN = Pattern.compile("(\\d+) beginbfrange (.*?) endbfrange");

	private int[] unicodeByCode;
	private LinkedHashMap<Character, Integer> codeByUnicode;
	
	public Encoding(byte[] encoding)
		throws ParseException
	{
		parse(encoding);
	}

	private final void parse(byte[] encoding) 
		throws ParseException
	{
		String program = new String(encoding, StandardCharsets.UTF_8);
		
		// Each index is a source code. Codes never mapped keep the array default 0, which
		// getUnicode returns as is.
		unicodeByCode = new int[65536];	// only chars <= 0xFFFF are supported
 		// Insertion-ordered reverse map. Because the first source code for a character wins,
 		// bfchar entries take priority over later bfrange entries.
 		codeByUnicode = new LinkedHashMap<Character, Integer>();
 		
 		// Remove line breaks and concat multiple consecutive spaces to one space
 	    program = program.trim().replaceAll("\\s+", " ");

 	    // First parse 'beginbfchar'
 	    Matcher matcher = BFCHAR_PATTERN.matcher(program);
 	    // Each match is one block. Group 1 is its declared pair count and group 2 is the raw body
 	    // between the keywords.
 	    while (matcher.find())
 	    {
	    	if (matcher.groupCount() != 2)
			{
	    		Logger.logInfo("Matcher for bfchar found "+matcher.groupCount()+" groups (2 expected). Continue!");
			}
		    else
		    {
			    String numberOfInputCodesStr = matcher.group(1);
			    int numberOfInputCodes;
			    try
			    {
				    numberOfInputCodes = Integer.parseInt(numberOfInputCodesStr);
			    }
			    catch (NumberFormatException exc)
			    {
			    	// Group 1 matches only digits, so this fails only on a count too large for
			    	// int, and it aborts the whole parse.
			    	throw new ParseException("bfchar numberOfInputCodes '"+numberOfInputCodesStr+"' is not a integer", 0);
			    }

			    // Now extract all inputCodes (per one src and one dst), stripping '<' and '>'
				String inputCodes = matcher.group(2).replaceAll("[<>]", " ").trim();
				
				// Tokens alternate source, destination, source, destination, and so on.
				String inputCodesStr[] = inputCodes.split("\\s+");
				
				for (int ci = 0; ci < numberOfInputCodes; ci++)
				{
					// Pair ci needs tokens 2ci and 2ci+1. For example, a count of 3 with 5 tokens
					// stops at ci=2, because 6 > 5, after two pairs.
					if ((ci+1) << 1 > inputCodesStr.length)
					{
			    		Logger.logInfo("Cannot match more inputs in bfchar because we only have "+inputCodesStr.length);
						break;
					}
					String srcCodeStr = inputCodesStr[ci << 1];
					String dstCodeStr = inputCodesStr[(ci << 1) + 1];
					
					int srcCode;
					try
					{
						srcCode = Integer.parseInt(srcCodeStr, 16);
					}
					catch (NumberFormatException exc)
					{
				    	throw new ParseException("bfchar srcCode '"+srcCodeStr+"' is not a integer", 0);
					}
					// A source such as hex 10000 (65536) falls outside the table and is skipped,
					// while the remaining pairs are still read.
					if (!isCodeInRange(srcCode))
					{
						Logger.logInfo("bfchar srcCode '"+srcCodeStr+"' is out of range. Continue!");
						continue;
					}
					// A destination that cannot be parsed comes back as -1 and is stored as such.
					int dstCode = parseHexCode(dstCodeStr);
					
					unicodeByCode[srcCode] = dstCode;
					// The cast keeps only 16 bits, so the reverse map is keyed by char.
					Character dstChar = (char)dstCode;
					// A later source that maps to the same character still updates the forward
					// table but leaves the reverse entry alone.
					if (!codeByUnicode.containsKey(dstChar))
					{
						codeByUnicode.put(dstChar, srcCode);
					}
				}
		    }
 		}	    

 	    // Now parse 'beginbfrange'
	    matcher = BFRANGE_PATTERN.matcher(program);
    	// Runs after all bfchar blocks, so an overlapping range overwrites their forward entries.
    	while (matcher.find())
    	{
	    	if (matcher.groupCount() != 2)
			{
	    		Logger.logInfo("Matcher for bfrange found "+matcher.groupCount()+" groups (2 expected). Continue!");
			}
	    	else
	    	{
		    	String numberOfRangeStr = matcher.group(1);
		    	int numberOfRanges = 0;
		    	try
		    	{
		    		numberOfRanges = Integer.parseInt(numberOfRangeStr);
		    	}
		    	catch (NumberFormatException exc)
		    	{
					// Unlike bfchar, a bad count is only logged and stays 0, so the block is
					// skipped.
					Logger.logInfo("bfrange number of ranges '"+numberOfRangeStr+"' is not a integer");
		    	}
				
		    	// Now extract all rangeCodes (per one srcLo, one srcHi, and one dst with or without "[...]"), stripping '<' and '>'
				String rangeCodes = matcher.group(2).replaceAll("[<>]", " ").trim();
				
				// The lookahead rejects any whitespace that is followed by non-'[' characters up
				// to a ']'. As a result, "[ 0061 0062 ]" stays one token, and each range becomes
				// exactly three tokens.
				String rangeCodesStr[] = rangeCodes.split("(?![^\\[]*\\])\\s+");	// WARNING: Don't split on spaces within [...]
			
				for (int ri = 0; ri < numberOfRanges; ri++)
				{
					// Range ri uses tokens 3ri, 3ri+1 and 3ri+2.
					if ((ri+1)*3 > rangeCodesStr.length)
					{
			    		Logger.logInfo("Cannot match more ranges in bfrange because we only have "+rangeCodesStr.length);
						break;
					}
					String srcLoStr = rangeCodesStr[ri*3];
					String srcHiStr = rangeCodesStr[ri*3 + 1];
					String dstStr = rangeCodesStr[ri*3 + 2];
					
					int srcLo;
					try
					{
						srcLo = Integer.parseInt(srcLoStr, 16);
					}
					catch (NumberFormatException exc)
					{
				    	throw new ParseException("bfrange srcCodeLo '"+srcLoStr+"' is not a integer", 0);
					}
					int srcHi;
					try
					{
						srcHi = Integer.parseInt(srcHiStr, 16);
					}
					catch (NumberFormatException exc)
					{
				    	throw new ParseException("bfrange srcCodeHi '"+srcHiStr+"' is not a integer", 0);
					}
					// Only the low end is checked. The high end is clamped to 65535 next, so a
					// range can run to the end of the table but never past it.
					if (!isCodeInRange(srcLo))
					{
						Logger.logInfo("bfrange srcCodeLo '"+srcLoStr+"' is out of range. Continue!");
						continue;
					}
					srcHi = Math.min(srcHi, unicodeByCode.length - 1);
					
					// In the array form, the array length, not srcHi, decides how many codes are
					// set. Source srcLo+i gets element i.
					if (dstStr.startsWith("["))
					{
						// list of destination codes
						String dstRangeCodesStr[] = dstStr.replaceAll("[\\[\\]]", " ").trim().split("\\s+");
						for (int dri = 0; dri < dstRangeCodesStr.length; dri++)
						{
							int srcCode = srcLo+dri;
							// Stops at the end of the table instead of writing past it.
							if (!isCodeInRange(srcCode))
							{
								break;
							}
							
							int dstCode = parseHexCode(dstRangeCodesStr[dri]);
							unicodeByCode[srcCode] = dstCode;
							Character dstChar = (char)dstCode;
							if (!codeByUnicode.containsKey(dstChar))
							{
								codeByUnicode.put(dstChar, srcCode);
							}
						}
					} 
					else
					{
						int dstLo;
				    	try
				    	{
							dstLo = Integer.parseInt(dstStr, 16);
				    	}
				    	catch (NumberFormatException exc)
				    	{
				    		// The -1 marks a destination that could not be parsed, and the whole
				    		// range is skipped.
				    		dstLo = -1;
							Logger.logInfo("bfrange dstCodeLo '"+dstStr+"' is not a integer");
				    	}
						if (dstLo != -1)
						{
							// continuous range
							for (int ri2 = 0; ri2 <= srcHi-srcLo; ri2++)
							{						
								// Example: 0041 0043 0061 maps 41→61, 42→62 and 43→63. If srcHi is
								// below srcLo, the loop does not run.
								int srcCode = srcLo+ri2;
								int dstCode = dstLo+ri2;
								unicodeByCode[srcCode] = dstCode;
								Character dstChar = (char)dstCode;
								if (!codeByUnicode.containsKey(dstChar))
								{
									codeByUnicode.put(dstChar, srcCode);
								}
							}
						}
					}
				}
	    	}
 		}
	}
	
	private boolean isCodeInRange(int code)
	{
		return code >= 0 && code < unicodeByCode.length;
	}
	
	/**
	 * Returns the parsed hex value, a ligature substitute for known longer codes, the first four
	 * digits for unknown longer codes, or -1 for non-hex input.
	 */
	private static int parseHexCode(String dstCodeStr)
	{
		if (dstCodeStr.length() > 4)
		{
			// Try ligatures
			if (LIGATURE_CODES.containsKey(dstCodeStr))
			{
				return LIGATURE_CODES.get(dstCodeStr);
			} 
			else
			{
				Logger.logInfo("Unknown ligature found: "+dstCodeStr+". Using first character of ligature");
				dstCodeStr = dstCodeStr.substring(0, 4);
			}
		}
		try
		{
			return Integer.parseInt(dstCodeStr, 16);
		}
		catch (NumberFormatException exc)
		{
			Logger.logInfo("dstCode '"+dstCodeStr+"' is not a integer");
			return -1;
		}
	}
	
	/**
	 * Returns 0 for unmapped codes. A code outside 0..65535 throws ArrayIndexOutOfBoundsException.
	 */
	public int getUnicode(int srcCode)
	{
		return unicodeByCode[srcCode];
	}

	/**
	 * The stored value is truncated to one char.
	 */
	public String getUnicodeString(int srcCode)
	{
		return String.valueOf((char)unicodeByCode[srcCode]);
	}
	
	/**
	 * An unmapped character falls back to itself as its code.
	 */
	public int getCode(char unicode)
	{
		Integer code = codeByUnicode.get(unicode);
		if (code != null)
		{
			return code;
		}
		return unicode;
	}

    /**
     * Afterwards every lookup method throws NullPointerException, so call this only once the
     * encoding is no longer needed.
     */
    public void release()
    {
    	codeByUnicode.clear();
    	codeByUnicode = null;
    	unicodeByCode = null;
    }

}
