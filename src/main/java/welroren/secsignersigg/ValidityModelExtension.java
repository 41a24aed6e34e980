/*
 * Reads the validity-model OID from the first element of a sequence value and prints it. A value
 * that is not a sequence is rejected with a ParseException. A model OID other than the expected
 * one is only logged, so parsing still succeeds.
 */
package welroren.secsignersigg;

import java.text.ParseException;

public class ValidityModelExtension extends CertificateExtension
{
    private ObjectIdentifier validityModel;
    
    public ValidityModelExtension(ObjectIdentifier oid, boolean critical, Asn1Object value) 
            throws ParseException
    {
        this.oid = oid;
        this.critical = critical;
        this.value = value;
        if (!(value instanceof Sequence))
            throw new ParseException("ValidityModel must be SEQUENCE, not " + value, 0);
        Sequence sequence = (Sequence)value;
        // Elements after the first are ignored; a first element that is not an OID fails with
        // ClassCastException.
        this.validityModel = (ObjectIdentifier)sequence.getElement(0);
        if (!this.validityModel.matchesDer(ObjectIdentifier.OID_1_3_6_1_4_1_8301_3_5_1))
            Logger.logAt("validity model not equal to chain." + this.validityModel, 10);
    }

    @Override
    public String toIndentedString(String initialIndent, boolean indentFirstLine)
    {
        StringBuilder out = new StringBuilder();
        if (indentFirstLine)
            out.append(initialIndent);
        // The OID is printed through its string form, with no newline appended.
        out.append(this.validityModel);
        return out.toString();
    }

}
