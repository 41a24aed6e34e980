/*
 * Carries a list of EmailSignUserId entries with a constant request name; error replies are
 * ReceiptResponse2 objects holding the given code and message.
 */
package welroren.secsignersigg;

import java.util.List;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;
import welroren.secpki.bo.EmailSignUserId;

public class SetEmailSignUserIdsRequest extends SecPKIRequest {
	private static final long serialVersionUID = 100005L;
	private List<EmailSignUserId> emailSignUserIds;

	/**
	 * Keeps the caller's list itself, so items added or removed later are seen through
	 * getEmailSignUserIds.
	 */
	public void setEmailSignUserIds(List<EmailSignUserId> emailSignUserIds) {
		this.emailSignUserIds = emailSignUserIds;
	}

	public List<EmailSignUserId> getEmailSignUserIds() {
		return emailSignUserIds;
	}

	public String getRequestName() {
		return "welroren.secappserver.pki.EmailSecAppServer.reqSetEmailSignUserIds";
	}

	public SecPKIResponse getErrorResponse(int errorCode, String errorMessage) {
		return new ReceiptResponse2(errorCode, errorMessage);
	}
}
