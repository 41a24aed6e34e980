package welroren.secsignersigg;

/**
 * Holds both keys as passed in, with no null checks and no check that the two keys belong
 * together.
 */
public final class RsaKeyPair {
	
    private RsaPrivateKey2 privateKey; 
    private RsaPublicKey publicKey;

	/**
     * Public constructor of a RSA key pair.
     *
     * @param pubKey the public key of the pair.
     * @param privKey the private key of the pair.
     *
     */
	public RsaKeyPair(RsaPublicKey pubKey, RsaPrivateKey2 privKey) {
        this.publicKey = pubKey;
        this.privateKey = privKey;
    }
 
    /**
     * This method returns a private key entry of the RSA key pair.
     *
     * @return the private key entry.
     *
     */
    public RsaPrivateKey2 getPrivateKey() {
        return this.privateKey;
    }

    /**
     * This method returns a public key entry of the RSA key pair.
     *
     * @return the public key entry.
     *
     */
    public RsaPublicKey getPublicKey() {
        return this.publicKey;
    }

   
}
