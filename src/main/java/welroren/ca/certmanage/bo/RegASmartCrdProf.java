/*
 * Joins a registration authority and a smartcard profile by their two IDs, one pair per object,
 * both named by defAttributes in that order.
 */
package welroren.ca.certmanage.bo;

import welroren.secsignersigg.BusinessObject;

/**
 * Assigns a smartcard profile to a registration authority.
 */
public class RegASmartCrdProf extends BusinessObject {

    private static final long serialVersionUID = 20231114107L;

    private static final String[] attributeNames = {
        "RegistAuthId", "SmartcardProfileId"
    };

    /**
     * Both IDs are boxed Longs that stay null until set; nothing here checks that they refer to
     * existing rows.
     */
    private Long registAuthId;
    private Long smartcardProfileId;

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    public Long getRegistAuthId() {
        return registAuthId;
    }

    public void setRegistAuthId(Long registAuthId) {
        this.registAuthId = registAuthId;
    }

    public Long getSmartcardProfileId() {
        return smartcardProfileId;
    }

    public void setSmartcardProfileId(Long smartcardProfileId) {
        this.smartcardProfileId = smartcardProfileId;
    }
}
