package welroren.secsignersigg;

import java.util.Arrays;

/**
 * Searches for patterns in documents using the Boyer-Moore algorithm.
 */
public class BoyerMooreSearcher {

	/**
	 * The (byte) pattern to find in documents.
	 */
	private byte pattern [];

	/**
	 * The (int values of) the Bad-Char-Table for the given pattern.
	 */
	private int [] badCharShift;

	/**
	 * The (int values of) the Good-Suffix-Table for the given pattern.
	 */
	private int [] goodSuffixShift;

	/**
	 * Creates a new searcher for the given pattern.
	 * 
	 * @param pattern The pattern. The displacements for the pattern are
	 * pre-calculated.
	 */
	public BoyerMooreSearcher (byte [] pattern) {
		this.pattern = pattern;
		this.badCharShift = buildBadCharTable ();
		this.goodSuffixShift = buildGoodSuffixTable ();
	}
  
  /**
   * Searches the given text for the pattern given in the constructor. The
   * algorithm is executed on unsigned bytes.
   * 
   * @param text The text to search for the pattern.
   * @param firstPos The first position to search from.
   * @param lastPos The last position to search from.
   * 
   * @return The position of the pattern in the text or -1 if the pattern
   * was not found.
   */
	public int search (byte [] text, int firstPos, int lastPos) {
    // An empty pattern matches at position zero regardless of the text or range.
    int result = -1;

    if (this.pattern.length == 0) {
      result = 0;
    } else {
      int j;
      // The comparison begins at the last pattern byte, at the window that starts at firstPos;
      // only windows whose last byte lies before lastPos are tried.
      int position = firstPos + (this.pattern.length - 1);

      while (position < lastPos) {
        j = this.pattern.length - 1;

        // Bytes are compared right to left; a mismatch leaves j at the failing pattern index, and
        // that index selects the good suffix shift.
        while(this.pattern [j] == text [position]) {
          if (j == 0) {
            result = position;
            break;
          }
          position -= 1;
          j -= 1;
        }

        if(result != -1) {
          break;
        }

        // The larger of the two shifts is used; text bytes are masked with 0xFF to index the
        // 256-entry table as unsigned.
        position += Math.max (
          this.goodSuffixShift [(this.pattern.length - 1) - j],
          this.badCharShift [text [position] & 0xFF]
        );
      }
    }
    
    return result;
	}
  
  /**
   * Creates the Bad-Char-Table, filled with displacement values as int numbers.
   * 
   * @return The created (and filled) Bad-Char-Table.
   */
	final private int [] buildBadCharTable () {
		int [] shifts = new int [256];
    
		// Bytes that do not occur in the pattern shift by the whole pattern length.
		Arrays.fill (shifts, this.pattern.length);
    
		// The last pattern byte is excluded, so its own shift would never be zero; later
		// occurrences overwrite earlier ones, so the rightmost occurrence decides.
		for (
      int i = 0;
			i < (this.pattern.length - 1);
			i++
    ) {
			shifts [this.pattern [i] & 0xFF] = (this.pattern.length - 1) - i;
    }
    
		return shifts;
	}
  
  /**
   * Creates the Good-Suffix-Table, filled with displacement values as int numbers.
   * 
   * @return The created (and filled) Good-Suffix-Table.
   */
	private final int [] buildGoodSuffixTable () {
		int [] shifts = new int [this.pattern.length];
		int lastPrefixPosition = this.pattern.length;
    int length;
    
		// The first pass fills in shifts based on the longest suffix that is also a prefix of the
		// pattern.
		for (int i = (this.pattern.length - 1); i >= 0; i--) {
			if (this.isSuffixPrefix (i + 1))
				lastPrefixPosition = i + 1;
      
			shifts [(this.pattern.length - 1) - i] = ((lastPrefixPosition - i
        ) + (this.pattern.length - 1)
      );
		}
    
		// The second pass overwrites those shifts where a matching suffix occurs again earlier in
		// the pattern.
		for (int i = 0; i < (this.pattern.length - 1); i++) {
			length = this.suffixMatchLength (i);
			shifts [length] = ((this.pattern.length - 1) - i) + length;
		}
    
		return shifts;
	}
  
  /**
   * Checks whether the part of the pattern starting at <var>pos</var> is
   * also a prefix of the pattern.
   * 
   * @param pos The position to look at.
   * 
   * @return True, if the part starting at <var>pos</var> is a prefix of the
   * pattern, false otherwise.
   */
	final private boolean isSuffixPrefix (int pos) {
		for (
      int p = pos, q = 0;
			p < this.pattern.length;
			p++, q++
    ) {
			if (this.pattern [p] != this.pattern [q])
				return false;
    }
    
		return true;
	}
  
  /**
   * Counts how many bytes of the pattern ending at <var>pos</var> match the
   * end of the pattern.
   * 
   * @param pos The position to compare the pattern to.
   * 
   * @return The number of matching bytes of the pattern.
   */
	final private int suffixMatchLength (int pos) {
		int count = 0;
    
		for (
      int p = pos, q = this.pattern.length - 1;
			p >= 0;
			p--, q--
    ) {
			if (this.pattern [p] != this.pattern [q])
				break;
      
			count++;
		}
    
		return count;
	}
}
