/*
 * Adds a raw, untyped List to SecPKIResponse, read and written through one accessor pair.
 */
package welroren.secsignersigg;

import java.util.List;

import welroren.secpki.api.SecPKIResponse;

public class RawListResponse extends SecPKIResponse {

	private static final long serialVersionUID = 100005L;



	/**
	 * Raw type with no element type, so callers cast each item themselves and a wrong cast fails
	 * only when that item is used.
	 */
	private List items;



	public RawListResponse() {
		super();
	}

	public RawListResponse(int e, String em) {
		super(e, em);
	}



	public List getItems() {
		return this.items;
	}

	public void setItems(List items) {
		this.items = items;
	}
}
