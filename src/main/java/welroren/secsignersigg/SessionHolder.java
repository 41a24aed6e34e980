package welroren.secsignersigg;

import java.util.Map;

/**
 * A request that holds a login session of its own, so it needs no login (a RequestMarker), and
 * forwards the browser to the page the session goes on with.
 */
public interface SessionHolder extends RequestMarker {

	Map<String, Object> getResultMap();

	/**
	 * Redirects the browser to the given URL; a session without a target to go on with leaves the
	 * answer as it is.
	 */
	default void forwardTo(String url) {
		// A null URL leaves the result map untouched, so an earlier redirect entry stays in place.
		if (url != null) {
			getResultMap().put("sendredirect", url);
		}
	}
}
