/*
 * Keeps a PIN letter template for an organisation: the owning organisation ID, the PDF form as raw
 * bytes and its file name, with four attribute names returned by defAttributes.
 */
package welroren.ca.certmanage.bo;

import welroren.secsignersigg.BusinessObject;

/**
 * A PIN letter template of an organisation: a PDF form, its name and its file name.
 */
public class RegAuthPinLetter extends BusinessObject {

    private static final long serialVersionUID = 20231114109L;

    private static final String[] attributeNames = {
        "OrgId", "Name", "PinLetter", "FileName"
    };

    private Long orgId;
    /**
     * The getter and setter pass the array reference itself with no copy, so writing into the
     * returned array changes this object's template.
     */
    private byte[] pinLetter;
    private String fileName;

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public byte[] getPinLetter() {
        return pinLetter;
    }

    public void setPinLetter(byte[] pinLetter) {
        this.pinLetter = pinLetter;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
