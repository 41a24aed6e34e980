/*
 * Verifies an Android Key attestation statement and builds a CredentialInfo describing the
 * attested credential. The single verify override joins the authenticator data and the client data
 * hash, and checks the statement signature over them with the leaf certificate's key. It then
 * checks that this key equals the credential public key in the authenticator data. Next it reads
 * the key description extension from the leaf: the challenge must equal the client data hash, and
 * the all-applications tag is rejected. Finally it walks the x5c chain and matches the chain's
 * last certificate against the embedded root list that useTestRoots selects.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Map;

/**
 * Holds no state besides the two static root lists, so verify can be called again and again; all
 * working data lives in locals of that method.
 */
public class AndroidKeyStoreAttestationVerifier extends AttestationFormat {
    /**
     * Roots used only when verify is called with useTestRoots true. This array replaces ROOT_CERTS
     * for that call rather than being added to it.
     */
    private static final String[] TEST_ROOT_CERTS =
    {
            "-----BEGIN CERTIFICATE-----\n" +
                    "MIIDFDCCArqgAwIBAgIBAjAKBggqhkjOPQQDAjCB3DE9MDsGA1UEAww0RkFLRSBB\n" +
                    "bmRyb2lkIEtleXN0b3JlIFNvZnR3YXJlIEF0dGVzdGF0aW9uIFJvb3QgRkFLRTEx\n" +
                    "MC8GCSqGSIb3DQEJARYiY29uZm9ybWFuY2UtdG9vbHNAZmlkb2FsbGlhbmNlLm9y\n" +
                    "ZzEWMBQGA1UECgwNRklETyBBbGxpYW5jZTEiMCAGA1UECwwZQXV0aGVudGljYXRv\n" +
                    "ciBBdHRlc3RhdGlvbjELMAkGA1UEBhMCVVMxCzAJBgNVBAgMAk1ZMRIwEAYDVQQH\n" +
                    "DAlXYWtlZmllbGQwHhcNMTkwNDI1MDU0OTMyWhcNNDYwOTEwMDU0OTMyWjCB5DFF\n" +
                    "MEMGA1UEAww8RkFLRSBBbmRyb2lkIEtleXN0b3JlIFNvZnR3YXJlIEF0dGVzdGF0\n" +
                    "aW9uIEludGVybWVkaWF0ZSBGQUtFMTEwLwYJKoZIhvcNAQkBFiJjb25mb3JtYW5j\n" +
                    "ZS10b29sc0BmaWRvYWxsaWFuY2Uub3JnMRYwFAYDVQQKDA1GSURPIEFsbGlhbmNl\n" +
                    "MSIwIAYDVQQLDBlBdXRoZW50aWNhdG9yIEF0dGVzdGF0aW9uMQswCQYDVQQGEwJV\n" +
                    "UzELMAkGA1UECAwCTVkxEjAQBgNVBAcMCVdha2VmaWVsZDBZMBMGByqGSM49AgEG\n" +
                    "CCqGSM49AwEHA0IABKtQYStiTRe7w7UbBEk7BUkLjB+LnbzzebLe3KB8UqHXtg3T\n" +
                    "IXXcK37dvCbbCNVfhvZxtpTcME2kooqMTgOm9cejYzBhMA8GA1UdEwEB/wQFMAMB\n" +
                    "Af8wDgYDVR0PAQH/BAQDAgKEMB0GA1UdDgQWBBSj0qos7w2M8iQC1Ry0YLy/alsk\n" +
                    "FDAfBgNVHSMEGDAWgBRSmhsy4FaqzVEP71+ANwaL8pEjHTAKBggqhkjOPQQDAgNI\n" +
                    "ADBFAiEAsW8uQC+0es5tOY3w/T7IshPj3o//B5IQRsHq8IlZKH0CIG75Q6isJ4tw\n" +
                    "XhaLE4b0TkuLadd7i4zarqZsoaSWXy75\n" +
                    "-----END CERTIFICATE-----"
    };

