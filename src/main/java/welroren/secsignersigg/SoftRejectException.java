/*
 * Carries a rejection's message, its reason list, an overridable flag and optional data bytes, and
 * toString joins the message, each reason and an override note into one line.
 */
package welroren.secsignersigg;

import java.util.List;
import java.util.Objects;

/**
 * Exception carrying a list of reject reasons and a flag indicating whether the rejection can be overridden by the
 * submitter.
 */
public class SoftRejectException extends Exception {

	private static final long serialVersionUID = 20221125001L;

	private List<String> rejectReasons;
	/**
	 * Package-private and non-final, so code in the same package can change it after construction;
	 * isOverridable and toString read it.
	 */
	boolean overridable;
	private byte[] data;

	public SoftRejectException(String exceptionMessage, List<String> rejectReasons, boolean overridable, byte[] data) {
		super(exceptionMessage);
		// A null list throws NullPointerException with this message; an empty list is accepted.
		Objects.requireNonNull(rejectReasons, "No rejectReasonList to construct a CertSignReqSoftRejectException.");
		this.rejectReasons = rejectReasons;
		this.overridable = overridable;
		this.data = data;
	}

	public List<String> getRejectReasons() {
		return rejectReasons;
	}

	public boolean isOverridable() {
		return overridable;
	}

	public byte[] getData() {
		return data;
	}

	@Override
	public String toString() {
		// For example, message "Rejected" with reasons ["a", "b"] and overridable true gives
		// "Rejected a b The submitter may override the remarks."
		String ret = this.getLocalizedMessage();
		if (rejectReasons != null) {
			for (String rr : rejectReasons) {
				ret += " " + rr;
			}
		}
		if (overridable) {
			ret += " The submitter may override the remarks.";
		}
		return ret;
	}
}
