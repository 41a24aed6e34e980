/*
 * Reads API settings from the inherited properties. Depth-indexed keys take orgDepth as a suffix:
 * -1 reads secpkiapi.pin and 2 reads secpkiapi.pin.2, and a missing key returns null.
 */
package welroren.secsignersigg;

import welroren.common.GeneralOptions;

public class PkiApiOptions extends GeneralOptions {
	
	//--------- saveHashtreeImport

	public boolean getTcosSignatureCertificateChoice() {
		// The default is on, so only a value other than on, compared ignoring case, returns false.
		final String savehashtreeimport = getProperties().getProperty(
				"secpkiapi.savehashtreeimport", "on");
		return savehashtreeimport.equalsIgnoreCase("on") ? true : false;
	}

	public String getProxyPropertyPrefix(final int orgDepth) {
		final String propertyPrefix = getProperties().getProperty("secpkiapi.org" + (orgDepth < 0 ? "" : "." + orgDepth));
		return propertyPrefix;
	}

    public String getAccountName(final int orgDepth) {
    	final String accountName = getProperties().getProperty("secpkiapi.account" + (orgDepth < 0 ? "" : "." + orgDepth));
		return accountName;
    }
    
    public String getPin(final int orgDepth) {
    	final String pin = getProperties().getProperty("secpkiapi.pin" + (orgDepth < 0 ? "" : "." + orgDepth));
		return pin;
    }
}
