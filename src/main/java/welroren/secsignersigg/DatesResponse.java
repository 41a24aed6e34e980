/*
 * Response holding an array of java.util.Date values; the array is shared with the caller by
 * reference and is null until setDates.
 */
package welroren.secsignersigg;

import java.util.Date;

import welroren.secpki.api.SecPKIResponse;

public class DatesResponse extends SecPKIResponse {

	private static final long serialVersionUID = 100003L;

	private Date dates[];

	public DatesResponse() {
	}

	public DatesResponse(int status, String message) {
		super(status, message);
	}

	public Date[] getDates() {
		return dates;
	}
	

	public void setDates(Date[] dates) {
		this.dates = dates;
	}
}
