/*
 * Response type adding no state; only the implicit no-arg constructor exists.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

public class FinishResponse extends SecPKIResponse {

	private static final long serialVersionUID = 100001L;
	
}
