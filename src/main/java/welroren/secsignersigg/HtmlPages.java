package welroren.secsignersigg;

import java.util.Map;

/**
 * Helpers for filling the HTML patterns of the dashboard pages.
 */
public class HtmlPages {

	private HtmlPages() {
	}

	/**
	 * Adds each value of <code>result</code> as replace value "%key%", HTML escaped; {@code null} values get
	 * <code>nullData</code>.
	 *
	 * @return <code>replaceValues</code>
	 */
	public static Map<String, String> toReplaceValues(Map<String, String> replaceValues, Map<String, Object> result, String nullData) {
		for (Map.Entry<String, Object> entry : result.entrySet()) {
			Object value = entry.getValue();
			replaceValues.put("%" + entry.getKey() + "%", value == null ? nullData : StringUtil.escapeHtml(value.toString()));
		}
		return replaceValues;
	}
}
