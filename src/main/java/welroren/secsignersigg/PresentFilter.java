package welroren.secsignersigg;

import java.nio.charset.StandardCharsets;

/**
 * Represents an LDAP present-filter (tag [7]).
 */
public class PresentFilter extends Filter {

    private String attributeDescription;

    /**
     * Constructor for new instances.
     *
     * @param attrDesc A value that is set as the attribute description of the filter.
     */
    public PresentFilter(String attrDesc) {
        this.attributeDescription = attrDesc;
    }

    /**
     * Constructor for parsing existing instances that were parsed from ASN.1 objects.
     *
     * @param presentElement The tagged element which is used to parse the attribute description.
     * @throws LdapException If the attribute description value cannot be extracted from the {@code presentElement}
     *         object.
     */
    public PresentFilter(DERTaggedObject presentElement) throws LdapException {
        try {
            // The attribute description is read as an OCTET STRING (universal tag 4) under the
            // implicit [7] tag, decoded as UTF-8.
            OctetString attrDesc = (OctetString) presentElement.asImplicit(4);
            this.attributeDescription = new String(attrDesc.getValue(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new LdapException(
                    "The attribute description in an LDAP present-filter cannot be parsed: " + e.getMessage());
        }

    }

    public String getAttributeDescription() {
        return this.attributeDescription;
    }

    @Override
    protected DERTaggedObject toAsn1() {
        // A null description from the public constructor throws NullPointerException here, not
        // when the filter is built.
        OctetString presentAsn = new OctetString(this.attributeDescription.getBytes(StandardCharsets.UTF_8));

        return new DERTaggedObject(presentAsn, 7, false, true, true);
    }

    @Override
    public String toString() {
        // Renders as "(attr=*)"; the description is not escaped, unlike SubstringFilter.
        return "(" + getAttributeDescription() + "=*)";
    }
}
