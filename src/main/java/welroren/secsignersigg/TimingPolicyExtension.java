/*
 * Parses a timing-policy extension value. Its first element is a sequence of identifiers, kept as
 * raw ASN.1 objects, and each later element is a context-tagged accuracy value, tag 0 for offset
 * and tag 1 for delay. getOid always returns the fixed timing-policy OID rather than the one
 * passed in. toIndentedString prints the identifiers in a braced block and prints each bound only
 * when it was present.
 */
package welroren.secsignersigg;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Timing policy: policy IDs with optional maximum offset and delay
 */
public class TimingPolicyExtension extends CertificateExtension
{
    /**
     * Policy IDs
     */
    private List<Asn1Object> policyIds;
   
    /**
     * Maximum offset, tag 0
     */
    private TimeStampAccuracy2 maxOffset;
    /**
     * Maximum delay, tag 1
     */
    private TimeStampAccuracy2 maxDelay;

    public TimingPolicyExtension(ObjectIdentifier oid, boolean critical, Asn1Object value) throws ParseException
    {
        this.policyIds = new ArrayList<Asn1Object>();
        this.oid = oid;
        this.critical = critical;
        this.value = value;
        Sequence seq = (Sequence)value;
        Sequence ids = (Sequence)seq.getElement(0);
        for (int i=0; i < ids.size(); ++i)
        {
            this.policyIds.add(ids.getElement(i));
        }
        // Tagged elements may come in any order. A repeated tag overwrites the earlier value, and
        // any tag other than 0 or 1 stops parsing with a ParseException.
        for (int i=1; i < seq.size(); ++i)
        {
            DERTaggedObject child = (DERTaggedObject)seq.getElement(i);
            int tag = child.getTagNumber();
            switch (tag)
            {
            case 0: // maxTimingOffset
                // The explicit content must be a sequence for TimeStampAccuracy2.
                this.maxOffset = new TimeStampAccuracy2((Sequence)child.asExplicit());
                break;
            case 1: // maxTimingDelay
                this.maxDelay = new TimeStampAccuracy2((Sequence)child.asExplicit());
                break;
            default:
                throw new ParseException("unknown tag in timing policy: " + tag, 0);
            }
                
        }
    }

    @Override
    public ObjectIdentifier getOid()
    {
        return ObjectIdentifier.fromDer(ObjectIdentifier.TIMING_POLICY);
    }

    @Override
    public String toIndentedString(String initialIndent, boolean indentFirstLine) throws ParseException
    {
        String indent = initialIndent + "    ";
        String innerIndent = initialIndent + "        ";
        StringBuilder out = new StringBuilder();
        if (indentFirstLine)
            out.append(initialIndent);
        out.append("{\n");
        out.append(indent + "policy IDs\n" + indent + "{\n");
        for (Iterator<Asn1Object> i = this.policyIds.iterator(); i.hasNext();)
            out.append(i.next().toIndentedString(innerIndent, true) + "\n");
        out.append(indent + "}\n");            
        if (null != this.maxOffset)
        {
            out.append(indent);
            out.append("max offset = ");
            out.append(this.maxOffset.toIndentedString(indent, false) + '\n');
        }
        if (null != this.maxDelay)
        {
            out.append(indent);
            out.append("max delay = ");
            out.append(this.maxDelay.toIndentedString(indent, false) + '\n');
        }
        out.append(initialIndent + "}");
        return out.toString();
    }
}
