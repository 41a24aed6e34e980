package welroren.secsignersigg;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Renders list rows of a REST request with the pattern "pattern/pattern_&lt;name&gt;_listitem.html"
 * (or "..._listitem_current.html" for the current item).
 */
public class ListRenderer {

	private ListRenderer() {
	}

	/** Renders each row with the pattern; the result is never {@code null}. */
	public static StringBuilder render(RestRequest request, List<Map<String, Object>> rows, String patternId, boolean current) {
		StringBuilder result = new StringBuilder();
		// A null list renders nothing, in the same way as an empty list.
		if (rows == null) {
			return result;
		}
		String patternName = "pattern/pattern_" + patternId + (current ? "_listitem_current.html" : "_listitem.html");
		for (Map<String, Object> row : rows) {
			// The pattern text is read again for each row, so each row starts from a fresh copy.
			StringBuilder item = new StringBuilder(request.getPatternText(patternName));
			StringUtil.replaceKeysWithFlag(item, request.toReplaceValues(row), false);
			result.append(item);
		}
		return result;
	}

	/** Renders one item with the pattern. */
	public static StringBuilder render(RestRequest request, Map<String, Object> row, String patternId, boolean current) {
		// A null row becomes a null list and renders as an empty result.
		return render(request, row == null ? null : Collections.singletonList(row), patternId, current);
	}
}
