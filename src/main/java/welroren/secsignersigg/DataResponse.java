/*
 * Extends SecPKIResponse with a two-dimensional byte array, which getData returns as the same
 * array reference.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

public class DataResponse extends SecPKIResponse {
	private static final long serialVersionUID = 100001L;
	
	private byte[][] data;

	public byte[][] getData() {
		return data;
	}
}
