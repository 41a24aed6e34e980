/*
 * Describes one certificate slot of a smartcard profile: which certificate profile fills it and
 * the labels the certificate and its key carry on the card. A smartcard profile with several
 * certificates takes one such object per certificate, and defAttributes returns the four names in
 * field order.
 */
package welroren.ca.certmanage.bo;

import welroren.secsignersigg.BusinessObject;

/**
 * A certificate that a smartcard profile puts on the card: its certificate profile and the labels of
 * the certificate and its key on the card.
 */
public class SmartCrdCertProf extends BusinessObject {

    private static final long serialVersionUID = 20231114111L;

    private static final String[] attributeNames = {
        "SmartcardProfileId", "CertProfileId", "CertLabel", "KeyLabel"
    };

    private Long smartcardProfileId;
    private Long certProfileId;
    /**
     * The two labels are independent Strings; nothing here ties them together or checks them
     * against the card.
     */
    private String certLabel;
    private String keyLabel;

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    public Long getSmartcardProfileId() {
        return smartcardProfileId;
    }

    public void setSmartcardProfileId(Long smartcardProfileId) {
        this.smartcardProfileId = smartcardProfileId;
    }

    public Long getCertProfileId() {
        return certProfileId;
    }

    public void setCertProfileId(Long certProfileId) {
        this.certProfileId = certProfileId;
    }

    public String getCertLabel() {
        return certLabel;
    }

    public void setCertLabel(String certLabel) {
        this.certLabel = certLabel;
    }

    public String getKeyLabel() {
        return keyLabel;
    }

    public void setKeyLabel(String keyLabel) {
        this.keyLabel = keyLabel;
    }
}
