/*
 * Response carrying a List of SigningTaskStatus entries next to the status and message, read back
 * through getEntries as the same list reference.
 */
package welroren.secsignersigg;

import java.util.List;

import welroren.secpki.api.SecPKIResponse;

public class EntryListResponse extends SecPKIResponse {

	private static final long serialVersionUID = 100007L;

	private List<SigningTaskStatus> entries;

	public EntryListResponse() {
	}

	public EntryListResponse(int status, String message) {
		super(status, message);
	}

	public List<SigningTaskStatus> getEntries() {
		return entries;
	}
	
}
