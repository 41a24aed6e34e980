/*
 * Adds an array of boxed Integer levels to the SecPKIResponse base.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

public class IntegerLevelsResponse extends SecPKIResponse {

	private static final long serialVersionUID = 100004L;

	/**
	 * Null until setLevels runs; entries may be null, so unboxing one can throw
	 * NullPointerException.
	 */
	private Integer[] levels;

	public Integer[] getLevels() {
		return levels;
	}

	public IntegerLevelsResponse() {
		super();
	}

	public IntegerLevelsResponse(int e, String em) {
		super(e, em);
	}

	public void setLevels(Integer[] levels) {
		this.levels = levels;
	}
}
