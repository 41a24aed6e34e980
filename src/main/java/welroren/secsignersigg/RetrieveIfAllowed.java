/*
 * Represents a non-critical boolean certificate extension, built either from a flag or from a
 * parsed oid, criticality and value. The flag is kept in a field for the getter and for printing.
 */
package welroren.secsignersigg;

import java.text.ParseException;

/**
 * This class reads and represents the retrieveIfAllowed flag.
 *
 */
public class RetrieveIfAllowed extends CertificateExtension {

    // ATTRIBUTES ------------------------------------------------------------------------------------------------------

    private boolean retrieveIfAllowed;

    // CONSTRUCTION ----------------------------------------------------------------------------------------------------

    public RetrieveIfAllowed(final boolean retrieveIfAllowed) {
        super();
        this.retrieveIfAllowed = retrieveIfAllowed;
        oid = ObjectIdentifier.fromDer(ObjectIdentifier.OID_1_3_36_8_3_9);
        critical = false;
        // The stored field and the encoded value come from the same argument, so both agree.
        value = AsnBoolean.valueOf(retrieveIfAllowed);
    }

    // Parse element
    public RetrieveIfAllowed(final ObjectIdentifier oid, final boolean critical, final Asn1Object value) throws ParseException {
        super();
        this.oid = oid;
        this.critical = critical;
        this.value = value;

        // Any value other than an AsnBoolean is rejected. The exception carries error offset 0,
        // and oid, critical and value are already assigned before it is thrown.
        if (value instanceof AsnBoolean) {
            retrieveIfAllowed = ((AsnBoolean)value).getValue();
        } else {
            throw new ParseException("id-isismtt-at-retrieveIfAllowed must be boolean, not " + value, 0);
        }
    }

    // GETTERS AND SETTERS ---------------------------------------------------------------------------------------------

    public boolean getRetrieveIfAllowed() {
        return retrieveIfAllowed;
    }

    // OUTPUT FORMATTING  ----------------------------------------------------------------------------------------------

    @Override
    public String toIndentedString(final String indent, final boolean insertFirstIndent) {
        StringBuilder result = new StringBuilder();
        // Example: with indent "  " and insertFirstIndent true, the result is "  true  }", and
        // with false it is "true  }".
        if (insertFirstIndent) {
            result.append(indent);
        }
        result.append(retrieveIfAllowed);
        result.append(indent + "}");
        return result.toString();
    }
}
