/*
 * Holds the byte arrays and CMS objects gathered for one signature, such as the hash, signed info,
 * certificate and signature value, as a plain mutable carrier with no checks.
 */
package welroren.secsignersigg;

public class SignData {
    /**
     * Every field starts null and stays null until its setter runs. Setters store the given
     * references and getters return them, so caller and holder share the same arrays.
     */
    private byte[] hash;
    private byte[] signedInfo;
    private byte[] certificate;
    private byte[] encryptedKey;
    private SignedData keyInfo;
    private CmsSignerInfo timestamp;
    private byte[] extra;
    /** The signature value computed over the hash. */
    private byte[] encryptedDigest;

    /**
     * Neither copies nor validates, so passing null clears the stored value.
     */
    public void setHash(byte[] hash) {
        this.hash = hash;
    }

    public byte[] getHash() {
        return hash;
    }

    public void setSignedInfo(byte[] signedInfo) {
        this.signedInfo = signedInfo;
    }

    public byte[] getSignedInfo() {
        return signedInfo;
    }

    public void setCertificate(byte[] certificate) {
        this.certificate = certificate;
    }

    public byte[] getCertificate() {
        return certificate;
    }

    public void setEncryptedKey(byte[] encryptedKey) {
        this.encryptedKey = encryptedKey;
    }

    public byte[] getEncryptedKey() {
        return encryptedKey;
    }

    public void setKeyInfo(SignedData keyInfo) {
        this.keyInfo = keyInfo;
    }

    public SignedData getKeyInfo() {
        return keyInfo;
    }

    public void setTimestamp(CmsSignerInfo timestamp) {
        this.timestamp = timestamp;
    }

    public CmsSignerInfo getTimestamp() {
        return timestamp;
    }

    public void setExtra(byte[] extra) {
        this.extra = extra;
    }

    public byte[] getExtra() {
        return extra;
    }

    public void setEncryptedDigest(byte[] encryptedDigest) {
        this.encryptedDigest = encryptedDigest;
    }

    public byte[] getEncryptedDigest() {
        return encryptedDigest;
    }
}
