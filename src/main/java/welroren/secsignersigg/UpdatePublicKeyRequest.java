/*
 * Carries a new public key for a SecSign ID, with its type, a signature over it, a signed
 * challenge, a timestamp, a device id and an optional encrypted key, name and description. It
 * targets the mobile server's public key update, and failures come back as an
 * UpdatePublicKeyErrorResponse.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

public class UpdatePublicKeyRequest extends MobileAuthRequest {


    private static final long serialVersionUID = 20171109001L;
    private String secSignId;
    /**
     * A primitive int, so the key type is 0 until it is set. Its codes are not defined here.
     */
    private int keyType;
    private byte[] publicKey;
    private byte[] publicKeySignature;
    /**
     * 0 until setTimestamp is called. The unit is not fixed by this class.
     */
    private long timestamp;
    private byte[] challenge;
    private byte[] challengeSignature;
    private String deviceId;
    /**
     * Defaults to 1, so a sender that never calls setVersion sends version 1, not 0.
     */
    private long version = 1;
    private byte[] encryptedKey;
    /**
     * Defaults to FALSE, but the setter accepts null, so a receiver may see null as well as true
     * or false.
     */
    private Boolean forceUpdate = Boolean.FALSE;
    private String keyName;
    private String description;

    public void setSecSignId(String secSignId) {
        this.secSignId = secSignId;
    }

    public void setKeyType(int keyType) {
        this.keyType = keyType;
    }

    /**
     * The byte-array setters keep the caller's references without copying them.
     */
    public void setPublicKey(byte[] publicKey) {
        this.publicKey = publicKey;
    }

    public void setPublicKeySignature(byte[] publicKeySignature) {
        this.publicKeySignature = publicKeySignature;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setChallenge(byte[] challenge) {
        this.challenge = challenge;
    }

    public void setChallengeSignature(byte[] challengeSignature) {
        this.challengeSignature = challengeSignature;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public void setEncryptedKey(byte[] encryptedKey) {
        this.encryptedKey = encryptedKey;
    }

    public void setForceUpdate(Boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
    }

    public void setKeyName(final String keyName) {
        this.keyName = keyName;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    @Override
    public String getRequestName() {
        return "welroren.secappserver.mobile.PKIMobileAuthSecAppServer.updateSecSignIDPublicKey";
    }

    @Override
    public SecPKIResponse getErrorResponse(int errorCode, String errorMessage) {
        // Failures use the public-key-specific subclass of MobileAuthErrorResponse.
        return new UpdatePublicKeyErrorResponse(errorCode, errorMessage);
    }

    public String getSecSignId() {
        return secSignId;
    }

    public int getKeyType() {
        return keyType;
    }

    public byte[] getPublicKey() {
        return publicKey;
    }

    public byte[] getPublicKeySignature() {
        return publicKeySignature;
    }

    public String getDeviceId() {
        return deviceId;
    }
}
