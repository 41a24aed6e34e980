/*
 * Builds a non-critical certificate extension whose value is a sequence holding the given
 * distinguished name, and prints it by delegating to that value.
 */
package welroren.secsignersigg;

import java.text.ParseException;

/**
 * Certificate extension whose value is a sequence holding a single distinguished name.
 *
 */
public class NonceExtension extends CertificateExtension {

    // ATTRIBUTES ------------------------------------------------------------------------------------------------------

    private DistinguishedName spec;

    // CONSTRUCTION ----------------------------------------------------------------------------------------------------

    public NonceExtension(final DistinguishedName str) {
        super();
        spec = str;
        oid = ObjectIdentifier.fromDer(ObjectIdentifier.OID_1_3_6_1_5_5_7_48_1_2);
        critical = false;
        // The name becomes the sequence's only element, and the sequence rather than the name is
        // the extension value.
        Sequence ext = new Sequence(true);
        ext.addElement(spec);
        value = ext;
    }

    // OUTPUT FORMATTING  ----------------------------------------------------------------------------------------------

    @Override
    public String toIndentedString(final String indent, final boolean insertFirstIndent) throws ParseException {
        // Output is whatever the wrapping sequence prints, with the indentation passed through
        // unchanged.
        return value.toIndentedString(indent, insertFirstIndent);
    }

}
