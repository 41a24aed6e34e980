/*
 * Probes once whether the running JVM provides EdDSA, and verifies EdDSA signatures given raw
 * public key bytes. verifyEdDsa first wraps the key bytes into an X.509-encoded public key through
 * toPublicKey, then runs a JDK Signature verification over the signed data. Both steps log any
 * failure and rethrow it as IllegalArgumentException.
 */
package welroren.secsignersigg;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

public class EdDsaSupport
{
  /**
   * Null until the first isEdDsaSupported call, after which it holds the cached probe result for
   * the lifetime of the class.
   */
  private static Boolean edDsaSupported = null;
  


  public static boolean isEdDsaSupported()
  {
    // The probe needs both a KeyFactory and a Signature for EdDSA. A missing provider surfaces as
    // NoSuchAlgorithmException and is recorded as unsupported.
    if (edDsaSupported == null) {
      try {
        KeyFactory keyFactory = getKeyFactory();
        if (keyFactory != null) {
          Signature signature = getSignature();
          if (signature != null) {
            edDsaSupported = Boolean.TRUE;
            Logger.logTrace("EdDSA is supported on this java version");
          } else {
            edDsaSupported = Boolean.FALSE;
            Logger.logTrace("EdDSA is not supported on this java version");
          }
          
        }
        else
        {
          edDsaSupported = Boolean.FALSE;
          Logger.logTrace("EdDSA is not supported on this java version");
        }
      }
      catch (NoSuchAlgorithmException e) {
        edDsaSupported = Boolean.FALSE;
        Logger.logTrace("EdDSA is not supported on this java version");
      }
    }
    return edDsaSupported.booleanValue();
  }
  
  private static KeyFactory getKeyFactory() throws NoSuchAlgorithmException {
    return KeyFactory.getInstance("EdDSA");
  }
  
  private static Signature getSignature() throws NoSuchAlgorithmException {
    // JCA algorithm names are matched case-insensitively, so this finds the same algorithm as
    // "EdDSA".
    return Signature.getInstance("EDDSA");
  }
  
  public static boolean verifyEdDsa(byte[] X, byte[] signedData, byte[] signature)
  {
    return verifyWithKey(toPublicKey(X), signedData, signature);
  }
  
  private static boolean verifyWithKey(PublicKey publicKey, byte[] signedData, byte[] signature)
  {
    try
    {
      Signature signer = getSignature();
      signer.initVerify(publicKey);
      signer.update(signedData);
      // A well-formed signature that does not match returns false; only errors such as an unusable
      // key or a malformed signature reach the catch.
      return signer.verify(signature);
    }
    catch (Exception e) {
      Logger.logException(e);
      Logger.logError("Can't verify EdDSA signature: " + e.getMessage());
    }
    // Reached only after an exception, so callers get either a boolean result or this exception.
    throw new IllegalArgumentException("Can't verify the EdDSA signature.");
  }
  
  // Wraps the raw key bytes into a DER SubjectPublicKeyInfo so the JDK key factory can read it
  private static PublicKey toPublicKey(byte[] pubKey)
  {
    try
    {
      Sequence seqPublicKey = new Sequence(true);
      seqPublicKey.addElement(new AlgorithmIdentifier(ObjectIdentifier.fromDer(ObjectIdentifier.OID_CURVE25519), null));
      seqPublicKey.addElement(new AsnOctetStringWithTag((byte)0, pubKey));
      KeyFactory keyFactory = getKeyFactory();
      // The DER bytes of the sequence serve as the X.509 key spec. Key bytes the factory rejects
      // fail here and are turned into IllegalArgumentException below.
      return keyFactory.generatePublic(new X509EncodedKeySpec(seqPublicKey.getEncoded()));
    }
    catch (Exception e) {
      Logger.logException(e);
      Logger.logError("Can't convert EdDSA public key: " + e.getMessage());
    }
    throw new IllegalArgumentException("Can't convert the EdDSA public key.");
  }
}
