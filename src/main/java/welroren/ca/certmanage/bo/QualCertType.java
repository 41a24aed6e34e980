/*
 * Names only a Description attribute and declares no field of its own, so defAttributes is its
 * whole behaviour.
 */
package welroren.ca.certmanage.bo;

import welroren.secsignersigg.BusinessObject;

/**
 * Type of a qualified certificate.
 */
public class QualCertType extends BusinessObject {

    private static final long serialVersionUID = 20231114115L;

    private static final String[] attributeNames = { "Description" };

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }
}
