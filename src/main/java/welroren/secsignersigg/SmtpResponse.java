/*
 * Reads one SMTP reply, which may span several lines, from a stream and keeps the text after each
 * status code. Any code whose first digit is not 1, 2 or 3 raises an SmtpResponseException instead
 * of returning.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class SmtpResponse {
	private List<String> lines = new ArrayList<>();
	
	public SmtpResponse(InputStream is) throws SmtpResponseException, IOException {
		boolean hasMore = true;
		while (hasMore) {
			hasMore = false;
			// A null line, meaning the stream ended, becomes an IOException.
			String line = HttpMessage.readLine(is);
			if (null == line) {
				throw new IOException("SMTP response is null.");
			}
			
			// Five characters is the minimum: three code digits, a separator and at least one
			// character of text.
			if (line.length() < 5) {
				throw new IOException("SMTP response too short: " + line);
			}
			
			// Only the first digit of the code is checked.
			char codeFirstDigit = line.substring(0, 4).charAt(0);
			if ('1' == codeFirstDigit || '2' == codeFirstDigit || '3' == codeFirstDigit) {
				// positive response: code < 400
				// check for more
				if ('-' == line.charAt(3)) {
					// A dash after the code means more lines follow, as in 250-SIZE; a space ends
					// the reply.
					hasMore = true;
				}
				
				// For example, "250-SIZE 1000" stores "SIZE 1000".
				lines.add(line.substring(4));
			} else {
				// not positive response
				throw new SmtpResponseException('5' == codeFirstDigit, "SMTP response: " + line);
			}
		}
	}
	
	public boolean hasLineContaining(String s) {
		for (String l : lines) {
			if (l.contains(s)) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public String toString() {
		return "SmtpResponse: " + lines;
	}
}