    /**
     * Production trust anchors, one PEM string per element. A chain is accepted when its last
     * certificate matches any one of these entries.
     */
    private static final String[] ROOT_CERTS =
    {
            "-----BEGIN CERTIFICATE-----\n"+
            "MIICizCCAjKgAwIBAgIJAKIFntEOQ1tXMAoGCCqGSM49BAMCMIGYMQswCQYDVQQG"+
            "EwJVUzETMBEGA1UECAwKQ2FsaWZvcm5pYTEWMBQGA1UEBwwNTW91bnRhaW4gVmll"+
            "dzEVMBMGA1UECgwMR29vZ2xlLCBJbmMuMRAwDgYDVQQLDAdBbmRyb2lkMTMwMQYD"+
            "VQQDDCpBbmRyb2lkIEtleXN0b3JlIFNvZnR3YXJlIEF0dGVzdGF0aW9uIFJvb3Qw"+
            "HhcNMTYwMTExMDA0MzUwWhcNMzYwMTA2MDA0MzUwWjCBmDELMAkGA1UEBhMCVVMx"+
            "EzARBgNVBAgMCkNhbGlmb3JuaWExFjAUBgNVBAcMDU1vdW50YWluIFZpZXcxFTAT"+
            "BgNVBAoMDEdvb2dsZSwgSW5jLjEQMA4GA1UECwwHQW5kcm9pZDEzMDEGA1UEAwwq"+
            "QW5kcm9pZCBLZXlzdG9yZSBTb2Z0d2FyZSBBdHRlc3RhdGlvbiBSb290MFkwEwYH"+
            "KoZIzj0CAQYIKoZIzj0DAQcDQgAE7l1ex+HA220Dpn7mthvsTWpdamguD/9/SQ59"+
            "dx9EIm29sa/6FsvHrcV30lacqrewLVQBXT5DKyqO107sSHVBpKNjMGEwHQYDVR0O"+
            "BBYEFMit6XdMRcOjzw0WEOR5QzohWjDPMB8GA1UdIwQYMBaAFMit6XdMRcOjzw0W"+
            "EOR5QzohWjDPMA8GA1UdEwEB/wQFMAMBAf8wDgYDVR0PAQH/BAQDAgKEMAoGCCqG"+
            "SM49BAMCA0cAMEQCIDUho++LNEYenNVg8x1YiSBq3KNlQfYNns6KGYxmSGB7AiBN"+
            "C/NR2TB8fVvaNTQdqEcbY6WFZTytTySn502vQX3xvw=="+
            "-----END CERTIFICATE-----",
            "-----BEGIN CERTIFICATE-----\n" +
            "MIIFYDCCA0igAwIBAgIJAOj6GWMU0voYMA0GCSqGSIb3DQEBCwUAMBsxGTAXBgNV\n" +
            "BAUTEGY5MjAwOWU4NTNiNmIwNDUwHhcNMTYwNTI2MTYyODUyWhcNMjYwNTI0MTYy\n" +
            "ODUyWjAbMRkwFwYDVQQFExBmOTIwMDllODUzYjZiMDQ1MIICIjANBgkqhkiG9w0B\n" +
            "AQEFAAOCAg8AMIICCgKCAgEAr7bHgiuxpwHsK7Qui8xUFmOr75gvMsd/dTEDDJdS\n" +
            "Sxtf6An7xyqpRR90PL2abxM1dEqlXnf2tqw1Ne4Xwl5jlRfdnJLmN0pTy/4lj4/7\n" +
            "tv0Sk3iiKkypnEUtR6WfMgH0QZfKHM1+di+y9TFRtv6y//0rb+T+W8a9nsNL/ggj\n" +
            "nar86461qO0rOs2cXjp3kOG1FEJ5MVmFmBGtnrKpa73XpXyTqRxB/M0n1n/W9nGq\n" +
            "C4FSYa04T6N5RIZGBN2z2MT5IKGbFlbC8UrW0DxW7AYImQQcHtGl/m00QLVWutHQ\n" +
            "oVJYnFPlXTcHYvASLu+RhhsbDmxMgJJ0mcDpvsC4PjvB+TxywElgS70vE0XmLD+O\n" +
            "JtvsBslHZvPBKCOdT0MS+tgSOIfga+z1Z1g7+DVagf7quvmag8jfPioyKvxnK/Eg\n" +
            "sTUVi2ghzq8wm27ud/mIM7AY2qEORR8Go3TVB4HzWQgpZrt3i5MIlCaY504LzSRi\n" +
            "igHCzAPlHws+W0rB5N+er5/2pJKnfBSDiCiFAVtCLOZ7gLiMm0jhO2B6tUXHI/+M\n" +
            "RPjy02i59lINMRRev56GKtcd9qO/0kUJWdZTdA2XoS82ixPvZtXQpUpuL12ab+9E\n" +
            "aDK8Z4RHJYYfCT3Q5vNAXaiWQ+8PTWm2QgBR/bkwSWc+NpUFgNPN9PvQi8WEg5Um\n" +
            "AGMCAwEAAaOBpjCBozAdBgNVHQ4EFgQUNmHhAHyIBQlRi0RsR/8aTMnqTxIwHwYD\n" +
            "VR0jBBgwFoAUNmHhAHyIBQlRi0RsR/8aTMnqTxIwDwYDVR0TAQH/BAUwAwEB/zAO\n" +
            "BgNVHQ8BAf8EBAMCAYYwQAYDVR0fBDkwNzA1oDOgMYYvaHR0cHM6Ly9hbmRyb2lk\n" +
            "Lmdvb2dsZWFwaXMuY29tL2F0dGVzdGF0aW9uL2NybC8wDQYJKoZIhvcNAQELBQAD\n" +
            "ggIBACDIw41L3KlXG0aMiS//cqrG+EShHUGo8HNsw30W1kJtjn6UBwRM6jnmiwfB\n" +
            "Pb8VA91chb2vssAtX2zbTvqBJ9+LBPGCdw/E53Rbf86qhxKaiAHOjpvAy5Y3m00m\n" +
            "qC0w/Zwvju1twb4vhLaJ5NkUJYsUS7rmJKHHBnETLi8GFqiEsqTWpG/6ibYCv7rY\n" +
            "DBJDcR9W62BW9jfIoBQcxUCUJouMPH25lLNcDc1ssqvC2v7iUgI9LeoM1sNovqPm\n" +
            "QUiG9rHli1vXxzCyaMTjwftkJLkf6724DFhuKug2jITV0QkXvaJWF4nUaHOTNA4u\n" +
            "JU9WDvZLI1j83A+/xnAJUucIv/zGJ1AMH2boHqF8CY16LpsYgBt6tKxxWH00XcyD\n" +
            "CdW2KlBCeqbQPcsFmWyWugxdcekhYsAWyoSf818NUsZdBWBaR/OukXrNLfkQ79Iy\n" +
            "ZohZbvabO/X+MVT3rriAoKc8oE2Uws6DF+60PV7/WIPjNvXySdqspImSN78mflxD\n" +
            "qwLqRBYkA3I75qppLGG9rp7UCdRjxMl8ZDBld+7yvHVgt1cVzJx9xnyGCC23Uaic\n" +
            "MDSXYrB4I4WHXPGjxhZuCuPBLTdOLU8YRvMYdEvYebWHMpvwGCF6bAx3JBpIeOQ1\n" +
            "wDB5y0USicV3YgYGmi+NZfhA4URSh77Yd6uuJOJENRaNVTzk\n" +
            "-----END CERTIFICATE-----",
            "-----BEGIN CERTIFICATE-----\n" +
            "MIIFHDCCAwSgAwIBAgIJANUP8luj8tazMA0GCSqGSIb3DQEBCwUAMBsxGTAXBgNV\n" +
            "BAUTEGY5MjAwOWU4NTNiNmIwNDUwHhcNMTkxMTIyMjAzNzU4WhcNMzQxMTE4MjAz\n" +
            "NzU4WjAbMRkwFwYDVQQFExBmOTIwMDllODUzYjZiMDQ1MIICIjANBgkqhkiG9w0B\n" +
            "AQEFAAOCAg8AMIICCgKCAgEAr7bHgiuxpwHsK7Qui8xUFmOr75gvMsd/dTEDDJdS\n" +
            "Sxtf6An7xyqpRR90PL2abxM1dEqlXnf2tqw1Ne4Xwl5jlRfdnJLmN0pTy/4lj4/7\n" +
            "tv0Sk3iiKkypnEUtR6WfMgH0QZfKHM1+di+y9TFRtv6y//0rb+T+W8a9nsNL/ggj\n" +
            "nar86461qO0rOs2cXjp3kOG1FEJ5MVmFmBGtnrKpa73XpXyTqRxB/M0n1n/W9nGq\n" +
            "C4FSYa04T6N5RIZGBN2z2MT5IKGbFlbC8UrW0DxW7AYImQQcHtGl/m00QLVWutHQ\n" +
            "oVJYnFPlXTcHYvASLu+RhhsbDmxMgJJ0mcDpvsC4PjvB+TxywElgS70vE0XmLD+O\n" +
            "JtvsBslHZvPBKCOdT0MS+tgSOIfga+z1Z1g7+DVagf7quvmag8jfPioyKvxnK/Eg\n" +
            "sTUVi2ghzq8wm27ud/mIM7AY2qEORR8Go3TVB4HzWQgpZrt3i5MIlCaY504LzSRi\n" +
            "igHCzAPlHws+W0rB5N+er5/2pJKnfBSDiCiFAVtCLOZ7gLiMm0jhO2B6tUXHI/+M\n" +
            "RPjy02i59lINMRRev56GKtcd9qO/0kUJWdZTdA2XoS82ixPvZtXQpUpuL12ab+9E\n" +
            "aDK8Z4RHJYYfCT3Q5vNAXaiWQ+8PTWm2QgBR/bkwSWc+NpUFgNPN9PvQi8WEg5Um\n" +
            "AGMCAwEAAaNjMGEwHQYDVR0OBBYEFDZh4QB8iAUJUYtEbEf/GkzJ6k8SMB8GA1Ud\n" +
            "IwQYMBaAFDZh4QB8iAUJUYtEbEf/GkzJ6k8SMA8GA1UdEwEB/wQFMAMBAf8wDgYD\n" +
            "VR0PAQH/BAQDAgIEMA0GCSqGSIb3DQEBCwUAA4ICAQBOMaBc8oumXb2voc7XCWnu\n" +
            "XKhBBK3e2KMGz39t7lA3XXRe2ZLLAkLM5y3J7tURkf5a1SutfdOyXAmeE6SRo83U\n" +
            "h6WszodmMkxK5GM4JGrnt4pBisu5igXEydaW7qq2CdC6DOGjG+mEkN8/TA6p3cno\n" +
            "L/sPyz6evdjLlSeJ8rFBH6xWyIZCbrcpYEJzXaUOEaxxXxgYz5/cTiVKN2M1G2ok\n" +
            "QBUIYSY6bjEL4aUN5cfo7ogP3UvliEo3Eo0YgwuzR2v0KR6C1cZqZJSTnghIC/vA\n" +
            "D32KdNQ+c3N+vl2OTsUVMC1GiWkngNx1OO1+kXW+YTnnTUOtOIswUP/Vqd5SYgAI\n" +
            "mMAfY8U9/iIgkQj6T2W6FsScy94IN9fFhE1UtzmLoBIuUFsVXJMTz+Jucth+IqoW\n" +
            "Fua9v1R93/k98p41pjtFX+H8DslVgfP097vju4KDlqN64xV1grw3ZLl4CiOe/A91\n" +
            "oeLm2UHOq6wn3esB4r2EIQKb6jTVGu5sYCcdWpXr0AUVqcABPdgL+H7qJguBw09o\n" +
            "jm6xNIrw2OocrDKsudk/okr/AwqEyPKw9WnMlQgLIKw1rODG2NvU9oR3GVGdMkUB\n" +
            "ZutL8VuFkERQGt6vQ2OCw0sV47VMkuYbacK/xyZFiRcrPJPb41zgbQj9XAEyLKCH\n" +
            "ex0SdDrx+tWUDqG8At2JHA==\n" +
            "-----END CERTIFICATE-----"
    };

