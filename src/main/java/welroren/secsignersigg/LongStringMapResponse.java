/*
 * Response carrying a map from Long keys to String texts; the map is stored and returned by
 * reference and stays null until setTexts runs.
 */
package welroren.secsignersigg;

import java.util.Map;

import welroren.secpki.api.SecPKIResponse;

public class LongStringMapResponse extends SecPKIResponse {

	private static final long serialVersionUID = 100005L;

	private Map<Long, String > texts;

	public LongStringMapResponse() {
	}

	public LongStringMapResponse(int status, String message) {
		super(status, message);
	}

	public Map<Long, String> getTexts() {
		return texts;
	}

	public void setTexts(Map<Long, String> texts) {
		this.texts = texts;
	}
}
