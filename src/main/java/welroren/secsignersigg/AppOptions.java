/*
 * Reads the admin application's options from the inherited properties. Boolean options are
 * "on"/"off" switches compared case-insensitively, and each getter supplies its own default, so a
 * missing key gives the default and any value other than "on" counts as off. Numeric options fall
 * back to fixed defaults, and the config and log directories are reported as null.
 */
package welroren.secsignersigg;

import java.util.ArrayList;
import java.util.List;

import welroren.secpki.api.SecPkiApiOptions;

/**
 * Class for managing SecPKIAdmin-specific options
 */
public class AppOptions extends SecPkiApiOptions {

	@Override
	public String getConfigDir() {
		// Returns null instead of the inherited config directory.
		return null;
	}

	@Override
	public String getLogDir() {
		return null;
	}

	public String getCrlDir() {
		return this.getProperties().getProperty("welroren.crldir");
	}

	public boolean isContactRequired() {
		// Defaults to on; this one and the address-field switch below are the only switches on by
		// default.
		return this.getProperties().getProperty("welroren.contactrequired", "on").equalsIgnoreCase("on");
	}

	public boolean isShowAddressFields() {
		return this.getProperties().getProperty("welroren.showaddressfields", "on").equalsIgnoreCase("on");
	}

	public boolean isDeleteDataOption() {
		return this.getProperties().getProperty("welroren.deletedataoption", "off").equalsIgnoreCase("on");
	}

	public boolean isTimestampSmartCard() {
		return this.getProperties().getProperty(AppOptions.getTimestampSmartCardKey(), "off").equalsIgnoreCase("on");
	}

	public static String getTimestampSmartCardKey() {
		return "oversig.timestampserver.usesmartcard";
	}

	public int getMaxHashes() {
		// Defaults to 500 when the key is not set.
		return this.getProperties().getPropertyInt("oversig.maxhashes", 500);
	}

	public int getMinAge() {
		return this.getProperties().getPropertyInt("oversig.minage", 20);
	}

	public boolean isOfferUserDataImportExport() {
		return this.getProperties().getProperty("secpkiadmin.offeruserdataimportexport", "off").equalsIgnoreCase("on");
	}

	public boolean isOfferXhtmlFormat() {
		return this.getProperties().getProperty("secpkiadmin.offerxhtmlformatforuserlist", "off").equalsIgnoreCase("on");
	}

	/**
	 * @return the consecutively numbered additional fields for the XHTML user list,
	 * or <code>null</code> if there are none
	 */
	public String[] getXhtmlUserListFields() {
		// Reading starts at index 0; if key .0 is missing the result is null even when higher
		// indexes exist.
		String nextfield = this.getProperties().getProperty("secpkiadmin.xhtmluserlist.additionalfield.0");
		List<String> fields = new ArrayList<String>();
		int index = 0;
		// Stops at the first missing index; for example, with keys .0, .1 and .3 set, only .0 and
		// .1 are returned.
		while (null != nextfield) {
			fields.add(nextfield);
			String property = "secpkiadmin.xhtmluserlist.additionalfield." + (++index);
			nextfield = this.getProperties().getProperty(property);
		}
		// An empty list gives null, not an empty array.
		return (fields.isEmpty() ? null : fields.toArray(new String[0]));
	}

	/**
	 * @return the mail address for the support department
	 */
	public String getSupportMailAddress() {
		return this.getProperties().getProperty("secpkiadmin.supportmailaddress");
	}

	/**
	 * @return <code>True</code> if the OCSP server address dialog should be
	 * enabled, <code>false</code> otherwise
	 */
	public boolean isOcspAddressDialogEnabled() {
		return this.getProperties().getProperty("secpkiadmin.ocspaddressdialog.enable", "off").equalsIgnoreCase("on");
	}

}
