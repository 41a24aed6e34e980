/*
 * Turns one metadata TOC entry JSON object into typed parts: the statement, the biometric status
 * reports, the status reports as Certification objects, and the rogue list address and hash. All
 * parsing happens in the constructor, and later calls only read fields. The certification checks
 * scan the status reports against fixed sets of status strings. Each level's set holds that level
 * and every higher one, so the checks form a ladder.
 */
package welroren.secsignersigg;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class FidoMetadataEntry {
    private MetadataStatement metadataStatement;

    /**
     * Stays null when the entry has no biometricStatusReports key, unlike statusReports, so
     * callers must check it for null.
     */
    private List<BiometricStatusReport> biometricStatusReports;

    /**
     * Never null after construction and empty when the key is missing, in which case every
     * certification check returns false.
     */
    private List<Certification> statusReports;

    private String rogueListUrl;
    private String rogueListHash;

    public FidoMetadataEntry(JsonObject entry) throws JsonException {
        if (entry.hasKey("metadataStatement"))
            this.metadataStatement = new MetadataStatement(entry.getObject("metadataStatement"));

        if (entry.hasKey("biometricStatusReports")) {
            this.biometricStatusReports = new LinkedList<>();

            JsonArray reports = entry.getArray("biometricStatusReports");
            for (int i = 0; i < reports.size(); i++) {
                this.biometricStatusReports.add(new BiometricStatusReport(reports.getObject(i)));
            }
        }

        // The list is created before the array is read, so an entry without statusReports still
        // yields an empty list; the null check covers a missing array.
        this.statusReports = new LinkedList<>();
        JsonArray reports = entry.getArray("statusReports");
        if (reports != null) {
            for (int i = 0; i < reports.size(); i++) {
                this.statusReports.add(new Certification(reports.getObject(i)));
            }
        }

        if (entry.hasKey("rogueListURL")) this.rogueListUrl = entry.getString("rogueListURL");
        if (entry.hasKey("rogueListHash")) this.rogueListHash = entry.getString("rogueListHash");
    }

    public MetadataStatement getMetadataStatement() {
        return metadataStatement;
    }

    public List<BiometricStatusReport> getBiometricStatusReports() {
        return biometricStatusReports;
    }

    public List<Certification> getStatusReports() {
        return statusReports;
    }

    /**
     * Gives an empty string instead of null when the entry had no rogueListURL key; the hash
     * getter below does the same.
     */
    public String getRogueListUrl() {
        return rogueListUrl != null ? rogueListUrl : "";
    }

    public String getRogueListHash() {
        return rogueListHash != null ? rogueListHash : "";
    }

    /**
     * True if any status report's status equals one of these strings exactly and case-sensitively,
     * as List.contains uses equals. The plain FIDO_CERTIFIED status counts here but in none of the
     * level checks below.
     */
    public boolean isFidoCertified() {
        List<String> fidoCertifiedStatuses = Arrays.asList(
                "FIDO_CERTIFIED",
                "FIDO_CERTIFIED_L1",
                "FIDO_CERTIFIED_L1plus",
                "FIDO_CERTIFIED_L2",
                "FIDO_CERTIFIED_L2plus",
                "FIDO_CERTIFIED_L3",
                "FIDO_CERTIFIED_L3plus");

        for (Certification certification : this.statusReports) {
            if (fidoCertifiedStatuses.contains(certification.getStatus())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Level 1 or higher. For example, a report with status FIDO_CERTIFIED_L2plus makes this,
     * isLevel1PlusCertified, isLevel2Certified and isLevel2PlusCertified true, while
     * isLevel3Certified stays false.
     */
    public boolean isLevel1Certified() {
        List<String> fidoCertifiedStatuses = Arrays.asList(
                "FIDO_CERTIFIED_L1",
                "FIDO_CERTIFIED_L1plus",
                "FIDO_CERTIFIED_L2",
                "FIDO_CERTIFIED_L2plus",
                "FIDO_CERTIFIED_L3",
                "FIDO_CERTIFIED_L3plus");

        for (Certification certification : this.statusReports) {
            if (fidoCertifiedStatuses.contains(certification.getStatus())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Accepts L1plus and every higher status, so a report that is only FIDO_CERTIFIED_L1 fails
     * here.
     */
    public boolean isLevel1PlusCertified() {
        List<String> fidoCertifiedStatuses = Arrays.asList(
                "FIDO_CERTIFIED_L1plus",
                "FIDO_CERTIFIED_L2",
                "FIDO_CERTIFIED_L2plus",
                "FIDO_CERTIFIED_L3",
                "FIDO_CERTIFIED_L3plus");

        for (Certification certification : this.statusReports) {
            if (fidoCertifiedStatuses.contains(certification.getStatus())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Same scan with the threshold at L2; one matching report anywhere in the list is enough,
     * whatever the order.
     */
    public boolean isLevel2Certified() {
        List<String> fidoCertifiedStatuses = Arrays.asList(
                "FIDO_CERTIFIED_L2",
                "FIDO_CERTIFIED_L2plus",
                "FIDO_CERTIFIED_L3",
                "FIDO_CERTIFIED_L3plus");

        for (Certification certification : this.statusReports) {
            if (fidoCertifiedStatuses.contains(certification.getStatus())) {
                return true;
            }
        }

        return false;
    }

    public boolean isLevel2PlusCertified() {
        List<String> fidoCertifiedStatuses = Arrays.asList(
                "FIDO_CERTIFIED_L2plus",
                "FIDO_CERTIFIED_L3",
                "FIDO_CERTIFIED_L3plus");

        for (Certification certification : this.statusReports) {
            if (fidoCertifiedStatuses.contains(certification.getStatus())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Only L3 and L3plus pass; every lower level, and plain FIDO_CERTIFIED, gives false.
     */
    public boolean isLevel3Certified() {
        List<String> fidoCertifiedStatuses = Arrays.asList(
                "FIDO_CERTIFIED_L3",
                "FIDO_CERTIFIED_L3plus");

        for (Certification certification : this.statusReports) {
            if (fidoCertifiedStatuses.contains(certification.getStatus())) {
                return true;
            }
        }

        return false;
    }

    /**
     * The top of the ladder: the list has one element, so only an exact FIDO_CERTIFIED_L3plus
     * status matches.
     */
    public boolean isLevel3PlusCertified() {
        List<String> fidoCertifiedStatuses = Collections.singletonList("FIDO_CERTIFIED_L3plus");

        for (Certification certification : this.statusReports) {
            if (fidoCertifiedStatuses.contains(certification.getStatus())) {
                return true;
            }
        }

        return false;
    }
}
