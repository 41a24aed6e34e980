/*
 * Response holding a map from Integer keys to lists of any BusinessObject subtype; the wildcard
 * lets each list hold a different subtype but blocks adding elements through it.
 */
package welroren.secsignersigg;

import java.util.List;
import java.util.Map;

import welroren.secpki.api.SecPKIResponse;

public class GroupedEntriesResponse extends SecPKIResponse {

	private static final long serialVersionUID = 100006L;

	private Map<Integer, List<? extends BusinessObject>> groups;

	public GroupedEntriesResponse() {
	}

	public GroupedEntriesResponse(int status, String message) {
		super(status, message);
	}

	public Map<Integer, List<? extends BusinessObject>> getGroups() {
		return groups;
	}

}
