/*
 * Carries one Contact to reqInsertContact; failures become a CancelResponse holding the error code
 * and message.
 */
package welroren.secsignersigg;

import welroren.bo.Contact;
import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class InsertContactRequest extends SecPKIRequest {
	private static final long serialVersionUID = 100006L;
	
	/**
	 * Stored by reference, so changes made to the Contact after setContact are visible through
	 * getContact.
	 */
	private Contact contact;

	public void setContact(Contact contact) {
		this.contact = contact;
	}

	@Override
	public String getRequestName() {
		return "welroren.secappserver.pki.PKIUserSecAppServer.reqInsertContact";
	}

	@Override
	public SecPKIResponse getErrorResponse(int errorCode, String errorMessage) {
		return new CancelResponse(errorCode, errorMessage);
	}

	public Contact getContact() {
		return contact;
	}
}
