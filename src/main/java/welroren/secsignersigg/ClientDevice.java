package welroren.secsignersigg;

import java.util.Locale;

/**
 * The kind of device a web request comes from, as the User-Agent header of its browser tells it.
 */
public class ClientDevice {

	private final String userAgent;

	public ClientDevice(String userAgent) {
		this.userAgent = userAgent;
	}

	/**
	 * @return whether the browser runs on a phone or tablet, that is its User-Agent names a mobile
	 *         platform; {@code false} without a User-Agent
	 */
	public boolean isMobileDevice() {
		if (userAgent == null) {
			return false;
		}
		// Locale.ROOT keeps the lowercasing independent of the default locale, under which
		// "IPHONE" might not turn into "iphone".
		String agent = userAgent.toLowerCase(Locale.ROOT);
		return agent.contains("mobi") || agent.contains("android") || agent.contains("iphone") || agent.contains("ipad");
	}
}
