/*
 * Exposes one biometric status report JSON object through typed getters. Each getter reads one
 * fixed key through the inherited helper, so an absent key, or a null object, gives an empty
 * string instead of null.
 */
package welroren.secsignersigg;

public class BiometricStatusReport extends FidoMetadataHelper {
    /**
     * Kept as passed to the constructor and only read after that.
     */
    private JsonObject entry;

    public BiometricStatusReport(JsonObject entry) {
        this.entry = entry;
    }

    public String getCertLevel() {
        return getString("certLevel", entry);
    }

    public String getModality() {
        return getString("modality", entry);
    }

    public String getEffectiveDate() {
        return getString("effectiveDate", entry);
    }

    public String getCertificationDescriptor() {
        return getString("certificationDescriptor", entry);
    }

    public String getCertificateNumber() {
        return getString("certificateNumber", entry);
    }

    public String getCertificationPolicyVersion() {
        return getString("certificationPolicyVersion", entry);
    }

    public String getCertificationRequirementsVersion() {
        return getString("certificationRequirementsVersion", entry);
    }
}
