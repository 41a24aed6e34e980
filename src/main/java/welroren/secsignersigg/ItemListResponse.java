/*
 * Response carrying a List of ListItem with the status and message; setItems stores the list
 * itself, so getItems returns the caller's own instance.
 */
package welroren.secsignersigg;

import java.util.List;

import welroren.secpki.api.SecPKIResponse;

public class ItemListResponse extends SecPKIResponse {

	private static final long serialVersionUID = 100005L;

	private List<ListItem> items;
	
	public ItemListResponse() {
	}

	public ItemListResponse(int status, String message) {
		super(status, message);
	}

	public List<ListItem> getItems() {
		return items;
	}
	

	public void setItems(List<ListItem> items) {
		this.items = items;
	}
}
