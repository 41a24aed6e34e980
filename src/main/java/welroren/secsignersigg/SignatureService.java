/*
 * Declares a signing backend that reports whether it has an EC key, lists certificates, and signs
 * a given message digest.
 */
package welroren.secsignersigg;

public interface SignatureService {

    boolean hasEcKey() throws SecSignerException;

    X509Cert[] listSignatures() throws SecSignerException;

    byte[] signWithAuthenticationKey(byte[] messageDigest, byte[] digestAlgorithmExtension,
                 HashAlgorithm digestAlgorithm, boolean usePseudoKey, boolean allowSoftwareKey) throws SecSignerException;

}
