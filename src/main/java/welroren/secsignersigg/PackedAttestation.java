/*
 * Verifies a "packed" attestation statement over authData followed by clientDataHash. When x5c is
 * present, it checks the signature with the first certificate's key. It then checks that
 * certificate's version, subject OU, optional AAGUID extension and validity dates, and finally the
 * chain formed by the x5c entries. Without x5c it checks the signature with the credential key
 * from authData instead. Each failed check throws IllegalArgumentException.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.LinkedList;

public class PackedAttestation extends AttestationFormat {

    @Override
    public CredentialInfo verify(AttestationStatement attStmt, AuthenticatorData authData, ByteKey clientDataHash, boolean useTestRootCerts) throws ParseException, IOException, VerificationException {

        // The signed data is the raw authData bytes followed directly by the clientDataHash bytes,
        // not hashed here. Both paths below verify over this same buffer.
        byte[] verificationDataByte = new byte[authData.getRawData().getBytes().length + clientDataHash.getBytes().length]; //Nonce = authData || clientDataHash

        System.arraycopy(authData.getRawData().getBytes(), 0, verificationDataByte, 0, authData.getRawData().getBytes().length);
        System.arraycopy(clientDataHash.getBytes(), 0, verificationDataByte, authData.getRawData().getBytes().length, clientDataHash.getBytes().length);

        X509Cert attnCert;
        X509Cert[] certs;

        // The presence of x5c alone picks the path: any non-null list, even with one element,
        // leads to basic attestation.
        if (attStmt.getX5c() != null) {

            Logger.logTrace("Verifying Attestation Statement with packed format and Basic Attestation Type");
            CredentialInfo attInfo = new CredentialInfo();
            attInfo.setAttestation(AttestationType.BASIC);
            attInfo.setCertificates(new LinkedList<>());
            attnCert = new X509Cert(attStmt.getX5c().get(0).getBytes());
            attInfo.getCertificates().add(attStmt.getX5c().get(0).getBytes());

            if (attStmt.getX5c().size() > 1) {
                certs = new X509Cert[attStmt.getX5c().size() - 1];

                for (int i = 1; i < attStmt.getX5c().size(); i++) {
                    X509Cert cert = new X509Cert(attStmt.getX5c().get(i).getBytes());
                    certs[i - 1] = cert;
                    attInfo.getCertificates().add(attStmt.getX5c().get(i).getBytes());
                }

            }

            byte[] signature = attStmt.getSig().getBytes();
            // The statement's algorithm value is narrowed to int and mapped to a CoseAlgorithm. It
            // is passed to verifyCoseSignature together with the certificate's EC parameters and
            // its RSA modulus and exponent.
            CoseAlgorithm ca = CoseAlgorithm.fromValue((int) attStmt.getAlg());

            if (!CoseKeyParser.verifyCoseSignature(ca, attnCert.getEcPublicKey(), attnCert.getRsaModulus(), attnCert.getRsaPublicExponent(), verificationDataByte, signature)) {
                throw new IllegalArgumentException("Can't verify attStmt because the signature doesn't match the expected hash");
            }

            attInfo.setVerified(true);
            // getVersion is zero-based, so 2 denotes an X.509 v3 certificate.
            if (attnCert.getVersion() != 2) {
                throw new IllegalArgumentException("Can't verify attStmt because the version of the attestnCert is not 2 (v3) but " + attnCert.getVersion());
            } else if (!attnCert.getSubject().getOrganizationalUnit().equals("Authenticator Attestation")) {
                throw new IllegalArgumentException("Can't verify attStmt because the Subject-OU of the attestnCert is not 'Authenticator Attestation' but " + attnCert.getSubject().getOrganizationalUnit());
            }
            attInfo.setId(attnCert.getSubject().getRdnString());
            attInfo.setName(attnCert.getSubject().getRdnString());
            attInfo.setDisplayName(attnCert.getSubject().toDisplayString());

            CertificateExtension[] bc = attnCert.getExtensions(ObjectIdentifier.fromDer(ObjectIdentifier.NAME_CONSTRAINTS));
            BasicConstraints base = (BasicConstraints) bc[0];
            if (base.isCa()) {
                throw new IllegalArgumentException("Can't verify attStmt because the cert extension basic constraint sets CA to true");
            }

            CertificateExtension[] ce = attnCert.getExtensions(ObjectIdentifier.fromString("1.3.6.1.4.1.45724.1.1.4"));
            // The AAGUID extension is optional and is checked only when exactly one is present. It
            // must then be non-critical and match the AAGUID in authData.
            if (ce != null && ce.length == 1) {
                if (ce[0].isCritical()) {
                    throw new IllegalArgumentException("Can't verify attStmt because the cert extension 1.3.6.1.4.1.45724.1.1.4 (id-fido-gen-ce-aaguid) is critical");
                }

                byte[] trimmedExtValue = new byte[authData.getAaguid().length()];
                // Only the trailing bytes of the raw value are compared, as many as the AAGUID is
                // long. For example, with a 16-byte AAGUID and an 18-byte raw value, bytes 2
                // through 17 are compared.
                System.arraycopy(ce[0].getRawValue(), ce[0].getRawValue().length - trimmedExtValue.length, trimmedExtValue, 0, trimmedExtValue.length);
                if (!(new ByteKey(trimmedExtValue)).equals(authData.getAaguid())) {
                    throw new IllegalArgumentException("Can't verify attStmt because the cert extension 1.3.6.1.4.1.45724.1.1.4 (id-fido-gen-ce-aaguid) doesn't have a value equal to the AAGUID. AAGUID:" + HexUtil.toHex(authData.getAaguid().getBytes()) + " ExtAAGUID:" + HexUtil.toHex(trimmedExtValue));
                }
            }

            // All date checks share one current-time snapshot, and the attestation certificate
            // must lie within both its notBefore and notAfter bounds.
            Date dd = new Date();
            if (dd.after(attnCert.getNotAfter()))
                throw new IllegalArgumentException("FIDO Packed Attestation cert chain is not valid: attestnCert has a validNotAfter date of " + attnCert.getNotAfter());
            if (dd.before(attnCert.getNotBefore()))
                throw new IllegalArgumentException("FIDO Packed Attestation cert chain is not valid: attestnCert has a validNotBefore date of " + attnCert.getNotBefore());

            // The chain is checked only with two or more x5c entries. It is rebuilt from the
            // stored raw bytes in x5c order, and every entry, including index 0 again, must not be
            // past its notAfter date.
            if (attInfo.getCertificates().size() > 1) {
                X509Cert[] certs3 = new X509Cert[attInfo.getCertificates().size()];

                for (int i = 0; i < attInfo.getCertificates().size(); i++) {
                    certs3[i] = new X509Cert(attInfo.getCertificates().get(i));
                    if (dd.after(certs3[i].getNotAfter()))
                        throw new IllegalArgumentException("FIDO Packed Attestation cert chain is not valid: certs[" + i + "] has a validNotAfter date of " + certs3[i].getNotAfter());
                }

                // Each entry must be signed by the one after it. The last entry ends the chain,
                // and its own signature is not checked.
                for (int i = 0; i < certs3.length - 1; i++) {

                    if (!certs3[i].verifySignature(certs3[i + 1])) {
                        Logger.logError("FIDO Packed Attestation cert chain is not valid. Cert=" + certs3[i] + " Issuer=" + certs3[i + 1]);
                        throw new IllegalArgumentException("FIDO Packed Attestation cert chain is not valid: " + i + " is not signed by " + (i + 1));
                    }
                }
            }
            return attInfo;
        }
        Logger.logTrace("Verifying Attestation Statement with packed format and Self Attestation Type");

        // Self attestation leaves certificates, id and name unset and records only the SELF type
        // and the verified flag.
        CredentialInfo attInfo = new CredentialInfo();
        attInfo.setAttestation(AttestationType.SELF);

        // The signature is checked with the credential public key from authData's COSE key map,
        // over the same authData || clientDataHash buffer.
        if (!CoseKeyParser.verifyWithKey(authData.getCoseKeyMap(), verificationDataByte, attStmt.getSig().getBytes())) {
            throw new IllegalArgumentException("Can't verify attStmt because the sig " + HexUtil.toHex(attStmt.getSig().getBytes()) + " doesn't match.");
        }

        attInfo.setVerified(true);
        return attInfo;
    }
}
