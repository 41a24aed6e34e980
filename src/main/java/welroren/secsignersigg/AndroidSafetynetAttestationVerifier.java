/*
 * Verifies an android-safetynet attestation statement. It rebuilds the signed data from the
 * authenticator data and the client data hash, and checks that the JWT nonce equals its Base64
 * SHA-256 hash. It then applies the ctsProfileMatch and basicIntegrity policy, checks the leaf
 * certificate's common name, and verifies the JWT's RSA signature with the leaf key. Finally it
 * checks that each certificate is signed by the next one and checks the timestamp. Every failed
 * check ends the method with an exception, so the CredentialInfo filled from the leaf
 * certificate's subject is returned, marked verified, only after all of them pass.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class AndroidSafetynetAttestationVerifier extends AttestationFormat {
    /**
     * The strict flag only changes the case where ctsProfileMatch is false but basicIntegrity is
     * true, turning the logged warning into a rejection.
     */
    @Override
    public CredentialInfo verify(AttestationStatement attStmt, AuthenticatorData authData, ByteKey clientDataHash, boolean strict) throws ParseException, IOException, VerificationException, JsonException
    {
        // The signed data is the authenticator data's raw bytes followed directly by the client
        // data hash. For example, 37 bytes of authenticator data and a 32-byte hash give a 69-byte
        // array, with the hash starting at offset 37.
        byte[] signedData = new byte[authData.getRawBytes().getBytes().length+clientDataHash.getBytes().length];
        System.arraycopy(authData.getRawBytes().getBytes(),0,signedData,0, authData.getRawBytes().getBytes().length);
        System.arraycopy(clientDataHash.getBytes(),0,signedData, authData.getRawBytes().getBytes().length, clientDataHash.getBytes().length);

        // This runs before any JWT parsing. An empty ver is rejected here, while an empty but
        // non-null response passes on to the JWT parser.
        if(attStmt.getVer() == null || attStmt.getVer().isEmpty() || attStmt.getResponse() == null)
        {
            //Missing ver or response
            Logger.logError("Verifying Attestation Statement with android-safetynet format failed because it's missing the ver and response key");
            throw new IllegalArgumentException("Verifying Attestation Statement with android-safetynet format failed because it's missing the ver and response key");
        }

        Logger.logTrace("Verifying Attestation Statement with android-safetynet format");
        CredentialInfo outInfo = new CredentialInfo();
        outInfo.setAttestation(AttestationType.AnonymizationCA);


        //Android-Safetynet Attestation contains a JWT containing the hash of the signed data
        JwtParser jwt = new JwtParser(new String(attStmt.getResponse().getBytes()));

        //the nonce is the Base64 encoded SHA-256 hash of the signed data
        HashAlgorithm sha_alg = new Sha256Digest();
        sha_alg.update(signedData);
        // The comparison is an exact string match, so the nonce claim must use the same Base64
        // form that Base64Codec.encode produces for the 32-byte digest.
        String expectedNounce = Base64Codec.encode(sha_alg.doFinal());
        if(!expectedNounce.equals(jwt.getClaim("nonce")))
        {
            throw new IllegalArgumentException("FIDO Android-Safetynet Attestation is not valid because expectedNounce " + expectedNounce + " doesn't equal nonce " + jwt.getClaim("nonce"));
        }
        //without ctsProfileMatch only a warning is logged, unless in strict mode or basicIntegrity is false as well
        if(!Boolean.parseBoolean(jwt.getClaim("ctsProfileMatch")))
        {
            // Boolean.parseBoolean is true only for "true", ignoring case, so a missing or
            // malformed claim counts as false.
            boolean basicIntegrity = Boolean.parseBoolean(jwt.getClaim("basicIntegrity"));
            String warning = "FIDO Android-Safetynet Attestation: ctsProfileMatch is not true which means the device has not passed Android compatibility testing and has not been approved as a Google-certified Android device. But basicIntegrity is true which means the device likely wasn't tampered with. However, the device hasn't necessarily passed Android compatibility testing.";
            // If basicIntegrity is true and strict is off, only the warning is logged. If
            // basicIntegrity is true and strict is on, the warning text is thrown. If
            // basicIntegrity is false, the attestation is rejected whatever strict is.
            if(strict || !basicIntegrity)
            {
                throw new IllegalArgumentException(basicIntegrity ? warning : "FIDO Android-Safetynet Attestation: ctsProfileMatch and basicIntegrity is false, which means the device was likely tampered with or is emulated.");
            }
            else
            {
                Logger.logWarning(warning);
            }
        }
        String alg = jwt.getHeader().getString("alg");
        // Each x5c entry is a Base64 certificate. Entry 0 is used as the leaf, and each following
        // entry is treated as the issuer of the one before it.
        List<String> x5c = jwt.getHeader().getArray("x5c").toStringList();
        outInfo.setCertificates(new LinkedList<byte[]>());
        for(String cert: x5c)
        {
            outInfo.getCertificates().add(Base64Codec.decode(cert));
        }

        // An empty x5c list makes get(0) throw IndexOutOfBoundsException before any signature
        // work.
        X509Cert leafCert = new X509Cert(outInfo.getCertificates().get(0));
        if(!leafCert.getSubject().getCommonName().equals("attest.android.com"))
        {
            throw new IllegalArgumentException("Verifying Attestation Statement with android-safetynet format failed because the attestation cert is not issued to 'attest.android.com' but " + leafCert.getSubject().getCommonName());
        }

        HashAlgorithm digest = null;
        // A null alg makes this switch throw NullPointerException. Any value other than the three
        // listed leaves digest null and is rejected below.
        switch(alg)
        {
            case "RS256":
                digest = new Sha256Digest();
                break;
            case "RS384":
                digest = new Sha384Digest();
                break;
            case "RS512":
                digest = new Sha512Digest();
                break;
        }
        if(digest != null)
        {
            //verify signature
            RsaPublicKey pub = new RsaPublicKey(new BigInteger(leafCert.getRsaModulus()), new BigInteger(leafCert.getRsaPublicExponent()));
            // The hash covers the JWT's signed content and is checked against the JWT signature
            // using the leaf certificate's RSA modulus and exponent.
            digest.update(jwt.getSignedContent());
            byte[] digestToVerify = digest.doFinal();
            if (RsaSignatureAlgorithm.verify(jwt.getSignature(), digestToVerify, 0, digest.getOid(), pub))
            {
            }
            else
            {
                throw new IllegalArgumentException("FIDO Android-Safetynet Attestation failed because the JWT response could not be verified.");
            }
        }
        else
        {
            Logger.logTrace("Android-Safetynet JWT is not using a supported algorithm. Skipping verification (alg=" + alg + ")");
            throw new IllegalArgumentException("FIDO Android-Safetynet Attestation failed because the JWT algorithm is not supported: " + alg);
        }

        //verify certificate chain
        if(outInfo.getCertificates().size() > 1)
        {
            X509Cert[] certmaterial = new X509Cert[outInfo.getCertificates().size()];
            //parse certs
            for (int i = 0; i < outInfo.getCertificates().size(); i++)
            {
                certmaterial[i] = new X509Cert(outInfo.getCertificates().get(i));
            }

            //verify certificate chain
            for (int i = 0; i < certmaterial.length - 1; i++)
            {
                // Certificate i must verify against certificate i+1. With three certificates, 0 is
                // checked against 1, then 1 against 2. A single certificate skips the whole block.
                if (!certmaterial[i].verifySignature(certmaterial[i + 1]))
                {
                    Logger.logError("FIDO Android-Safetynet Attestation cert chain is not valid. Cert=" + certmaterial[i] + " Issuer=" + certmaterial[i + 1]);
                    throw new IllegalArgumentException("FIDO Android-Safetynet Attestation cert chain is not valid: " + i + " is not signed by " + (i + 1));
                }
            }
            //the root of the chain is not checked against a trusted certificate
        }


        //check timestamp
        String ts = jwt.getClaim("timestampMs");
        // A missing or empty timestampMs skips the freshness check. A non-numeric value makes
        // Long.valueOf throw NumberFormatException.
        if(ts != null && !ts.isEmpty())
        {
            Date timestampFromJWT = new Date((Long.valueOf(ts)));
            if (new Date().before(timestampFromJWT))
            {
                throw new IllegalArgumentException("FIDO Android-Safetynet Attestation failed because the timestampMs is in the future: " + timestampFromJWT);
            }
            // Together with the check above, the timestamp must lie between the date
            // DateUtils.minutesFromNow(-1) returns and the current time.
            if (timestampFromJWT.before(DateUtils.minutesFromNow(-1)))
            {
                throw new IllegalArgumentException("FIDO Android-Safetynet Attestation failed because the timestampMs is older than 1 minute: " + timestampFromJWT);
            }
        }
        // Id and name come from the leaf's OU and O. The display name is always
        // "attest.android.com", because of the common-name check above.
        outInfo.setId(leafCert.getSubject().getOrganizationalUnit());
        outInfo.setName(leafCert.getSubject().getOrganization());
        outInfo.setDisplayName(leafCert.getSubject().getCommonName());
        outInfo.setCredentialType("Android Device");
        // This is reached only after every check above has passed.
        outInfo.setVerified(true);

        return outInfo;
    }

}
