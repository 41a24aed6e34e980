/*
 * Holds one expiry warning rule as a plain bean: the ID of the certificate profile it belongs to,
 * a lead time before expiry, a DNS domain, and two flags for whether the certificate holder and
 * the registration authority are warned. defAttributes exposes the five attribute names, and every
 * field has a plain getter and setter with no checks.
 */
package welroren.ca.certmanage.bo;

import welroren.secsignersigg.BusinessObject;

/**
 * A warning before the certificates of a certificate profile expire: when, and who is warned.
 */
public class CrtProfExpiryWrn extends BusinessObject {

    /**
     * Java serialization's version stamp for this class; changing it makes instances serialized
     * under the old value fail to deserialize.
     */
    private static final long serialVersionUID = 20231114113L;

    /**
     * One name per field, in the same order as the fields below; a field added without a name here
     * is not listed by defAttributes.
     */
    private static final String[] attributeNames = {
        "CertProfileId", "MinutesBeforeExpiry", "DnsDomain", "WarnCertHolder", "WarnRegistAuth"
    };

    private Long certProfileId;
    /**
     * Boxed Long, so an unset lead time is null; a caller that unboxes it without a check gets a
     * NullPointerException.
     */
    private Long minutesBeforeExpiry;
    private String dnsDomain;
    /**
     * Both warn flags are independent boxed Booleans with three states, true, false and null, and
     * neither setter touches the other.
     */
    private Boolean warnCertHolder;
    private Boolean warnRegistAuth;

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    public Long getCertProfileId() {
        return certProfileId;
    }

    public void setCertProfileId(Long certProfileId) {
        this.certProfileId = certProfileId;
    }

    public Long getMinutesBeforeExpiry() {
        return minutesBeforeExpiry;
    }

    public void setMinutesBeforeExpiry(Long minutesBeforeExpiry) {
        this.minutesBeforeExpiry = minutesBeforeExpiry;
    }

    public String getDnsDomain() {
        return dnsDomain;
    }

    public void setDnsDomain(String dnsDomain) {
        this.dnsDomain = dnsDomain;
    }

    public Boolean getWarnCertHolder() {
        return warnCertHolder;
    }

    public void setWarnCertHolder(Boolean warnCertHolder) {
        this.warnCertHolder = warnCertHolder;
    }

    public Boolean getWarnRegistAuth() {
        return warnRegistAuth;
    }

    public void setWarnRegistAuth(Boolean warnRegistAuth) {
        this.warnRegistAuth = warnRegistAuth;
    }
}
