/*
 * Response carrying a List of String names with the status and message; the list is shared with
 * the caller by reference and is null until setNames.
 */
package welroren.secsignersigg;

import java.util.List;

import welroren.secpki.api.SecPKIResponse;

public class StringListResponse2 extends SecPKIResponse {

	private static final long serialVersionUID = 100009L;

	private List<String> names;

	public StringListResponse2() {
	}

	public StringListResponse2(int status, String message) {
		super(status, message);
	}

	public List<String> getNames() {
		return names;
	}

	public void setNames(List<String> names) {
		this.names = names;
	}
}
