/*
 * A ParseException, always at error offset zero, that also carries a separate detail string.
 */
package welroren.secsignersigg;

import java.text.ParseException;

public class DetailedParseException extends ParseException {

	private String detail;
	public DetailedParseException(String message, String detail) {
		super(message, 0);
		this.detail = detail;
	}
	
	public String getDetail() {
		return detail;
	}
}
