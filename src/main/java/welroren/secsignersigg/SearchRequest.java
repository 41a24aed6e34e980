/*
 * Represents an LDAP search request. It is either read from a decoded ASN sequence by parseRequest
 * or filled through setters. encodeProtocolOp writes it back as a sequence tagged 3. Both
 * directions use the same element order: base DN, scope, deref policy, size limit, time limit,
 * typesOnly, filter, attributes.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class SearchRequest extends LdapMessage {

    // ---- Instanzvariablen ----
    private Filter filter;

    private String baseDn;
    /**
     * -1 in the numeric fields marks a value not yet set; encodeProtocolOp writes it exactly as it
     * stands.
     */
    private int sizeLimit = -1;
    private int timeLimit = -1;
    private int scope = -1;
    private int derefPolicy = -1;
    /**
     * typesOnly is true until it is set or parsed.
     */
    private boolean typesOnly = true;
    private List<String> attributes;


    /**
     * Erzeugt die Suchanfrage und liest sie aus der übergebenen ASN-Sequenz.
     * 
     * @param messageID
     * @param payload
     * @throws LdapException
     */
    public SearchRequest(int messageID, Sequence payload) throws LdapException {
        super(messageID);
        // Every field is filled from the payload, and a read failure surfaces as LdapException
        // from this constructor.
        parseRequest(payload);
    }


    /**
     * @param messageID
     */
    public SearchRequest(int messageID) {
        super(messageID);
    }

    public String getBaseDn() {
        return baseDn;
    }

    public void setBaseDn(String baseDn) {
        this.baseDn = baseDn;
    }

    public int getSizeLimit() {
        return sizeLimit;
    }

    public void setSizeLimit(int sizeLimit) {
        this.sizeLimit = sizeLimit;
    }

    public int getTimeLimit() {
        return timeLimit;
    }

    public void setTimeLimit(int timeLimit) {
        this.timeLimit = timeLimit;
    }

    public int getScope() {
        return scope;
    }

    public void setScope(int scope) {
        this.scope = scope;
    }

    public int getDerefPolicy() {
        return derefPolicy;
    }

    public void setDerefPolicy(int derefPolicy) {
        this.derefPolicy = derefPolicy;
    }

    public boolean isTypesOnly() {
        return typesOnly;
    }

    public void setTypesOnly(boolean typesOnly) {
        this.typesOnly = typesOnly;
    }

    public Filter getFilter() {
        return filter;
    }

    public void setFilter(Filter filter) {
        this.filter = filter;
    }

    public List<String> getAttributes() {
        return attributes;
    }

    public void setAttributes(List<String> attributes) {
        this.attributes = attributes;
    }


    /**
     * Erzeugt die ASN-Sequenz der Suchanfrage gemäß folgender ASN-Syntax:
     * 
     * <pre>
            [3] SEQUENCE {
                baseObject     LDAPDN,
                scope          ENUMERATED { baseObject (0), singleLevel (1), wholeSubtree (2) },
                derefAliases   ENUMERATED { neverDerefAliases (0), derefInSearching (1),
                                      derefFindingBaseObj (2), alwaysDerefAliases (3) },
                sizeLimit      INTEGER (0 .. MAX),
                timeLimit      INTEGER (0 .. MAX),
                typesOnly      BOOLEAN,
                filter         Filter,
                attributes     AttributeNameSequence }
     * </pre>
     * 
     * @return die getaggte Protokolloperation
     * @throws LdapException
     */
    @Override
    protected DERTaggedObject encodeProtocolOp() throws LdapException {
        // Any failure while building, such as a null base DN, is logged and rethrown as
        // LdapException.
        try {
            // Die Sequenz der Suchanfrage
            Sequence search = new Sequence(true);

            // Enthält den DistinguishedName
            search.addElement(new OctetString(getBaseDn().getBytes(StandardCharsets.UTF_8)));

            // Es folgen diverse Enumerations:
            search.addElement(new AsnEnumerated(BigInteger.valueOf(getScope())));
            // Scope and deref policy are written as ENUMERATED and the two limits as INTEGER,
            // following the syntax above.
            search.addElement(new AsnEnumerated(BigInteger.valueOf(getDerefPolicy())));
            search.addElement(new AsnInteger(BigInteger.valueOf(getSizeLimit())));
            search.addElement(new AsnInteger(BigInteger.valueOf(getTimeLimit())));

            // Boolean-Wert für typesOnly
            search.addElement(AsnBoolean.valueOf(isTypesOnly()));

            // Danach der Filter:
            search.addElement(getFilter());

            // Liste der angeforderten Attribute:
            Sequence attr = new Sequence(true);
            List<String> aStrs = getAttributes();
            // A null attribute list still writes an empty attribute sequence.
            if (aStrs != null) {
                for (String attrString : aStrs) {
                    attr.addElement(new OctetString(attrString.getBytes(StandardCharsets.UTF_8)));
                }
            }
            search.addElement(attr);

            // The result carries tag 3, matching the [3] in the syntax above.
            DERTaggedObject ts = new DERTaggedObject(search, 3, true, false, true);
            return ts;
        } catch (Exception e) {
            Logger.logException(e);
            throw new LdapException("Fehler beim Erzeugen der Suchanfrage: " + e);
        }
    }


    // ========================== READ ================================
    // ---- Basisfunktionen ----

    /**
     * Liest die Suchanfrage aus der ASN-Sequenz.
     */
    public void parseRequest(Sequence asnIn) throws LdapException {
        try {
            // Elements are read by fixed positions 0..7, so the payload must follow the syntax
            // order. Scope and deref content bytes are read as a big-endian two's-complement
            // number: content {0x02} gives 2.
            baseDn = new String((asnIn.getElement(0).getContent()), StandardCharsets.UTF_8);
            scope = new BigInteger(asnIn.getElement(1).getContent()).intValue();
            derefPolicy = new BigInteger(asnIn.getElement(2).getContent()).intValue();
            // Casts expect the exact ASN types. A mismatch throws ClassCastException, which passes
            // through unchanged, since only IOException is converted to LdapException.
            sizeLimit = ((AsnInteger) asnIn.getElement(3)).toBigInteger().intValue();
            timeLimit = ((AsnInteger) asnIn.getElement(4)).toBigInteger().intValue();
            typesOnly = ((AsnBoolean) asnIn.getElement(5)).getValue();
            filter = Filter.decode((DERTaggedObject) asnIn.getElement(6));
            // Parsed attributes are appended to any list that is already present.
            readAttributes((Sequence) asnIn.getElement(7));
        } catch (IOException e) {
            throw new LdapException("Fehler beim Empfangen der Anforderung: " + e);
        }
    }


    private final void readAttributes(Sequence asnAttr) {
        try {
            String attString;
            for (int i = 0; i < asnAttr.size(); i++) {
                attString = new String(asnAttr.getElement(i).getContent(), StandardCharsets.UTF_8);
                // The list is created on the first attribute, so an empty sequence leaves
                // attributes null on a fresh request.
                if (attributes == null) {
                    attributes = new ArrayList<>();
                }
                attributes.add(attString);
                Logger.logTrace("LDAP FILTER found attribute: " + attString);
            }
        } catch(IOException ioe) {
            // A read error is logged and ends the loop; attributes read before it remain in the
            // list.
            Logger.logException(ioe);
        }
    }

}