    /**
     * Returns a CredentialInfo with BASIC attestation, the raw x5c bytes in statement order and
     * verified set true. Each failed check throws before that point, so a caller never receives a
     * partly checked result.
     */
    @Override
    public CredentialInfo verify(AttestationStatement attStmt, AuthenticatorData authData, ByteKey clientDataHash, boolean useTestRoots) throws ParseException, IOException, VerificationException, DetailedParseException
    {
        // The signed message is authData followed directly by clientDataHash. For example, 164
        // bytes of authenticator data and a 32-byte hash give a 196-byte buffer, with the hash
        // copied in at offset 164. Swapping the two copies changes the bytes, and the signature
        // check then fails.
        byte[] signedData = new byte[authData.getRawBytes().getBytes().length+clientDataHash.getBytes().length];
        System.arraycopy(authData.getRawBytes().getBytes(),0,signedData,0, authData.getRawBytes().getBytes().length);
        System.arraycopy(clientDataHash.getBytes(),0,signedData, authData.getRawBytes().getBytes().length, clientDataHash.getBytes().length);

        Logger.logTrace("Verifying Attestation Statement with Android KeyStore format");
        // outInfo collects the raw certificate list while x5c is read. The chain walk later
        // re-parses that list, so it must be complete before that step.
        CredentialInfo outInfo = new CredentialInfo();
        outInfo.setAttestation(AttestationType.BASIC);
        outInfo.setCertificates(new LinkedList<byte[]>());

        // Element 0 of x5c is treated as the leaf. Its key checks the signature, is compared with
        // the credential key, and the leaf must carry the key description extension.
        X509Cert leafCert = new X509Cert(attStmt.getX5c().get(0).getBytes());
        outInfo.getCertificates().add(attStmt.getX5c().get(0).getBytes());

        // Stays null when x5c holds only the leaf. The chain check below does not read this array;
        // it rebuilds its certificates from outInfo instead.
        X509Cert[] intermediates = null;
        if(attStmt.getX5c().size() > 1) {
            intermediates = new X509Cert[attStmt.getX5c().size()-1];
            for (int i = 1; i < attStmt.getX5c().size(); i++)
            {
                intermediates[i-1] = new X509Cert(attStmt.getX5c().get(i).getBytes());
                outInfo.getCertificates().add(attStmt.getX5c().get(i).getBytes());
            }
        }

        // The signature is checked with the algorithm named in the statement, using whichever of
        // the leaf's EC key or RSA modulus and exponent it carries.
        byte[] sig = attStmt.getSig().getBytes();

        //Verify the signature
        if(!CoseKeyParser.verifyCoseSignature((CoseAlgorithm.fromValue((int) attStmt.getAlg())), leafCert.getEcPublicKey(), leafCert.getRsaModulus(), leafCert.getRsaPublicExponent(), signedData, sig))
            throw new IllegalArgumentException("Can't verify attStmt because the signature doesn't match the expected hash");

        // The credential key is a COSE map keyed by integer labels. The labels read below depend
        // on whether the leaf holds an EC key.
        Map<Long, Object> cosekey = authData.getCredentialPublicKey();
        //Verify that the public key in the first certificate matches the public key provided in the authData

        // An RSA key has no EC point: its modulus and exponent are compared in place of X and Y.
        EcParameters ec_point = leafCert.getEcPublicKey();
        // For an EC leaf, X and Y are compared with the COSE X and Y labels. Otherwise the RSA
        // modulus and exponent are compared with the COSE modulus and exponent labels.
        byte[] cert_x = null != ec_point ? ec_point.getX().toByteArray() : leafCert.getRsaModulus();
        byte[] cert_y = null != ec_point ? ec_point.getY().toByteArray() : leafCert.getRsaPublicExponent();
        byte[] auth_x = (byte[]) cosekey.get(null != ec_point ? CoseKeyParser.KEY_X : CoseKeyParser.KEY_RSA_MODULUS);
        byte[] auth_y = (byte[]) cosekey.get(null != ec_point ? CoseKeyParser.KEY_Y : CoseKeyParser.KEY_RSA_EXPONENT);
        // When the certificate's bytes are longer, the comparison skips their extra leading bytes
        // and aligns the tails. For example, a 33-byte cert_x against a 32-byte auth_x gives
        // offset 1, so cert_x[1..32] is compared with auth_x[0..31] and cert_x[0] is not checked.
        int offset = 0;
        if(cert_x.length > auth_x.length)
        {
            offset = cert_x.length - auth_x.length;
        }
        for(int i = offset; i < cert_x.length; i++)
        {
            if(cert_x[i] != auth_x[i - offset])
            {
                throw new IllegalArgumentException("The X-Coordinate of the attestation cert doesn't match the X-Coordinate of the credentials. x-cert:" + HexUtil.toHex(cert_x) + " x-cred:" + HexUtil.toHex(auth_x));
            }
        }
        // The same alignment is applied to the second component. The offset is recomputed because
        // the length of Y or the exponent can differ from that of X.
        offset = 0;
        if(cert_y.length > auth_y.length)
        {
            offset = cert_y.length - auth_y.length;
        }
        for(int i = offset; i < cert_y.length; i++)
        {
            if(cert_y[i] != auth_y[i - offset])
            {
                throw new IllegalArgumentException("The Y-Coordinate of the attestation cert public key doesn't match the Y-Coordinate of the credentials public key. y-cert:" + HexUtil.toHex(cert_y) + " y-cred:" + HexUtil.toHex(auth_y));
            }
        }

        //get information from certificate
        outInfo.setName("Google");
        // The display name comes from the common name of the leaf's subject; the name and the
        // credential type are fixed strings.
        outInfo.setDisplayName(leafCert.getSubject().getCommonName());

        outInfo.setCredentialType("Android Device");

        // Exactly one instance of this extension is required on the leaf. If it is missing or
        // appears more than once, verify throws before the key description is parsed.
        CertificateExtension[] exts = leafCert.getExtensions(ObjectIdentifier.fromString("1.3.6.1.4.1.11129.2.1.17"));

        if (exts == null || exts.length != 1)
        {
            throw new IllegalArgumentException("Can't verify attStmt because the cert extension 1.3.6.1.4.1.11129.2.1.17 (Android KeyStore Extension) is missing");
        }

        //verify extensions
        AndroidKeyDescription android_ext = new AndroidKeyDescription(exts[0].getRawValue());
        //verify challenge
        if(!Arrays.equals(clientDataHash.getBytes(), android_ext.getAttestationChallenge()))
        {
            // The attestation challenge inside the extension must equal the clientDataHash byte
            // for byte. This ties the attested key to this registration's client data.
            throw new IllegalArgumentException("Can't verify attStmt because KeyDescription.attestationChallenge is not equal to the clientDataHash. attestationChallenge:" + HexUtil.toHex(android_ext.getAttestationChallenge()) + " clientDataHash:" + HexUtil.toHex(clientDataHash.getBytes()));
        }

        // The all-applications tag is rejected whether it appears in the TEE-enforced list or the
        // software-enforced list of the key description.
        if(android_ext.hasAllApplicationsTag())
        {
            throw new IllegalArgumentException("Can't verify attStmt because the TeeEnfored or SoftwareEnforced structure contains the AllApplications (600) tag.");
        }

        // Every stored certificate, the leaf included, is parsed again. So certmaterial[0] is the
        // leaf, and the last index holds the topmost certificate the client sent.
        X509Cert[] certmaterial = new X509Cert[outInfo.getCertificates().size()];
        //parse certs
        for (int i = 0; i < outInfo.getCertificates().size(); i++)
        {
            certmaterial[i] = new X509Cert(outInfo.getCertificates().get(i));
        }

        //verify certificate chain
        for (int i = 0; i < certmaterial.length - 1; i++)
        {
            // Each certificate must be signed by the next one in the list. With three certificates
            // this checks 0 against 1, then 1 against 2. With only the leaf the loop does not run,
            // and the leaf itself must then match a root.
            if (!certmaterial[i].verifySignature(certmaterial[i + 1]))
            {
                Logger.logError("FIDO Android Key Format Attestation cert chain is not valid. Cert=" + certmaterial[i] + " Issuer=" + certmaterial[i + 1]);
                throw new IllegalArgumentException("FIDO Android Key Format Attestation cert chain is not valid: " + i + " is not signed by " + (i + 1));
            }
        }
        //verify that the last certificate of the chain is one of the trusted root certificates
        String[] arr = useTestRoots ? TEST_ROOT_CERTS : ROOT_CERTS;
        X509Cert[] trusted_certs = new X509Cert[arr.length];
        //parse root cert
        for (int i = 0; i < arr.length; i++)
        {
            // Only the first document parsed from each PEM string becomes a trust anchor.
            DocumentContent[] parsedChain = PemUtils.parsePemString(arr[i]);
            trusted_certs[i] = new X509Cert(parsedChain[0].getContent());
        }
        // Set to true only when a root equals the last chain certificate and their public keys
        // also match. Several roots may be tried; one match is enough.
        boolean isTrusted = false;
        for(X509Cert t : trusted_certs)
        {
            if(t.equals(certmaterial[certmaterial.length - 1]))
            {
                // The EC comparison runs only when both certificates have an EC key. Otherwise the
                // RSA branch needs both moduli to be present and byte-equal.
                if(t.getEcPublicKey() != null && certmaterial[certmaterial.length - 1].getEcPublicKey() != null)
                {
                    if(t.getEcPublicKey().equals(certmaterial[certmaterial.length - 1].getEcPublicKey()))
                    {
                        isTrusted = true;
                    }
                }
                else if(t.getRsaModulus() != null && certmaterial[certmaterial.length - 1].getRsaModulus() != null)
                {
                    if(Arrays.equals(t.getRsaModulus(), certmaterial[certmaterial.length - 1].getRsaModulus()))
                    {
                        isTrusted = true;
                    }
                }
            }
        }
        // Having no match here covers two cases: a root that is not in the selected list, and a
        // listed root whose key differs.
        if(!isTrusted)
        {
            throw new IllegalArgumentException("FIDO Android Key Format Attestation cert chain is not valid: last element in chain is not the expected root certificate");
        }

        // Reached only after the signature, key, extension, chain and root checks have all passed.
        outInfo.setVerified(true);
        return outInfo;
    }
}
