package welroren.secsignersigg;

import java.util.Collections;

/**
 * Page that sends the browser on to the URL of a {@link Redirect}.
 */
public class RedirectPage extends TemplatePage {

	private final Redirect redirect;

	public RedirectPage(SecSignWebRequest request, Redirect redirect) {
		super(request, "secsignid-redirect.html", null);
		this.redirect = redirect;
	}

	@Override
	protected void fillPlaceholders(StringBuilder html) {
		super.fillPlaceholders(html);
		// The URL is filled in after the base page's placeholders have been replaced.
		StringUtil.replaceKeysWithFlag(html, Collections.singletonMap("%redirecturl%", redirect.getUrl()), true);
	}
}
