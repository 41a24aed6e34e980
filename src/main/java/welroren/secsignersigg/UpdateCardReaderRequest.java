/*
 * Carries one CardReader object, held by reference and null until set, with a constant request
 * name; errors are reported through an ImportResponse built from code and message.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;
import welroren.secpki.bo.CardReader;

public class UpdateCardReaderRequest extends SecPKIRequest {
	private static final long serialVersionUID = 100005L;

	private CardReader cardReader;

	public void setCardReader(CardReader cardReader) {
		this.cardReader = cardReader;
	}

	public String getRequestName() {
		return "welroren.secappserver.pki.ControlSecAppServer.reqUpdateCardReader";
	}

	public SecPKIResponse getErrorResponse(int errorCode, String errorMessage) {
		return new ImportResponse(errorCode, errorMessage);
	}

	public CardReader getCardReader() {
		return cardReader;
	}
}
