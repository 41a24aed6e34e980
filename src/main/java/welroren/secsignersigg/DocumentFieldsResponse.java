/*
 * Carries many per-document arrays of text, boxed flags, ids, versions and byte blobs on top of
 * SecPKIResponse. Most arrays are read back whole through getters that return the stored
 * reference. Ids and versions are instead read one element at a time through index accessors that
 * tolerate an unset array.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

public class DocumentFieldsResponse extends SecPKIResponse {

    private static final long serialVersionUID = 20230109001L;

    private String[] titles;
    private Long[] ids;
    private Long[] versions;
    private String[] labels;
    private String[] codes;
    private String[] summaries;
    private String[] remarks;
    private String[] notes;
    /**
     * Boxed Boolean arrays can hold null as well as true or false, so unboxing an entry in a
     * condition can throw NullPointerException; Boolean.TRUE.equals avoids that.
     */
    private Boolean[] enabledFlags;
    private String[] owners;
    private String[] tags;
    private String[] dates;
    private String[] locations;
    private String[] aliases;
    /**
     * One byte array per document entry; inner arrays may differ in length or be null.
     */
    private byte[][] blobs;
    private Boolean[] approved;
    private Boolean[] rejected;
    private Boolean[] pending;
    private Boolean[] archived;
    private Boolean[] locked;
    private Boolean[] hidden;
    private Boolean[] readOnly;
    private Boolean[] signed;
    private Boolean[] sealed;
    private Boolean[] revoked;



    public DocumentFieldsResponse() {
        super();
    }

    public DocumentFieldsResponse(int e, String em) {
        super(e, em);
    }



    public String[] getTitles() {
        return this.titles;
    }

    /**
     * Returns null when no ids array was set, otherwise ids[i] as stored, which may itself be
     * null; an i outside 0 to length minus 1 throws ArrayIndexOutOfBoundsException. Example: with
     * ids {7L, 9L}, getIdAt(1) gives 9 and getIdAt(2) throws, while with ids unset getIdAt(5)
     * gives null.
     */
    public Long getIdAt(int i) {
        // Checked first so an unset array yields null rather than a NullPointerException; a null
        // result can therefore mean either an unset array or a null element.
        if (this.ids == null) {
            return null;
        }
        return this.ids[i];
    }

    /**
     * Same rules as getIdAt, applied to the versions array: null when unset, the stored element
     * otherwise, and an out-of-range index throws.
     */
    public Long getVersionAt(int i) {
        if (this.versions == null) {
            return null;
        }
        return this.versions[i];
    }

    public String[] getLabels() {
        return this.labels;
    }

    public String[] getCodes() {
        return this.codes;
    }

    public String[] getNotes() {
        return this.notes;
    }

    public Boolean[] getEnabledFlags() {
        return this.enabledFlags;
    }

    public String[] getOwners() {
        return this.owners;
    }

    public String[] getSummaries() {
        return this.summaries;
    }

    public String[] getRemarks() {
        return this.remarks;
    }

    public String[] getDates() {
        return this.dates;
    }

    public String[] getTags() {
        return this.tags;
    }

    public String[] getLocations() {
        return this.locations;
    }

    public String[] getAliases() {
        return this.aliases;
    }

    public byte[][] getBlobs() {
        return this.blobs;
    }

    public Boolean[] getApproved() {
        return this.approved;
    }

    public Boolean[] getRejected() {
        return this.rejected;
    }

    public Boolean[] getPending() {
        return this.pending;
    }

    public Boolean[] getArchived() {
        return this.archived;
    }

    public Boolean[] getLocked() {
        return this.locked;
    }

    public Boolean[] getHidden() {
        return this.hidden;
    }

    public Boolean[] getReadOnly() {
        return this.readOnly;
    }

    public Boolean[] getSigned() {
        return this.signed;
    }

    public Boolean[] getSealed() {
        return this.sealed;
    }

    public Boolean[] getRevoked() {
        return this.revoked;
    }

    /**
     * Keeps the caller's array itself, so later edits to it change what getIdAt returns.
     */
    public void setIds(Long[] ids) {
        this.ids = ids;
    }

    public void setVersions(Long[] versions) {
        this.versions = versions;
    }
}
