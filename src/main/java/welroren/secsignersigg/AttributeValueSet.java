/*
 * Wraps an extension whose value is a Sequence of tagged general names. The constructor turns each
 * element into a GeneralName, and toIndentedString prints the resulting list inside braces.
 */
package welroren.secsignersigg;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AttributeValueSet extends CertificateExtension {
    private List<GeneralName> entries = new ArrayList<>();
    
    public AttributeValueSet(ObjectIdentifier oid0, boolean b, Asn1Object value) throws ParseException {
        oid = oid0;
        critical = b;
        this.value = value;
        Sequence asnList = (Sequence)value;
        int n = asnList.size();
        for(int i = 0; i < n; i++) {
            // Every element must be a DERTaggedObject, and the value itself a Sequence, or the
            // cast throws ClassCastException.
            GeneralName generalName = new GeneralName((DERTaggedObject)asnList.getElement(i));
            entries.add(generalName);
        }
    }

    /**
     * Each entry is printed four spaces deeper than the caller's indent and ends its own line. The
     * opening brace gets the indent only when newline is set, but the closing brace always gets
     * it.
     */
    @Override
    public String toIndentedString(String indent, boolean newline) throws ParseException {
        String indent2 = indent + "    ";
        StringBuilder builder = new StringBuilder();
        if(newline) {
            builder.append(indent);
        }
        builder.append("{\n");
        Iterator iterator = entries.iterator();
        while(iterator.hasNext()) {
            Asn1Object next = (GeneralName)iterator.next(); 
            builder.append(next.toIndentedString(indent2, true) + '\n');
        }
        builder.append(indent + "}");
        return builder.toString();
    }
}
