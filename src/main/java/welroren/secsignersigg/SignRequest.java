/*
 * Carries one signing request from creation to completion: identifying text, the documents to
 * sign, optional text parts, raw byte chunks, a payload and three status flags. The constructor
 * sets the fixed fields, and everything else arrives through setters and stays null or false until
 * then. clearData drops documents and chunks, after which getDocuments returns null, so callers
 * must read them first.
 */
package welroren.secsignersigg;

public class SignRequest {

    private String reference;
    private String name;
    private String type;
    private SignableDocument[] documents;
    private String firstPart;
    private String secondPart;
    private String extra;
    private String detail;
    private String note;
    private String comment;
    private boolean requiresSignature;
    /**
     * Set only through setChunks and dropped by clearData; no method here returns it.
     */
    private byte[][] chunks;

    private boolean done;
    private boolean verified;
    private boolean expired;
    private String payload;

    public SignRequest(String name, String type, String reference, boolean requiresSignature, SignableDocument[] documents) {
        this.name = name;
        this.type = type;
        this.reference = reference;
        this.requiresSignature = requiresSignature;
        // The array reference is stored as given, not copied, so later changes by the caller show
        // up here, and getDocuments hands out the same array.
        this.documents = documents;
    }

    public String getReference() {
        return reference;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public SignableDocument[] getDocuments() {
        return documents;
    }

    /**
     * Both parts are set together; passing null for one clears it.
     */
    public void setParts(String firstPart, String secondPart) {
        this.firstPart = firstPart;
        this.secondPart = secondPart;
    }

    public String getFirstPart() {
        return firstPart;
    }

    public String getSecondPart() {
        return secondPart;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * Clears the documents and chunks to free some memory.
     */
    public void clearData() {
        documents = null;
        chunks = null;
    }

    /**
     * One-way: no method here resets done to false.
     */
    public void markDone() {
        done = true;
    }

    public boolean isDone() {
        return done;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public boolean isVerified() {
        return verified;
    }

    /**
     * Like verified, this flag is plain state with no link to done; the class does not check their
     * combinations.
     */
    public void setExpired(boolean expired) {
        this.expired = expired;
    }

    public boolean isExpired() {
        return expired;
    }


    public void setPayload(String payload) {
        this.payload = payload;
    }

    public String getPayload() {
        return payload;
    }

    public void setChunks(byte[][] chunks) {
        this.chunks = chunks;
    }
}
