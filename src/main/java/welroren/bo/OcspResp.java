/*
 * Keeps an OCSP response as raw bytes together with a type id and a status type id. validate
 * requires all three. It tests the type id, then the bytes, then the status, and reports only the
 * first one missing.
 */
package welroren.bo;

import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class OcspResp extends BusinessObject {
	private static final long serialVersionUID = 100007L;
	private static final String[] attributeNames = { "Ocsp", "OcspTypeId", "OcspStatusTypeId" };
	
	private byte[] ocsp;
	private Long ocspTypeId;
	private Long ocspStatusTypeId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws LengthLimitException {
		if (getOcspTypeId() == null) 
			throw new LengthLimitException(this, "OcspTypeId", BoErrorType.REQUIRED);
		// Only null is rejected. An empty array passes, and the byte content is not inspected.
		if (getOcsp() == null)
			throw new LengthLimitException(this, "Ocsp", BoErrorType.REQUIRED);
		if (getOcspStatusTypeId() == null)
			throw new LengthLimitException(this, "OcspStatusTypeId", BoErrorType.REQUIRED);
		
	}
	
	public byte[] getOcsp() {
		return ocsp;
	}

	public void setOcsp(byte[] ocsp) {
		this.ocsp = ocsp;
	}

	public Long getOcspTypeId() {
		return ocspTypeId;
	}

	public void setOcspTypeId(Long ocspTypeId) {
		this.ocspTypeId = ocspTypeId;
	}

	public Long getOcspStatusTypeId() {
		return ocspStatusTypeId;
	}

	public void setOcspStatusTypeId(Long ocspStatusTypeId) {
		this.ocspStatusTypeId = ocspStatusTypeId;
	}

}
