/*
 * Parses an admission structure from a decoded ASN.1 sequence into an optional admission
 * authority, an optional naming authority and a list of profession infos, and keeps the original
 * sequence for re-encoding. The constructor walks the children once. Context-tagged children are
 * dispatched by tag number, and an untagged child is taken as the sequence of profession infos.
 * Every encoding method delegates to the stored sequence, so the parsed fields are read-only views
 * and never change the bytes. toIndentedString prints only the fields that were present.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class Admission extends Asn1Object implements AsnMarker
{
    private Sequence sequence;
    private GeneralName admissionAuthority;
    private NamingAuthorityExtension namingAuthority;
    /**
     * Set from the last untagged child; stays null when the sequence has no untagged child.
     */
    private ProfessionInfo[] professionInfos;
    
    public Admission(Sequence sequence) throws ParseException
    {
        this.sequence = sequence;
        // Children are handled in encoding order. A repeated tag or a second untagged child
        // overwrites the earlier result instead of failing.
        for (int i=0; i < sequence.size(); ++i)
        {
            Asn1Object child = sequence.getElement(i);
            if (child instanceof DERTaggedObject)
            {
                DERTaggedObject tagObj = (DERTaggedObject)child;
                // The explicit view is tried first. Tag 0 must yield a tagged GeneralName and tag
                // 1 a sequence; any other shape fails the cast with ClassCastException rather than
                // ParseException.
                Asn1Object explicit = tagObj.asExplicit();
                // an OID here means the content is read again as an implicit SEQUENCE
                if (explicit instanceof ObjectIdentifier)
                    explicit = tagObj.asImplicit(16);
                int tagNumber = tagObj.getTagNumber();
                switch (tagNumber)
                {
                case 0:
                    // admissionAuthority
                    this.admissionAuthority = new GeneralName((DERTaggedObject)explicit);
                    break;
                case 1:
                    // namingAuthority
                    this.namingAuthority = new NamingAuthorityExtension((Sequence)explicit);
                    break;
                default:
                    // Only tags 0 and 1 are known, and the ParseException carries error offset 0.
                    throw new ParseException("Admissions unknown tag: " + tagNumber, 0);
                }
            }
            else
            {
                // professionInfos
                List<ProfessionInfo> infos = new ArrayList<ProfessionInfo>();
                Sequence subSeq = (Sequence)child;
                for (int j=0; j < subSeq.size(); ++j)
                    infos.add(new ProfessionInfo((Sequence)subSeq.getElement(j)));
                this.professionInfos = infos.toArray(new ProfessionInfo[0]);
            }
        }
    }
    
    public ProfessionInfo[] getProfessionInfos()
    {
        return this.professionInfos;
    }

    @Override
    public byte[] getContent()
    {
        // Content and lengths come from the stored sequence, so they match the parsed input
        // exactly.
        return this.sequence.getContent();
    }

    @Override
    public void encodeTo(OutputStream out) throws IOException
    {
        this.sequence.encodeTo(out);
    }

    @Override
    public long getContentLength()
    {
        return this.sequence.getContentLength();
    }

    @Override
    public long getEncodedLength()
    {
        return this.sequence.getEncodedLength();
    }

    @Override
    public String toIndentedString(String initialIndent, boolean indentFirstLine) throws ParseException
    {
        String indent = initialIndent + "    ";
        String indent2 = initialIndent + "        ";
        StringBuilder out = new StringBuilder();
        if (indentFirstLine)
            out.append(initialIndent);
        out.append("{\n");
        if (null != this.admissionAuthority)
        {
            out.append(indent + "admissionAuthority = \n");
            out.append(this.admissionAuthority.toIndentedString(indent, true) + "\n");
        }
        if (null != this.namingAuthority)
        {
            out.append(indent + "namingAuthority = \n");
            out.append(this.namingAuthority.toIndentedString(indent, true) + "\n");
        }
        // With one info it is printed at the field indent without braces. With two or more, an
        // extra brace level moves each one to indent2.
        boolean multiple = this.professionInfos.length > 1;
        out.append(indent + "professionInfos = \n");
        if (multiple)
            out.append(indent + "{\n");
        for (Asn1Object pi : this.professionInfos)
            out.append(pi.toIndentedString(multiple ? indent2 : indent, true) + "\n");
        if (multiple)
            out.append(indent + "}\n");
        out.append(initialIndent + "}");
        return out.toString();
    }
}
