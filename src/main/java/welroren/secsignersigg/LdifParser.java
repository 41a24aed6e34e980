package welroren.secsignersigg;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Parser for LDIF data.
 */
public class LdifParser {
	/** Parse LDIF data.
	 * @param stream An InputStream with LDIF syntax data to parse
	 * @return An array containing a LdapEntry object for every parsed entry in LDIF.
	 * @throws IOException On InputStream Exception.
	 * @throws LdapException On error while parsing the LDIF.
	 */
	public static LdapEntry[] parse(InputStream stream) throws IOException, LdapException {
		// Folded lines are joined before parsing, so every element of lines is one complete
		// logical line.
		List<String> lines = readLogicalLines(stream);
		int i = 0;
		ArrayList<LdapEntry> entries = new ArrayList<LdapEntry>();
		while (true) {
			i += skipBlankLines(lines, i);
			if (i >= lines.size()) {
				return entries.toArray(new LdapEntry[0]);
			}
			String line = lines.get(i++);
			int start;
			boolean isBase64;
			// Only "dn: " and "dn:: " with a following space are accepted, so "dn:x" is rejected.
			if (line.startsWith("dn: ")) {
				isBase64 = false;
				start = 3;
			} else if (line.startsWith("dn:: ")) {
				isBase64 = true;
				start = 4;
			} else {
				throw new LdapException("dn-spec no dn: " + line);
			}
			// Extra spaces are skipped. A line made only of "dn: " plus spaces throws
			// StringIndexOutOfBoundsException.
			while (line.charAt(start) == ' ') {
				start++;
			}
			String dn = line.substring(start);
			if (isBase64) {
				dn = new String(Base64Codec.decode(dn), StandardCharsets.UTF_8);
			}
			ArrayList<LdapAttribute> attrs = new ArrayList<LdapAttribute>();
			while (true) {
				// the last entry may end without a blank line
				if (i >= lines.size()) {
					break;
				}
				line = lines.get(i++);
				if (line.isEmpty()) {
					break;
				}
				// An attribute line must contain a space after the colon, otherwise indexOf
				// returns -1 and substring throws.
				int columnIndex = line.indexOf(' ');
				String columnName   = line.substring(0, columnIndex);
				while (line.charAt(columnIndex) == ' ') {
					columnIndex++;
				}
				String rest = line.substring(columnIndex);
				byte[] rawValue = null;
				String value;
				if (columnName.endsWith("::")) {
					// For "name::" the decoded bytes go into rawValue, while value keeps the
					// Base64 text.
					columnName = columnName.substring(0, columnName.length() - 2);
					rawValue = Base64Codec.decode(rest);
					value = rest;
				} else {
					// Drops the trailing ':' of "name:".
					columnName = columnName.substring(0, columnName.length() - 1);
					value = rest;
					/* LDAP servers may quote content in a double quotation, if the
					 * value contains a trailing space character.
					 */
					if (value.startsWith("\"") && value.endsWith("\"") && (value.length() > 1)) {
						value = value.substring(1, value.length() - 1);
					}
				}
				attrs.add(new LdapAttribute(columnName, value, rawValue));
			}
			entries.add(new LdapEntry(dn, attrs.toArray(new LdapAttribute[0])));
		}
	}

	/** Read the lines of the LDIF, appending continuation lines
	 * (lines starting with a space) to the preceding line.
	 *
	 * @param stream An InputStream with LDIF syntax data to parse
	 * @return LDIF as lines of text.
	 * @throws IOException On IO exception on Stream read / convert.
	 */
	private static List<String> readLogicalLines(InputStream stream)
			throws IOException {
		List<String> lines = new ArrayList<String>();
		String line0 = null;
		while (true) {
			String line;
			if (line0 != null) {
				line = line0;
			} else {
				// After the last line has been read, the stream is read once more, so the reader
				// must keep returning null at end of input.
				line = StreamUtils.readLine(stream);
				if (null == line) {
					break;
				}
			}
			while (true) {
				line0 = StreamUtils.readLine(stream);
				// A continuation line starts with one space, which is removed when it is appended.
				if ((null == line0) || !line0.startsWith(" ")) {
					break;
				}
				line += line0.substring(1);
			}
			lines.add(line);
		}
		return lines;
	}

	/** Helper method to skip blank lines.
	 * @param lines Lines read from the LDIF.
	 * @param i Starting point for reading the Lines.
	 * @return The number of skipped lines.
	 */
	private static int skipBlankLines(List<String> lines, int i) {
		// Returns the number of empty lines starting at i, which is zero when i is already past
		// the end.
		int j = 0;
		while (true) {
			if (i + j >= lines.size()) {
				break;
			}
			if (!lines.get(i + j).isEmpty()) {
				break;
			}
			j++;
		}
		return j;
	}
}
