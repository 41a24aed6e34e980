/*
 * Adds a single boxed Long revision to the SecPKIResponse base.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

public class RevisionResponse extends SecPKIResponse {

	private static final long serialVersionUID = 20201026001L;

	/**
	 * Boxed, so it stays null until setRevision runs and unboxing it then throws
	 * NullPointerException.
	 */
	private Long revision;

	public RevisionResponse() {
		super();
	}

	public RevisionResponse(int e, String em) {
		super(e, em);
	}

	public Long getRevision() {
		return this.revision;
	}

	public void setRevision(Long r) {
		this.revision = r;
	}
}
