/*
 * Represents a CMS attribute that names the creating product by a name and a version, each stored
 * as a two-element sequence of an OID and a text value. One constructor builds the two pairs into
 * the attribute's value sequence, name first. The other parses a given sequence: it requires
 * exactly two pairs of exactly two elements each and matches every pair to the name or version
 * OID. toIndentedString prints the attribute type and then both values.
 */
package welroren.secsignersigg;

import java.text.ParseException;

public class PolicyInfo extends CmsAttribute
{
    private String creatorName;
    private String creatorVersion;
    
    public PolicyInfo(String creatorName, String creatorVersion)
    {
        super(ObjectIdentifier.fromDer(ObjectIdentifier.SIG_CREATOR_PRODUCT));
        // The pairs are appended to the sequence returned by getAttributeValues, name before
        // version.
        Sequence children = this.getAttributeValues();
        Sequence creatorNameOid = new Sequence(true);
        creatorNameOid.addElement(ObjectIdentifier.fromDer(ObjectIdentifier.CREATOR_NAME));
        creatorNameOid.addElement(new TeletexString(creatorName));
        children.addElement(creatorNameOid);
        Sequence creatorVersionOid = new Sequence(true);
        creatorVersionOid.addElement(ObjectIdentifier.fromDer(ObjectIdentifier.CREATOR_VERSION));
        creatorVersionOid.addElement(new TeletexString(creatorVersion));
        children.addElement(creatorVersionOid);
    }
        
    public PolicyInfo(Sequence signatureCreator) throws ParseException
    {
        super(ObjectIdentifier.fromDer(ObjectIdentifier.SIG_CREATOR_PRODUCT), signatureCreator);
        // Exactly two pairs are accepted; one or three pairs fail, with the count in the message.
        if (2 != signatureCreator.size()) 
            throw new ParseException("SigCreatorProduct size " + signatureCreator.size(), 0);
        for (int i = 0; i < signatureCreator.size(); ++i)
        {
            Sequence creatorItem = (Sequence)signatureCreator.getElement(i);
            if (2 != creatorItem.size())
                throw new ParseException("SigCreatorProduct attribute " + i+ " size " + creatorItem.size(), 0);
            ObjectIdentifier itemOID = (ObjectIdentifier)creatorItem.getElement(0);
            // The value comes from the element's toString, so its exact text depends on that
            // element's ASN.1 type.
            String itemValue = creatorItem.getElement(1).toString();
            // Pairs may come in either order. Two name pairs pass every check: the second
            // overwrites the first and the version stays null.
            if (itemOID.matchesDer(ObjectIdentifier.CREATOR_NAME))
                this.creatorName = itemValue;
            else if (itemOID.matchesDer(ObjectIdentifier.CREATOR_VERSION))
                this.creatorVersion = itemValue;
            else
                throw new ParseException("SigCreatorProduct attribute " + i+ " OID " + itemOID, 0);
        }
    }
    
    public String getCreatorName()
    {
        return this.creatorName;
    }

    public String getCreatorVersion()
    {
        return this.creatorVersion;
    }

    @Override
    public String toIndentedString(String initialIndent, boolean indentFirstLine)
    {
        String indent = initialIndent + "    ";
        StringBuilder out = new StringBuilder();
        if (indentFirstLine)
            out.append(initialIndent);
        out.append("{\n");
        out.append(this.getAttributeType().toIndentedString(indent, true) + '\n');
        // A field that parsing did not set prints as null.
        out.append(indent + ObjectIdentifier.fromDer(ObjectIdentifier.CREATOR_NAME) + " = " + this.creatorName + '\n');
        out.append(indent + ObjectIdentifier.fromDer(ObjectIdentifier.CREATOR_VERSION) + " = " + this.creatorVersion + '\n');
        out.append(initialIndent + "}");
        return out.toString();
    }
}
