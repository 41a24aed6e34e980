/*
 * Reads an LDAP extended response. LdapResult first parses the result code, matched DN and
 * diagnostic message, and the optional tagged components after them set the response name and
 * value. encodeProtocolOp writes these back under application tag 24.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;

public class LdapExtendedResponse extends LdapResult {
    private String responseName;
    private byte[] responseValue;

    public LdapExtendedResponse(int messageId, Sequence sequence) throws LdapException {
        super(messageId, sequence);
        try {
            // Index 3 starts after the three elements that LdapResult already consumed. Each later
            // element must be a DERTaggedObject, or the cast throws.
            for (int i = 3; i < sequence.size(); i++) {
                DERTaggedObject tagged = (DERTaggedObject) sequence.getElement(i);
                switch (tagged.getTagNumber()) {
                    case 3:
                        Logger.logWarning("Ignoring the referral in an LDAP ExtendedResponse");
                        break;
                    case 10:
                        // Tags 10 and 11 carry the response name and value. asImplicit(4) reads
                        // the implicitly tagged content as an OCTET STRING, universal tag 4.
                        responseName = new String(((OctetString)tagged.asImplicit(4)).getValue(), StandardCharsets.UTF_8);
                        break;
                    case 11:
                        responseValue = ((OctetString)tagged.asImplicit(4)).getValue();
                        break;
                    default:
                        // Any tag other than 3, 10 or 11 rejects the whole response.
                        throw new LdapException("Found tag " + tagged.getTagNumber() + " in an LDAP ExtendedResponse.");
                }
            }
        }
        catch (IOException ex) {
            throw new LdapException("Could not read a component of an LDAP ExtendedResponse: " + ex);
        }
        catch (ParseException ex) {
            throw new LdapException("Could not parse a component of an LDAP ExtendedResponse: " + ex);
        }
    }

    public String getResponseName() { return responseName; }

    @Override
    protected DERTaggedObject encodeProtocolOp() {
        Sequence sequence = new Sequence(true);
        AsnEnumerated resultCodeElement = new AsnEnumerated(BigInteger.valueOf(getResultCode()));
        OctetString matchedDnElement = new OctetString(new byte[0]);
        OctetString diagnosticElement = new OctetString(new byte[0]);

        sequence.addElement(resultCodeElement);
        sequence.addElement(matchedDnElement);
        sequence.addElement(diagnosticElement);

        // The name and value are appended only when set, each as a plain OctetString.
        if (responseName != null) {
            sequence.addElement(new OctetString(responseName.getBytes()));
        }
        if (responseValue != null) {
            sequence.addElement(new OctetString(responseValue));
        }
        return new DERTaggedObject(sequence, 24, true, false, true);
    }
}
