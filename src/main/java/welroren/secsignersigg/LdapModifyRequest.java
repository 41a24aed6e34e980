package welroren.secsignersigg;

import java.nio.charset.StandardCharsets;

public class LdapModifyRequest extends LdapMessage {

    // ---- Instanzvariablen ----
    private String dn;
    private LdapRequestMessage[] changes;

    public LdapModifyRequest(int messageId, String dn, LdapRequestMessage[] changes) {
        super(messageId);
        this.dn = dn;
        this.changes = changes;
    }


    /**
     * Gibt zurück, wessen Attribute verändert werden sollen.
     * 
     * @return The Dn value
     */
    public String getDn() {
        return dn;
    }

    /**
     * Erzeugt die ASN-Sequenz der Änderungsanfrage gemäß folgender ASN-Syntax:
     * 
     * <pre>
    [6] SEQUENCE {
    objectName LDAPDN,
    modification SEQUENCE OF SEQUENCE {
        operation ENUMERATED {
                add(0),
            delete(1),
            replace(2) },
        modification PartialAttribute }
    }
     * </pre>
     * 
     * @return die getaggte Protokolloperation
     * @throws LdapException
     */
    @Override
    protected DERTaggedObject encodeProtocolOp() throws LdapException {

        try {
            // Die Sequenz der Änderungsanfrage
            Sequence modify = new Sequence(true);

            // Enthält den DistinguishedName
            modify.addElement(new OctetString(getDn().getBytes(StandardCharsets.UTF_8)));

            // Liste der Änderungen
            Sequence modifications = new Sequence(true);
            // The modifications sequence is added before it is filled, so the elements added later
            // are part of the encoded request.
            modify.addElement(modifications);

            // changes must not be null here; a null ends up as an LdapException through the catch.
            for (LdapRequestMessage element : changes) {
                modifications.addElement(element.encode());
            }

            // Application tag 6 identifies a ModifyRequest.
            DERTaggedObject ts = new DERTaggedObject(modify, 6, true, false, true);
            return ts;
        } catch (Exception e) {
            Logger.logException(e);
            throw new LdapException("Could not create the LDAP ModifyRequest: " + e);
        }
    }

}
