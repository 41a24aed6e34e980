/*
 * Decodes one of three alternatives, chosen by the context tag of the value: a minimum age, a
 * full-age flag with a country code, or a date of birth. Only the field for the chosen tag is set,
 * and the others keep their defaults. toIndentedString checks the fields in the same order and
 * prints whichever one was set.
 */
package welroren.secsignersigg;

import java.text.ParseException;
import java.util.Date;

public class MajorityDeclaration extends CertificateExtension
{
    /**
     * -1 marks that no minimum age was decoded, since toIndentedString tests for a value of zero
     * or more.
     */
    private int minimumAge = -1;
    /**
     * Defaults to true, so a country entry without the boolean counts as full age.
     */
    private boolean fullAge = true;
    private String countryCode;
    private Date dateOfBirth;
    
    public MajorityDeclaration(ObjectIdentifier oid, boolean critical, Asn1Object value) throws ParseException
    {
        this.oid = oid;
        this.critical = critical;
        this.value = value;
        DERTaggedObject tagObj = (DERTaggedObject)value;
        switch (tagObj.getTagNumber())
        {
            case 0: 
                // Tag 0 content is read as an implicit INTEGER; intValue keeps only the low 32
                // bits of a larger number.
                minimumAge = ((AsnInteger)tagObj.asImplicit(2)).toBigInteger().intValue();
                break;
            case 1: 
                Sequence subSeq = (Sequence)tagObj.asImplicit(16);
                int i = 0;
                // With two or more elements, the first is the boolean and the next is the country;
                // with one element, it is the country alone.
                if (subSeq.size() > 1)
                {
                    this.fullAge = ((AsnBoolean)subSeq.getElement(i)).getValue();
                    ++i;
                }
                this.countryCode = subSeq.getElement(i).toString();
                break;
            case 2:
                this.dateOfBirth = ((AsnTime)tagObj.asImplicit(24)).getDate();
                break;
            default: throw new ParseException("unknown tag in decl. major.", tagObj.getTagNumber());
        }
    }
    
    @Override
    public String toIndentedString(String initialIndent, boolean indentFirstLine)
    {
        StringBuilder out = new StringBuilder();
        if (indentFirstLine)
            out.append(initialIndent);
        if (this.minimumAge >= 0)
        {
            out.append("not younger than " + this.minimumAge);
        }
        else if (this.countryCode != null)
        {
            if (!this.fullAge)
                out.append("NOT ");
            out.append("full age at country " + countryCode);
        }
        else if (this.dateOfBirth != null)
        {
            out.append(this.dateOfBirth);
        }

        return out.toString();
    }

}
