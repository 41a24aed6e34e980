/*
 * Parses a search-done result through LdapResult so callers can read its result code;
 * encodeProtocolOp always throws LdapException.
 */
package welroren.secsignersigg;

public class ServerSearchResultDone extends LdapResult {

    public ServerSearchResultDone(int messageId, Sequence sequence) throws LdapException {

        super(messageId, sequence);
    }

    @Override
    protected DERTaggedObject encodeProtocolOp() throws LdapException {
        throw new LdapException("LDAP server side not implemented (LDAPServerSearchResultDone)");
    }
}
