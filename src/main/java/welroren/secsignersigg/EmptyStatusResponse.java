/*
 * Subclasses SecPKIResponse with no added members beyond its serialVersionUID.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

public class EmptyStatusResponse extends SecPKIResponse {
	private static final long serialVersionUID = 100005L;
}
