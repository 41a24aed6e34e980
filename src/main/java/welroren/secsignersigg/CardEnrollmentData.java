/*
 * Bundles the inputs needed to enroll one smartcard: its serial, the card record, the owner's
 * identity profile, the card profile, and a map from each card certificate profile entry to its
 * certificate profile. The constructor sets every value once, and there are no setters, so the
 * object is only read afterwards.
 */
package welroren.secsignersigg;

import java.util.Map;

import welroren.ca.certmanage.bo.CertProfile;
import welroren.ca.certmanage.bo.SmartCrdCertProf;
import welroren.ca.certmanage.bo.Smartcard;
import welroren.ca.certmanage.bo.SmartcardProfile;
import welroren.user.bo.IdProfile;

public class CardEnrollmentData {
    private String serial;
    private Smartcard smartcard;
    private IdProfile idProfile;
    private SmartcardProfile smartcardProfile;
    /**
     * Keyed by the card-profile entry, so each card certificate slot maps to one certificate
     * profile; the map reference is stored as passed, so later changes by the caller show through
     * here.
     */
    private Map<SmartCrdCertProf, CertProfile> certProfiles;



    public CardEnrollmentData(String serial,
                              Smartcard smartcard,
                              IdProfile idProfile,
                              SmartcardProfile smartcardProfile,
                              Map<SmartCrdCertProf, CertProfile> certProfiles) {
        this.serial = serial;
        this.smartcard = smartcard;
        this.idProfile = idProfile;
        this.smartcardProfile = smartcardProfile;
        this.certProfiles = certProfiles;
    }


    public String getSerial() {
        return serial;
    }

    public Smartcard getSmartcard() {
        return smartcard;
    }

    public IdProfile getIdProfile() {
        return idProfile;
    }

    public SmartcardProfile getSmartcardProfile() {
        return smartcardProfile;
    }

    public Map<SmartCrdCertProf, CertProfile> getCertProfiles() {
        return certProfiles;
    }
}
