/*
 * Holds a service's issuer, locale, feature flags and method codes; only toString reads them.
 */
package welroren.secsignersigg;

import java.util.Collections;
import java.util.LinkedHashSet;

public class ServiceInfo {
	private String issuer;
	private boolean eIDAS;
	private boolean qes;
	private LinkedHashSet<Integer> methods;
	private boolean offline;
	private boolean realtime;
	private boolean webflow;

	private String defaultLocale;

	@Override
	public String toString() {
		return " issuer=" + issuer +
			", defaultLocale="+ defaultLocale +
			", eIDAS=" + eIDAS +
			", QES=" + qes +
			", method=" + Collections.singletonList(methods) +
			", webflow=" + webflow +
			", realtime=" + realtime +
			", offline=" + offline;
	}
}
