package welroren.secsignersigg;

import java.sql.Connection;
import java.util.Map;

/**
 * Helpers for filling the HTML patterns of the dashboard pages.
 */
public class HtmlPages {

	/**
	 * Only static helpers; no instances.
	 */
	private HtmlPages() {
	}

	/** Returns the URL of the dashboard login, to which requests without a login are sent. */
	public static String loginUrl() {
		return DashboardRequests.loginPath();
	}

	/**
	 * Returns the page of a request without a dashboard session: the login page for the login and
	 * onboarding steps, the dashboard page for the others.
	 */
	public static TemplatePage defaultPage(SecSignWebRequest request, Connection conn) {
		return request instanceof RequestMarker ? DashboardRequests.createLoginHtmlPage(request, conn) : request.createDashboardPage(conn);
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
			// The key "name" becomes "%name%", and an existing entry is replaced. nullData goes in
			// as it is, without escaping.
			replaceValues.put("%" + entry.getKey() + "%", value == null ? nullData : StringUtil.escapeHtml(value.toString()));
		}
		return replaceValues;
	}
}
