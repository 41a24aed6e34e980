/*
 * Response holding two byte arrays beside the status and message; the setters keep the caller's
 * arrays by reference, so later changes to them show through getSignature.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

public class ByteDataResponse extends SecPKIResponse {

	private static final long serialVersionUID = 100006L;

	private byte payload[];

	private byte signature[];

	public ByteDataResponse() {
	}

	public ByteDataResponse(int status, String message) {
		super(status, message);
	}

	public void setPayload(byte payload[]) {
		this.payload = payload;
	}

	public void setSignature(byte signature[]) {
		this.signature = signature;
	}

	public byte[] getSignature() {
		return signature;
	}
	
}
