/*
 * Verifies a "fido-u2f" attestation statement. It rebuilds the signed data from authData and
 * clientDataHash and checks the signature with the EC key of the first x5c certificate. It then
 * requires an all-zero AAGUID, and each failed check throws IllegalArgumentException.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.text.ParseException;
import java.util.LinkedList;

public class FidoU2fAttestation extends AttestationFormat {

    @Override
    public CredentialInfo verify(AttestationStatement attStmt, AuthenticatorData authData, ByteKey clientDataHash, boolean useTestRootCerts) throws ParseException, IOException {
        Logger.logTrace("Verifying Attestation Statement with fido-u2f format and Basic Attestation Type");
        CredentialInfo c = new CredentialInfo();
        c.setAttestation(AttestationType.BASIC);

        c.setCertificates(new LinkedList<>());
        // Only the first x5c certificate is read; no chain is walked here.
        X509Cert cert = new X509Cert(attStmt.getX5c().get(0).getBytes());
        c.getCertificates().add(attStmt.getX5c().get(0).getBytes());
        // user public key in u2f format: 0x04 || x || y, each coordinate 32 bytes

        byte[] rpIdHashByte = authData.getRpIdHash().getBytes(); //Hash of the rpId
        byte[] credIdByte = authData.getCredentialId().getBytes(); //credentialId

        // The key is rebuilt as a 65-byte uncompressed EC point: a 0x04 prefix byte plus two
        // 32-byte coordinates. This is why each coordinate must be exactly 32 bytes.
        byte[] pubKey = new byte[65];
        byte[] xCoord = (byte[]) authData.getCoseKeyMap().get(CoseKeyParser.KEY_X);
        byte[] yCoord = (byte[]) authData.getCoseKeyMap().get(CoseKeyParser.KEY_Y);
        if (xCoord.length != 32 || yCoord.length != 32) {
            throw new IllegalArgumentException("Xpos or Ypos in public key is not 32 bytes long");
        }

        pubKey[0] = (byte) 0x04;
        System.arraycopy(xCoord, 0, pubKey, 1, xCoord.length);
        System.arraycopy(yCoord, 0, pubKey, 1 + xCoord.length, yCoord.length);

        // verification data: 0x00 || rpIdHash || clientDataHash || credentialId || pubKey
        byte[] verificationDataByte = new byte[1 + rpIdHashByte.length + clientDataHash.length() + credIdByte.length + pubKey.length];
        // Index 0 is never written and stays 0x00, since Java zero-fills new arrays; that supplies
        // the leading 0x00 of the layout. With a 32-byte rpIdHash, a 32-byte clientDataHash and a
        // 64-byte credential id, the buffer is 1+32+32+64+65 = 194 bytes.
        System.arraycopy(rpIdHashByte, 0, verificationDataByte, 1, rpIdHashByte.length);
        System.arraycopy(clientDataHash.getBytes(), 0, verificationDataByte, 1 + rpIdHashByte.length, clientDataHash.length());
        System.arraycopy(credIdByte, 0, verificationDataByte, 1 + rpIdHashByte.length + clientDataHash.length(), credIdByte.length);
        System.arraycopy(pubKey, 0, verificationDataByte, 1 + rpIdHashByte.length + clientDataHash.length() + credIdByte.length, pubKey.length);

        HashAlgorithm digest = new Sha256Digest();
        digest.update(verificationDataByte);

        byte[] hashedVerData = digest.doFinal();

        //SIG
        byte[] sigByte = attStmt.getSig().getBytes();

        //Check Signature
        EcParameters pp = cert.getEcPublicKey();
        EcdsaVerifier v = new EcdsaVerifier(pp.getCurve());

        // The DER signature is parsed into a Sequence and checked against the SHA-256 digest,
        // using the curve and key taken from the certificate.
        if (v.verify((Sequence) DerParser.parseDer(sigByte), hashedVerData, pp)) {
            c.setVerified(true);
        } else {
            throw new IllegalArgumentException("Can't verify attStmt because the sig " + HexUtil.toHex(sigByte) + " doesn't match the expected hash " + HexUtil.toHex(hashedVerData));
        }

        c.setId(cert.getSubject().getRdnString());
        c.setName(cert.getSubject().getRdnString());
        c.setDisplayName(cert.getSubject().toDisplayString());
        // The AAGUID is checked only after the signature. A non-zero AAGUID still throws even
        // though c is already marked verified, so c is never returned in that case.
        byte[] u2fAaguid = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        // verify that authData.aaguid is 0x00
        if (!authData.getAaguid().equals(new ByteKey(u2fAaguid))) {
            throw new IllegalArgumentException("Can't verify attStmt because the AAGUID should be just 0x00 but it's " + HexUtil.toHex(authData.getAaguid().getBytes()));
        }
        return c;
    }
}
