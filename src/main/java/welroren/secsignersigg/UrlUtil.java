package welroren.secsignersigg;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Helpers for URLs.
 */
public class UrlUtil {

	private UrlUtil() {
	}

	/** Returns whether the text is an absolute http or https URL with a host. */
	public static boolean isValidUrl(String url) {
		if (url == null) {
			return false;
		}
		try {
			URI uri = new URI(url);
			// Relative URLs and other schemes give false; the scheme is compared ignoring case.
			return uri.getHost() != null && ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()));
		}
		catch (URISyntaxException e) {
			// A parse error only gives false and is not logged, unlike in getHost.
			return false;
		}
	}

	/** Returns the host of a URL, or {@code null} if it has none or cannot be parsed. */
	public static String getHost(String url) {
		try {
			// A null URL returns null without logging.
			return url == null ? null : new URI(url).getHost();
		}
		catch (URISyntaxException e) {
			Logger.warn("Cannot get the host of the URL '" + url + "': " + e.getMessage());
			return null;
		}
	}
}
