/*
 * Response carrying one IncrHashTree beside the status and message, read back through getHashTree
 * as the same object reference.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;
import welroren.secpki.bo.IncrHashTree;

public class HashTreeResponse extends SecPKIResponse {

	private static final long serialVersionUID = 100005L;

	private IncrHashTree hashTree;

	public HashTreeResponse() {
	}

	public HashTreeResponse(int status, String message) {
		super(status, message);
	}

	public IncrHashTree getHashTree() {
		return hashTree;
	}
	
}
