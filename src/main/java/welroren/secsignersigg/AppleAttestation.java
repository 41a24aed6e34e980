/*
 * Verifies an attestation statement in the "apple" format and, on success, returns a
 * CredentialInfo for the device. It first hashes authData followed by clientDataHash with SHA-256
 * and checks that digest against an extension of the first x5c certificate. It then checks that
 * this certificate's EC public key equals the credential key in authData. Finally it walks the x5c
 * chain up to an embedded root certificate. Each failed check throws an exception, so a result
 * that is returned is always marked verified.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.LinkedList;
import java.util.Map;

public class AppleAttestation extends AttestationFormat {

    @Override
    public CredentialInfo verify(AttestationStatement attStmt, AuthenticatorData authData, ByteKey clientDataHash, boolean useTestRootCerts) throws ParseException, IOException, VerificationException {
        byte[] authDataByte = authData.getRawData().getBytes(); //authData
        byte[] hashByte = clientDataHash.getBytes(); //clientDataHash
        // Order matters here: authData bytes come first, then clientDataHash. For example, 37
        // bytes of authData and a 32-byte hash give a 69-byte buffer, which is hashed below.
        byte[] pubKeyCredParamsByte = new byte[authDataByte.length + hashByte.length]; //Nonce = authData || clientDataHash

        System.arraycopy(authDataByte, 0, pubKeyCredParamsByte, 0, authDataByte.length);
        System.arraycopy(hashByte, 0, pubKeyCredParamsByte, authDataByte.length, hashByte.length);

        // A missing x5c list is rejected before any parsing, because the attestation certificate
        // at index 0 is needed by every later check.
        if (attStmt.getX5c() == null) {
            Logger.logError("Verifying Attestation Statement with apple format failed because it's missing the x5c key");
            throw new IllegalArgumentException("Verifying Attestation Statement with apple format failed because it's missing the x5c key");
        }

        Logger.logTrace("Verifying Attestation Statement with apple format");

        CredentialInfo c = new CredentialInfo();
        c.setAttestation(AttestationType.AnonymizationCA);
        // The result keeps the raw bytes of every x5c entry in their original order. The embedded
        // root goes only into the local chain array, never into this list.
        c.setCertificates(new LinkedList<>());

        X509Cert attnCert = new X509Cert(attStmt.getX5c().get(0).getBytes());
        c.getCertificates().add(attStmt.getX5c().get(0).getBytes());

        X509Cert[] certs;

        if (attStmt.getX5c().size() > 1) {
            certs = new X509Cert[attStmt.getX5c().size() - 1];

            for (int i = 1; i < attStmt.getX5c().size(); i++) {
                X509Cert cert = new X509Cert(attStmt.getX5c().get(i).getBytes());
                certs[i - 1] = cert;
                c.getCertificates().add(attStmt.getX5c().get(i).getBytes());
            }

        }


        HashAlgorithm digest = new Sha256Digest();
        digest.update(pubKeyCredParamsByte);

        // nounce is the 32-byte SHA-256 digest of authData || clientDataHash.
        byte[] nounce = digest.doFinal();

        CertificateExtension[] ce = attnCert.getExtensions(ObjectIdentifier.fromString("1.2.840.113635.100.8.2"));
        // The nonce check runs only when the attestation certificate carries exactly one extension
        // with this OID. With none present, or with several, it is skipped.
        if (ce != null && ce.length == 1) {
            byte[] trimmedExtValue = new byte[nounce.length];
            // Only the trailing bytes are compared: the last nounce.length (32) bytes of the raw
            // extension value, so bytes before them are ignored. For example, a 38-byte raw value
            // yields bytes 6 through 37. A raw value shorter than 32 bytes makes arraycopy throw
            // IndexOutOfBoundsException.
            System.arraycopy(ce[0].getRawValue(), ce[0].getRawValue().length - trimmedExtValue.length, trimmedExtValue, 0, trimmedExtValue.length);
            if (!(new ByteKey(trimmedExtValue)).equals(new ByteKey(nounce))) {
                throw new IllegalArgumentException("Can't verify attStmt because the cert extension 1.2.840.113635.100.8.2 doesn't have a value equal to the nounce. nounce:" + HexUtil.toHex(nounce) + " CertExt:" + HexUtil.toHex(trimmedExtValue));
            }
        }

        Map<Object, Object> map = authData.getCoseKeyMap();
        EcParameters pp = attnCert.getEcPublicKey();

        // BigInteger.toByteArray gives a minimal two's-complement encoding, which can add a
        // leading 0x00 or drop leading zero bytes. The coordinates are therefore compared below as
        // unsigned numbers, not as byte arrays: a 33-byte cert X starting 0x00 0x9A still equals a
        // 32-byte credential X starting 0x9A.
        byte[] certX = pp.getX().toByteArray();
        byte[] certY = pp.getY().toByteArray();
        // The credential coordinates come from authData's COSE key map. A missing coordinate makes
        // the BigInteger constructor below throw NullPointerException.
        byte[] pubX = (byte[]) map.get(CoseKeyParser.KEY_X);
        byte[] pubY = (byte[]) map.get(CoseKeyParser.KEY_Y);

        if (!new BigInteger(1, pubX).equals(new BigInteger(1, certX))) {
            throw new IllegalArgumentException("The X-Coordinate of the attestation cert doesn't match the X-Coordinate of the credentials. x-cert:" + HexUtil.toHex(certX) + " x-cred:" + HexUtil.toHex(pubX));
        }

        if (!new BigInteger(1, pubY).equals(new BigInteger(1, certY))) {
            throw new IllegalArgumentException("The Y-Coordinate of the attestation cert public key doesn't match the Y-Coordinate of the credentials public key. y-cert:" + HexUtil.toHex(certY) + " y-cred:" + HexUtil.toHex(pubY));
        }

        // certs3 holds every x5c certificate plus one extra last slot for the root. With two x5c
        // entries it has three slots: 0 and 1 from x5c, and 2 for the root.
        X509Cert[] certs3 = new X509Cert[c.getCertificates().size() + 1];

        for (int i = 0; i < c.getCertificates().size(); i++) {
            certs3[i] = new X509Cert(c.getCertificates().get(i));
        }

        String rootCertString;

        // useTestRootCerts selects which of the two embedded PEM root certificates anchors the
        // chain.
        if (useTestRootCerts) {
            rootCertString = "-----BEGIN CERTIFICATE-----\n" +
                    "MIICbzCCAhWgAwIBAgIUfgDdAp4rJUgonJVWx8gjlYAcET8wCgYIKoZIzj0EAwIwgYMxKDAmBgNVBAMMH0ZBS0UgRklETyBXZWJBdXRobiBSb290IENBIEZBS0UxJTAjBgkqhkiG9w0BCQEWFnRvb2xzQGZpZG9hbGxpYW5jZS5vcmcxGzAZBgNVBAoMEkZJRE8gQWxsaWFuY2UsIEluYzETMBEGA1UECAwKQ2FsaWZvcm5pYTAgFw0yMTA1MTcwNzQzMzBaGA8yMDc2MDIxODA3NDMzMFowgYMxKDAmBgNVBAMMH0ZBS0UgRklETyBXZWJBdXRobiBSb290IENBIEZBS0UxJTAjBgkqhkiG9w0BCQEWFnRvb2xzQGZpZG9hbGxpYW5jZS5vcmcxGzAZBgNVBAoMEkZJRE8gQWxsaWFuY2UsIEluYzETMBEGA1UECAwKQ2FsaWZvcm5pYTBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABLQI9hbme6qqlOGqfRTAmU0sp4QzxgCmAYARCBdsyr9pYOx25Dhz8JUVKwzu1qcpu2V0vRV/b8SQSSZ08xpCnLajYzBhMA8GA1UdEwEB/wQFMAMBAf8wDgYDVR0PAQH/BAQDAgEGMB0GA1UdDgQWBBRQfolyFMcmaqO0ajZdwTf7i/v03TAfBgNVHSMEGDAWgBRQfolyFMcmaqO0ajZdwTf7i/v03TAKBggqhkjOPQQDAgNIADBFAiEA45Cj+T1z6MTCdEW4+hSVsa410xWDD4KgREYhOl6kPyQCIA9xoQM9xthwQ1w3y5cQEeCMgX+JwXXbtpYu39/x32Ed" +
                    "\n-----END CERTIFICATE-----";
        } else {
            rootCertString = "-----BEGIN CERTIFICATE-----\n" +
                    "MIICEjCCAZmgAwIBAgIQaB0BbHo84wIlpQGUKEdXcTAKBggqhkjOPQQDAzBLMR8w\n" +
                    "HQYDVQQDDBZBcHBsZSBXZWJBdXRobiBSb290IENBMRMwEQYDVQQKDApBcHBsZSBJ\n" +
                    "bmMuMRMwEQYDVQQIDApDYWxpZm9ybmlhMB4XDTIwMDMxODE4MjEzMloXDTQ1MDMx\n" +
                    "NTAwMDAwMFowSzEfMB0GA1UEAwwWQXBwbGUgV2ViQXV0aG4gUm9vdCBDQTETMBEG\n" +
                    "A1UECgwKQXBwbGUgSW5jLjETMBEGA1UECAwKQ2FsaWZvcm5pYTB2MBAGByqGSM49\n" +
                    "AgEGBSuBBAAiA2IABCJCQ2pTVhzjl4Wo6IhHtMSAzO2cv+H9DQKev3//fG59G11k\n" +
                    "xu9eI0/7o6V5uShBpe1u6l6mS19S1FEh6yGljnZAJ+2GNP1mi/YK2kSXIuTHjxA/\n" +
                    "pcoRf7XkOtO4o1qlcaNCMEAwDwYDVR0TAQH/BAUwAwEB/zAdBgNVHQ4EFgQUJtdk\n" +
                    "2cV4wlpn0afeaxLQG2PxxtcwDgYDVR0PAQH/BAQDAgEGMAoGCCqGSM49BAMDA2cA\n" +
                    "MGQCMFrZ+9DsJ1PW9hfNdBywZDsWDbWFp28it1d/5w2RPkRX3Bbn/UbDTNLx7Jr3\n" +
                    "jAGGiQIwHFj+dJZYUJR786osByBelJYsVZd2GbHQu209b5RCmGQ21gpSAk9QZW4B\n" +
                    "1bWeT0vT\n" +
                    "-----END CERTIFICATE-----";
        }

        // Only the first PEM block parsed from the string is used as the root.
        DocumentContent[] appleRoot = PemUtils.parsePemString(rootCertString);

        certs3[certs3.length - 1] = new X509Cert(appleRoot[0].getContent());

        // Each certificate must be signed by the next one, so a single x5c entry is checked
        // directly against the root. The loop stops before the last index, so the root's own
        // signature is not checked.
        for (int i = 0; i < certs3.length - 1; i++) {
            if (!certs3[i].verifySignature(certs3[i + 1])) {
                Logger.logError("FIDO Apple Attestation cert chain is not valid. Cert=" + certs3[i] + " Issuer=" + certs3[i + 1]);
                throw new IllegalArgumentException("FIDO Apple Attestation cert chain is not valid: " + i + " is not signed by " + (i + 1));
            }
        }

        // Id and name both take the RDN string of the attestation certificate's subject, and the
        // display name uses the subject's display form.
        c.setId(attnCert.getSubject().getRdnString());
        c.setName(attnCert.getSubject().getRdnString());
        c.setDisplayName(attnCert.getSubject().toDisplayString());
        c.setCredentialType("Apple Device");
        c.setVerified(true);
        return c;
    }
}
