/*
 * Response carrying a List of DataItemHolder records with the status and message; setRecords keeps
 * the caller's list and getRecords hands that same list back.
 */
package welroren.secsignersigg;

import java.util.List;

import welroren.secpki.api.SecPKIResponse;

public class RecordListResponse extends SecPKIResponse {

	private static final long serialVersionUID = 100005L;

	private List<DataItemHolder> records;

	public RecordListResponse() {
	}

	public RecordListResponse(int status, String message) {
		super(status, message);
	}

	public List<DataItemHolder> getRecords() {
		return records;
	}
	

	public void setRecords(List<DataItemHolder> records) {
		this.records = records;
	}
}
