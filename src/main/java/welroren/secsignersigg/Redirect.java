package welroren.secsignersigg;

/**
 * A redirect that a REST request puts into its result: the browser is sent on to the URL with the
 * HTTP status code (303 unless given).
 */
public class Redirect {

	private final String url;
	private final int code;

	/**
	 * Status 303 makes the browser fetch the new URL with GET.
	 */
	public Redirect(String url) {
		this(url, 303);
	}

	/**
	 * The code is not checked, so any number is passed on.
	 */
	public Redirect(String url, int code) {
		this.url = url;
		this.code = code;
	}

	public String getUrl() {
		return url;
	}

	public int getCode() {
		return code;
	}

	@Override
	public String toString() {
		return code + " " + url;
	}
}
