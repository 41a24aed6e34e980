package welroren.mobile.bo;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.AuditedBusinessObject;
import welroren.secsignersigg.LengthLimitException;

/**
 * Erzeugt eine Instanz, die einen Auftrag aus der SecSign ReqQueue darstellt.
 * 
 */
public class SecSignReqQueueE extends AuditedBusinessObject {
	
	/**
	 * serial version uid.
	 */
	private static final long serialVersionUID = 100003L;

	/**
	 * Name des Auftrags (Synonym)
	 * @category attribute
	 */
	private String requestName;
	
	/**
	 * Byte-Array des Auftrags
	 */
	private byte[] request;
	
	/**
	 * @category attributes
	 */
	private static final String[] attributeNames = {
		"DateCreated", "RequestName", "Request"
};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * Checks run in order and stop at the first failure: name missing, name longer than 100
	 * characters, request bytes missing.
	 */
	@Override
	public void validate() throws LengthLimitException {
		String _requestName = this.getRequestName();
		if (_requestName == null)
			throw new LengthLimitException(this,
					"RequestName",
					BoErrorType.REQUIRED);
		// Reached only with a non-null name, so length() cannot throw here; exactly 100 characters
		// still passes.
		if (_requestName.length() > 100)
			throw new LengthLimitException(this,
					"RequestName",
					BoErrorType.TOO_LONG);
		// Only null is rejected; an empty byte array passes.
		if (this.getRequest() == null)
			throw new LengthLimitException(this,
					"Request",
					BoErrorType.REQUIRED);
	}

	/**
	 * Getter fuer den Auftragsnamen
	 * 
	 * @return eine Zeichenkette mit dem Auftragsnamen.
	 */
	public String getRequestName() {
		return requestName;
	}

	/**
	 * Setter fuer den Auftragsnamen:
	 * 
	 * @param requestName die Zeichenkette des Auftragsnamens
	 */
	public void setRequestName(String requestName) {
		this.requestName = requestName;
	}

	/**
	 * Getter fuer den Request.
	 * 
	 * @return ein byte-Array, das den Auftrag darstellt.
	 */
	public byte[] getRequest() {
		return request;
	}

	/**
	 * Setter fuer den Request.
	 * 
	 * @param request ein byte-Array, das den Auftrag darstellt.
	 */
	public void setRequest(byte[] request) {
		this.request = request;
	}
	
}
