package welroren.secsignersigg;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;

/**
 * Represents an LDAP substring-filter (tag [4]).
 */
public class SubstringFilter extends Filter {

    private Sequence substrings;
    private String attributeType;
    private String pattern;

    /**
     * Constructor for new instances.
     *
     * @param attrType The attribute type of the filter.
     * @param prefix The initial substring that the value of the {@code attrType} attribute must start with.
     */
    public SubstringFilter(String attrType, String prefix) {
        this.attributeType = attrType;
        this.pattern = prefix + "*";

        this.substrings = new Sequence(true);
        this.substrings.addElement(new OctetString(attrType.getBytes(StandardCharsets.UTF_8)));

        Sequence substringSeq = new Sequence(true);

        substringSeq.addElement(new DERTaggedObject(new OctetString(prefix.getBytes(StandardCharsets.UTF_8)), 0, true));

        this.substrings.addElement(substringSeq);
    }

    /**
     * Constructor for parsing existing instances that were parsed from ASN.1 objects.
     *
     * @param orElement The tagged element which is used to parse the attribute type and the substring parts.
     * @throws LdapException If the attribute type and the filter values cannot be extracted from the
     *     {@code orElement} object.
     */
    public SubstringFilter(DERTaggedObject orElement) throws LdapException {
        try {
            this.substrings = (Sequence) orElement.asImplicit(16);
        } catch (ParseException e) {
            throw new LdapException("The sub filters in an LDAP substring-filter cannot be parsed: " + e.getMessage());
        }

        try {
            // Get attribute type
            this.attributeType = new String(this.substrings.getElement(0).getContent(), StandardCharsets.UTF_8);

            // Build a wildcard pattern from the substring parts
            StringBuilder pattern = new StringBuilder();

            Sequence subPartSeq = (Sequence) this.substrings.getElement(1);

            for (int x = 0; x < subPartSeq.size(); x++) {
                int seqType = ((DERTaggedObject) subPartSeq.getElement(x)).getTagNumber();
                String subPart = new String(subPartSeq.getElement(x).getContent(), StandardCharsets.UTF_8);

                switch (seqType) {
                case 0:
                    // Any string matches, as long as it begins with {@code subPart}
                    pattern.append(subPart).append("*");
                    break;
                case 1:
                    // Anything before {@code subPart} and after it matches
                    pattern.append("*").append(subPart).append("*");
                    break;
                case 2:
                    // Any string matches, as long as it ends with {@code subPart}
                    pattern.append("*").append(subPart);
                    break;
                }
            }

            this.pattern = pattern.toString();

        } catch (Exception e) {
            throw new LdapException(
                    "Cannot parse tagged object for LDAP substring filter: " + e.getMessage(), e);
        }
    }

    @Override
    protected DERTaggedObject toAsn1() {
        return new DERTaggedObject(this.substrings, 4, false, true, true);
    }

    @Override
    public String toString() {
        // Escape values
        String escaped = this.pattern
                .replace("\\", "\\5C")
                .replace("(", "\\28")
                .replace(")", "\\29")
                .replace("\u0000", "\\00");

        return "(" + this.attributeType + "=" + escaped + ")";
    }
}
