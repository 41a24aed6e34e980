/*
 * Parses an LDAP SearchResultReference into referral URL strings, one per element of the given
 * sequence, and exposes them through a getter. Encoding back to a protocol operation always
 * throws, so only the reading side works.
 */
package welroren.secsignersigg;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * LDAP message class that parses and contains an LDAP SearchResultReference,
 * i.e. a list of referral URLs.
 */
public class ReferralResponse extends LdapMessage {

    private String[] references;

    public ReferralResponse(int messageId, Sequence protocolOp) throws LdapException {
        super(messageId);
        final List<String> refs = new ArrayList<>();
        try {
            int i = 0;
            while (i < protocolOp.size()) {
                // Each element's raw content bytes become one reference string decoded as UTF-8;
                // an empty sequence yields an empty array.
                refs.add(new String(protocolOp.getElement(i++).getContent(), StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            Logger.logException(e);
            throw new LdapException("Could not parse LDAP SearchResultReference: " + e.getMessage());
        }
        references = refs.toArray(new String[0]);
    }

    @Override
    protected DERTaggedObject encodeProtocolOp() throws LdapException {
        throw new LdapException("LDAP server side not implemented (LDAPServerSearchResultReference)");
    }

    public String[] getReferences() {
        return references;
    }
}
