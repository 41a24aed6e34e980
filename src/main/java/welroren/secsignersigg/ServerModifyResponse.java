/*
 * Lets a modify response be parsed through LdapResult so its result can be read; encoding it
 * always throws LdapException.
 */
package welroren.secsignersigg;

public class ServerModifyResponse extends LdapResult {
    public ServerModifyResponse(int messageId, Sequence sequence) throws LdapException {
        super(messageId, sequence);
    }

    @Override
    protected DERTaggedObject encodeProtocolOp() throws LdapException {
        throw new LdapException("LDAP server side not implemented (LDAPServerModifyResponse)");
    }
}
