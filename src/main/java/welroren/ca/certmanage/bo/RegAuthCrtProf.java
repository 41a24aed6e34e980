/*
 * Pairs a registration authority ID with a certificate profile ID, one link per object, listed by
 * defAttributes in that order.
 */
package welroren.ca.certmanage.bo;

import welroren.secsignersigg.BusinessObject;

/**
 * Assigns a certificate profile to a registration authority.
 */
public class RegAuthCrtProf extends BusinessObject {

    private static final long serialVersionUID = 20231114105L;

    private static final String[] attributeNames = {
        "RegistAuthId", "CertProfileId"
    };

    /**
     * Null until set; an authority with several certificate profiles appears in one object per
     * profile, since each object carries one profile ID.
     */
    private Long registAuthId;
    private Long certProfileId;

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

    public Long getCertProfileId() {
        return certProfileId;
    }

    public void setCertProfileId(Long certProfileId) {
        this.certProfileId = certProfileId;
    }
}
