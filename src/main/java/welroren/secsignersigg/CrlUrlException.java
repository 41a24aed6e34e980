/*
 * Carries a list of CRL URL strings together with a keyed SecSignerException message; toString
 * appends that list to the localized message.
 */
package welroren.secsignersigg;

import java.util.ArrayList;
import java.util.List;

public class CrlUrlException extends SecSignerException {

	private static final long serialVersionUID = 20210803001L;
	private List<String> crlUrls = new ArrayList<String>();

	public CrlUrlException(int key, String subst, List<String> crlUrls) {
		super(key, subst);
		// Copies the entries, so later changes to the caller's list do not appear here.
		this.crlUrls.addAll(crlUrls);
	}

	public List<String> getCrlUrls() {
		return crlUrls;
	}

	@Override
	public String toString() {
		String fromSuper = getLocalizedMessage();
		if (null != crlUrls)
			fromSuper += " CRL URLs = "+crlUrls;
		return fromSuper;
	}
}
