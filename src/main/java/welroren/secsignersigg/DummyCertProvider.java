/*
 * Serves TLS ticket decryptors from the parent server. When the parent lookup throws, it
 * substitutes a decryptor built from a freshly generated self-signed RSA certificate.
 * createDummyCert signs the certificate's to-be-signed bytes with RSA-PSS over SHA-256 and returns
 * a PKCS#12 keystore holding the certificate and private key, paired with a password.
 * getTicketDecryptor opens that keystore through SoftKeyReader with the same password. The result
 * is kept in a static field and reused by every instance once it exists.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.text.ParseException;
import java.util.Date;

import welroren.cryptolib.SoftKey;

public class DummyCertProvider extends StaticTlsServer {

    /**
     * Shared by all instances. It stays null until a fallback build succeeds, and a failed build
     * leaves it null, so the next failing lookup tries again.
     */
    private static TlsTicketDecryptor dummyCert;
    
    public DummyCertProvider(RequestContext context, SecureRandomSource random, long validityPeriodSec) throws SecSignerException {
        super(context, random, validityPeriodSec);
    }

    @Override
    public TlsTicketDecryptor getTicketDecryptor(String keyID) {
        try {
            // Any exception from the parent lookup, not only a missing key, leads to the fallback
            // below.
            return super.getTicketDecryptor(keyID); 
        }
        catch (Exception e) {
            // Fall back to a self-signed dummy certificate, created once.
            if (dummyCert == null) {
                // Create RSA key pair and self-signed cert
                try {
                    String password = "DummyPassword";
                    // The same password string goes into the keystore here and into SoftKeyReader
                    // below, so the reader can open what was just stored.
                    byte[] certBytes = createDummyCert(password).getValue();
                    SoftKey key = new SoftKey(certBytes, (byte[][]) null);
                    SoftKeyReader softKeyReader = new SoftKeyReader(key, password, new SecureRandom());
                    dummyCert = new TlsCryptoAdapter(softKeyReader);
                }
                catch (Exception e1) {
                    Logger.logTrace("Can't create dummy key for lets encrpyt: " + e1);
                }
            }
            Logger.logTrace("Returning Dummy Lets Encrypt Cert for Connection Test");
            // If building the fallback failed, this returns null.
            return dummyCert;
        }
    }
    
    /**
     * Builds the certificate in memory and returns a NamedValue pairing the PKCS#12 keystore with
     * the given password.
     */
    public static NamedValue createDummyCert(String password) throws SecSignerException, SecSignerCheckException, IOException, ParseException
    {
        SecureRandomSource rand = new SecureRandomSource(new SecureRandom());
        // Create the SHA-256 digest
        HashAlgorithm digest = DigestFactory.forName("SHA256");
        
        // Create a new certificate

        X509Cert crtFromRequest3 = new X509Cert(digest);

        DistinguishedName dn = new DistinguishedName();
        dn.setCommonName("Lets Encrypt Dummy Cert");
        dn.setOrganization("Lets Encrypt Dummy Cert");
        crtFromRequest3.setSubject(dn);
        crtFromRequest3.setNotAfter(new Date());
        crtFromRequest3.setNotBefore(new Date());
        // Generate private key and create certificate
        RsaKeyPair keys = new RsaKeyGenerator(1024, rand).generate();
        RsaPublicKey publicKey = keys.getPublicKey();
        RsaPrivateKey2 privateKey = keys.getPrivateKey();
        BigInteger modulus = publicKey.getModulus();
        byte[] exponent = publicKey.getPublicExponent().toByteArray();
        byte[] modData = modulus.toByteArray();
        RsaPrivateKey2 keyWithParams = privateKey;
        // Issuer and subject are the same name, which makes the certificate self-signed.
        crtFromRequest3.setIssuer(dn);
        RsaPrivateKey2 privKeyFromCERequest = keyWithParams;
        crtFromRequest3.setSerialNumber(new BigInteger("1", 10));
        crtFromRequest3.setRsaPublicKey(modData, exponent);

        crtFromRequest3.getEncodedTbs();

        // Use PSS padding
        PssParameters pssParams = new PssParameters(digest.getOid(),
                                    digest.getDigestLength());
        ObjectIdentifier rsaPssOid = ObjectIdentifier.fromDer(ObjectIdentifier.OID_1_2_840_113549_1_1_10);
        crtFromRequest3.setKeyPolicy(pssParams);
        crtFromRequest3.setRsaPssParams(pssParams);
        crtFromRequest3.setSignatureAlgOid(rsaPssOid);
        crtFromRequest3.setTbsSignatureAlgorithm(rsaPssOid);

        // Sign the certificate with the RSA private key.
        byte[] encoded = crtFromRequest3.getEncodedTbs();
        // The modulus length in bytes sizes the PSS block; for example, a 1024-bit modulus gives
        // 128.
        int modbytelen = privKeyFromCERequest.getModulus().bitLength()/8;
        int hlen = digest.getDigestLength();
        // The salt is as long as the digest, 32 bytes for SHA-256, matching the PssParameters set
        // on the certificate.
        byte[] salt = new byte[hlen];
        rand.nextBytes(salt);
        byte[] encodedTbs = RsaPadding.pssEncode(encoded, digest, modbytelen, salt);
        // Applying the private-key operation to the PSS-encoded block yields the raw RSA
        // signature.
        byte[] sig = privKeyFromCERequest.decrypt(encodedTbs);
        // The signature is fitted to the modulus byte length, so its size is fixed.
        crtFromRequest3.setSignature(ArrayUtils.fitToLength(sig,
          privKeyFromCERequest.getModulus().bitLength()/8));

        // Store the new cert together with the private key in a PKCS#12
        // keystore.
        Pkcs12Keystore keyStore = new Pkcs12Keystore(new X509Cert[] { crtFromRequest3 }, 
                                        null, null, 
                                        privateKey, 
                                        null, null);
        // The caller gets the keystore together with the password needed to open it.
        return new NamedValue(keyStore, password);
    }
   
}
