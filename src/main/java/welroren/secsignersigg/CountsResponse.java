/*
 * Response adding a total and an offset as boxed Integers, so each reads null, not 0, until its
 * setter runs; callers unboxing them must check for null first.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

public class CountsResponse extends SecPKIResponse {

	private static final long serialVersionUID = 100006L;

	private Integer total;
	
	private Integer offset;

	public CountsResponse() {
	}

	public CountsResponse(int status, String message) {
		super(status, message);
	}

	public Integer getTotal() {
		return total;
	}

	public Integer getOffset() {
		return offset;
	}
	

	public void setTotal(Integer total) {
		this.total = total;
	}

	public void setOffset(Integer offset) {
		this.offset = offset;
	}
}
