package welroren.secsignersigg;

/**
 * Names the browser of a user agent string.
 */
public class UserAgents {

	private UserAgents() {
	}

	/** Returns the browser name of a user agent, or "unknown". The order matters: Edge and Opera also name Chrome, Chrome also names Safari. */
	public static String getBrowserName(String userAgent) {
		// A null user agent is "unknown" rather than an error.
		if (userAgent == null) {
			return "unknown";
		}
		if (userAgent.contains("Edg/") || userAgent.contains("Edge/")) {
			return "Edge";
		}
		if (userAgent.contains("OPR/") || userAgent.contains("Opera")) {
			return "Opera";
		}
		if (userAgent.contains("Firefox/")) {
			return "Firefox";
		}
		// CriOS is Chrome on iOS, whose user agent does not name Chrome/.
		if (userAgent.contains("Chrome/") || userAgent.contains("CriOS/")) {
			return "Chrome";
		}
		if (userAgent.contains("Safari/")) {
			return "Safari";
		}
		// This is checked after the others, since their user agents never name MSIE or Trident.
		if (userAgent.contains("MSIE") || userAgent.contains("Trident/")) {
			return "Internet Explorer";
		}
		return "unknown";
	}
}
