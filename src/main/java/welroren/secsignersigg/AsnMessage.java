/*
 * Base class for messages that map to and from ASN.1 sequences. toAsn builds an outer sequence
 * from two parts. The first is a header of the type code (as an enumerated value) and the version
 * (as an integer). The second is a body from buildBody, which lets subclasses append required
 * fields in writeFields and then tagged optional fields in writeOptionalFields. Reading goes
 * through parseAll: parse consumes the required fields and returns the index after them, and
 * parseOptional passes every later element to applyTagged. Subclasses chain through super in both
 * directions, so parent fields always come before their own.
 */
package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;

public abstract class AsnMessage
{
    /**
     * Written as the enumerated value in the header; subclasses whose parent constructor takes no
     * type code set it afterwards through setTypeCode.
     */
    private int typeCode;
    private int version;
    
    protected AsnMessage(int type, int version)
    {
        typeCode = type;
        this.version = version;
    }
    
    public Sequence toAsn() throws ParseException
    {
        Sequence headerSequence = new Sequence(true);

        headerSequence.addElement(new AsnEnumerated(BigInteger.valueOf(getTypeCode())));
        headerSequence.addElement(new AsnInteger(BigInteger.valueOf(getVersion())));
        
        Sequence messageSeq = new Sequence(true);

        messageSeq.addElement(headerSequence);
        messageSeq.addElement(buildBody());
        
        return messageSeq;
    }
    
    /**
     * Returns the index of the first element not consumed. The base consumes none and returns 0,
     * so each override starts reading at the index super.parse returns.
     */
    public int parse(Sequence requestSequence) throws ParseException
    {
        // Do nothing here.
        return 0;
    }

    public void applyTagged(DERTaggedObject taggedObject) throws ParseException
    {
        // Tags of 10000 and above mark critical parameters that may not be skipped. Any lower tag
        // that no override handles is ignored without error.
        if (taggedObject.getTagNumber() >= 10000)
        {
            // This is a critical parameter -> throw an exception.
            throw new ParseException("Unknown critical parameter with tag: " + taggedObject.getTagNumber() + ".", 0);
        }
    }

    public void parseOptional(Sequence requestSequence, int pos) throws ParseException
    {
        // Every element from pos onward must be tagged; e.g. with size 5 and pos 3, elements 3 and
        // 4 go to applyTagged.
        for (int i = pos; i < requestSequence.size(); i++)
        {
            Asn1Object element = requestSequence.getElement(i);

            if (element instanceof DERTaggedObject)
            {
                applyTagged((DERTaggedObject)element);
            }
            else
            {
                throw new ParseException("Optional parameter is not an ASNTaggedObject", 0);
            }
        }
    }

    public void writeFields(Sequence requestSequence) throws ParseException
    {
        // Nothing here.
    }

    /**
     * Called to add the optional fields of the message to the request.
     *
     * @param sequence the sequence to add tagged objects to.
     */
    public void writeOptionalFields(Sequence sequence)
    {
        // Nothing here.
    }

    public void parseAll(Sequence requestSequence) throws ParseException
    {
        int pos = parse(requestSequence);

        // Skipped when parse consumed every element, so a message without optional fields needs no
        // tagged part.
        if (pos < requestSequence.size())
        {
            parseOptional(requestSequence, pos);
        }
    }
    
    public Sequence buildBody() throws ParseException
    {
        Sequence bodySeq = new Sequence(true);

        // Required fields are written before optional ones, mirroring parseAll, which reads
        // required fields first and treats everything after them as tagged.
        writeFields(bodySeq);
        writeOptionalFields(bodySeq);
        
        return bodySeq;
    }
    
    public int getTypeCode()
    {
        return typeCode;
    }
    
    public void setTypeCode(int typeCode)
    {
        this.typeCode = typeCode;
    }
    
    public int getVersion()
    {
        return version;
    }
}
