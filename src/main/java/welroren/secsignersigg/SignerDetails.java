/*
 * Parses an extension value that is a sequence of attributes, each a two-element sequence of an
 * OID and a sequence of values. Every attribute is kept in a table keyed by OID for printing. For
 * four recognized OIDs, the first value is also copied into the signing time or one of the three
 * detail strings. toIndentedString walks the table and prints each OID followed by all its values,
 * formatting signing-time values as date text.
 */
package welroren.secsignersigg;

import java.text.ParseException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class SignerDetails extends CertificateExtension
{
    /**
     * Hashtable iteration does not follow insertion order, so attributes may be printed in an
     * order different from the encoding.
     */
    private Hashtable<ObjectIdentifier, Sequence> attributes;
    private Date signingTime;
    private String firstDetail;
    private String secondDetail;
    private String thirdDetail;

    public SignerDetails(ObjectIdentifier oid, boolean critical, Asn1Object value)
    {
        this.oid = oid;
        this.critical = critical;
        this.value = value;
        this.attributes = new Hashtable<ObjectIdentifier, Sequence>();
        Sequence sequence = (Sequence)value;
        for (int i=0; i < sequence.size(); ++i)
        {
            Sequence attribute = (Sequence)sequence.getElement(i);
            // CMS attribute
            ObjectIdentifier oidAttribute = (ObjectIdentifier)attribute.getElement(0);
            Sequence children = (Sequence)attribute.getElement(1);
            attributes.put(oidAttribute, children);
            
            // Only the first value of each attribute feeds the getters; further values are kept
            // for printing only.
            Asn1Object value0 = children.getElement(0);
            
            // Attributes with other OIDs are stored for printing but set no field.
            if (oidAttribute.matchesDer(ObjectIdentifier.OID_1_2_840_113549_1_9_5))
            {
                // The signing-time value must be an AsnTime or the cast fails.
                this.signingTime = ((AsnTime)value0).getDate();
            }
            else if (oidAttribute.matchesDer(ObjectIdentifier.FIRST_SIGNER_DETAIL))
            {
                this.firstDetail = value0.toString();
            }
            else if (oidAttribute.matchesDer(ObjectIdentifier.SECOND_SIGNER_DETAIL))
            {
                this.secondDetail = value0.toString();
            }
            else if (oidAttribute.matchesDer(ObjectIdentifier.THIRD_SIGNER_DETAIL))
            {
                this.thirdDetail = value0.toString();
            }
        }
    }
    
    public Date getSigningTime()
    {
        return this.signingTime;
    }

    public String getFirstDetail()
    {
        return this.firstDetail;
    }

    public String getSecondDetail()
    {
        return this.secondDetail;
    }

    public String getThirdDetail()
    {
        return this.thirdDetail;
    }

    @Override
    public String toIndentedString(String initialIndent, boolean indentFirstLine) throws ParseException
    {
        String indent = initialIndent + "    ";
        StringBuilder out = new StringBuilder();
        if (indentFirstLine)
            out.append(initialIndent);
        out.append("{\n");
        for (Iterator<Map.Entry<ObjectIdentifier, Sequence>> i = attributes.entrySet().iterator(); i.hasNext();)
        {
            Map.Entry<ObjectIdentifier, Sequence> entry = i.next();
            ObjectIdentifier oidAttribute = entry.getKey();
            out.append(oidAttribute.toIndentedString(indent, true));
            out.append(" = ");
            Sequence children = entry.getValue();
            // Several values are joined after the same " = " with no separator between them.
            for (int j=0; j < children.size(); ++j)
            {
                Asn1Object value = children.getElement(j);
                String valueStr;
                // Signing-time values go through toDateText; all other values use their own
                // toIndentedString.
                if (oidAttribute.matchesDer(ObjectIdentifier.OID_1_2_840_113549_1_9_5))
                    valueStr = ((AsnTime)value).toDateText(indent, false);
                else
                    valueStr = value.toIndentedString(indent, false);
                out.append(valueStr);
            }
            out.append('\n');
        }
        out.append(initialIndent);
        // Unlike the other extensions here, the closing brace is followed by a newline.
        out.append("}\n");
        return out.toString();
    }
}
