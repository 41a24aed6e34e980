package welroren.secsignersigg;

import java.util.HashMap;

/** Representation of an LDAP entry. */
public class LdapEntry {
	/** Constructor.
	 * @param d DN.
	 * @param lattrs LDAP attributes.
	 */
	public LdapEntry(String d, LdapAttribute[] lattrs) {
		dn = d;
		for (LdapAttribute lattr : lattrs) {
			// Attribute names are stored case-sensitively, and a later attribute with the same
			// name replaces an earlier one.
			attributes.put(lattr.getName(), lattr);
		}
	}
	/** Get the DN.
	 * @return Returns the dn.
	 */
	public String getDn() {
		return dn;
	}
	/** Get an LDAP attribute.
	 * @param s Name of the attribute to get.
	 * @return LDAP attribute.
	 */
	public LdapAttribute getAttribute(String s) {
		// Returns null when no attribute has that name.
		return attributes.get(s);
	}

	/** DN. */
	private String dn;
	/** Attributes. */
	private HashMap<String, LdapAttribute> attributes = new HashMap<String, LdapAttribute>();
}
