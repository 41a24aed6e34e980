/*
 * Carries a failed SMTP reply and, when the message has the "SMTP response: " prefix, parses the
 * numeric code, the enhanced status and the description out of it.
 */
package welroren.secsignersigg;

/**
 * Exception indicating a SMTP error status code.
 *
 */
public class SmtpResponseException extends Exception {
	private boolean permanent;
	private int code;
	private String enhancedStatus;
	private String description;

	public SmtpResponseException(final boolean permanent, final String details) {
		super(details);

		this.permanent = permanent;
		if (details.startsWith("SMTP response: ")) {
			// The 15 characters skipped are the prefix; for example, "550 5.1.1 User unknown"
			// gives code 550, status 5.1.1 and the description "User unknown".
			String[] tokens = details.substring(15).split(" ", 3);
			code = Integer.parseInt(tokens[0]);
			if (tokens.length > 1) {
				enhancedStatus = tokens[1];
			}
			if (tokens.length > 2) {
				description = tokens[2];
			}
		}
	}

	public int getCode() {
		return code;
	}
}
