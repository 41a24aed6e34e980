/*
 * Abstract request base that adds a nullable offset and limit, stored and returned unchanged, for
 * subclasses that request a slice of results.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;

public abstract class IntRangeRequest extends SecPKIRequest {

	private static final long	serialVersionUID	= 100011L;

	private Integer				offset;
	private Integer				limit;

	public void setOffset(Integer offset) {
		this.offset = offset;
	}

	public void setLimit(Integer limit) {
		this.limit = limit;
	}

	public Integer getOffset() {
		return offset;
	}

	public Integer getLimit() {
		return limit;
	}
}
