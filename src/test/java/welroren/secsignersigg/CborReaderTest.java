/*
 * Checks a CBOR reader on hand-built byte sequences, and checks the Android key attestation
 * verifier on authenticator data built around a certificate's own RSA key. The reader tests feed a
 * ByteArrayInputStream and call the read methods in the order the items appear, so each assertion
 * also fixes how far the reader has consumed. The attestation test signs the authenticator data
 * with the keystore's private key in both rounds. The rounds differ only in whether the credential
 * modulus equals the certificate's.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The CBOR items of a COSE key and of the authenticator extensions.
 */
class CborReaderTest {

    /**
     * Narrows each int to a byte, so values from 0x80 to 0xff can be written as they appear in a
     * hex dump.
     */
    private static ByteArrayInputStream stream(int... bytes) {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            data[i] = (byte) bytes[i];
        }
        return new ByteArrayInputStream(data);
    }

    @Test
    void coseKeyMapIsReadItemByItemWithoutReadingAhead() throws IOException {
        // {1: 2, 3: -7, -2: h'0102'} followed by one byte that belongs to the caller
        ByteArrayInputStream in = stream(0xa3, 0x01, 0x02, 0x03, 0x26, 0x21, 0x42, 0x01, 0x02, 0xff);
        // readMajorType is called between a key and its value, and the value is still read after
        // it, so it must report the type of the next item without consuming it.
        CborReader reader = new CborReader(in);
        assertEquals(3, reader.readMapLength());
        assertEquals(1, reader.readLong());
        assertEquals(MajorType.UNSIGNED_INTEGER, reader.readMajorType());
        assertEquals(2, reader.readLong());
        assertEquals(3, reader.readLong());
        assertEquals(MajorType.NEGATIVE_INTEGER, reader.readMajorType());
        // 0x26 is major type 1 with argument 6, which CBOR reads as -1 - 6 = -7; the key 0x21
        // gives -2 the same way.
        assertEquals(-7, reader.readLong());
        assertEquals(-2, reader.readLong());
        // 0x42 announces a byte string of two bytes, here 01 02.
        assertArrayEquals(new byte[] {1, 2}, reader.readByteString());
        // Nine of the ten bytes are consumed, so the reader must not buffer past the last item it
        // was asked for.
        assertEquals(1, in.available());
    }

    @Test
    void nestedItemsLongLengthsAndTheEnd() throws IOException {
        // {"a": [true, 1000]} then the end of the data
        CborReader reader = new CborReader(stream(0xa1, 0x61, 0x61, 0x82, 0xf5, 0x19, 0x03, 0xe8));
        // 0x19 takes a two-byte argument, here 0x03e8 = 1000, which comes back as a Long inside
        // the nested list.
        assertEquals(Map.of("a", List.of(Boolean.TRUE, 1000L)), reader.readNext());
        // With no bytes left, both readers report null instead of throwing.
        assertNull(reader.readMajorType());
        assertNull(reader.readNext());
        // Reading a text string where an integer is expected fails, and so does a byte string that
        // declares 3 bytes but has only 1 behind it.
        assertThrows(IOException.class, () -> new CborReader(stream(0x61, 0x61)).readLong());
        assertThrows(IOException.class, () -> new CborReader(stream(0x43, 0x01)).readByteString());
    }

    @Test
    void androidKeyAttestationComparesAnRsaCredentialKeyWithTheLeafCertificate() throws Exception {
        KeyStore p12 = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of("conf/secsigner/softcert.p12"))) {
            p12.load(in, "softkey".toCharArray());
        }
        String alias = p12.aliases().nextElement();
        X509Certificate cert = (X509Certificate) p12.getCertificate(alias);
        byte[] modulus = ((RSAPublicKey) cert.getPublicKey()).getModulus().toByteArray();
        // BigInteger.toByteArray can prepend a sign byte, so the last 384 bytes are taken as the
        // unsigned modulus of a 3072-bit key, the length the COSE key below declares.
        byte[] n = Arrays.copyOfRange(modulus, modulus.length - 384, modulus.length);
        AttestationStatement attStmt = new AttestationStatement();
        attStmt.setAlg(-257);
        attStmt.setX5c(List.of(new ByteKey(cert.getEncoded())));
        ByteKey clientDataHash = new ByteKey(new byte[32]);
        for (boolean sameKey : new boolean[] {true, false}) {
            if (!sameKey) {
                // Flipping one bit of the modulus in the second round gives a key that no longer
                // matches the certificate. The signature still verifies, because it is made over
                // the changed bytes.
                n[383] ^= 2;
            }
            // authenticator data with an attested credential: {1: 3, 3: -257, -1: n, -2: e}
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            raw.write(new byte[32]);
            // Flags 0x41 set user present and attested credential data; the 20 zero bytes are the
            // 4-byte signature counter and the 16-byte AAGUID.
            raw.write(0x41);
            raw.write(new byte[20]);
            // A credential id of length 1 with value 7 comes first. Then a map of four follows:
            // kty 3, alg -257 written as 0x39 0x0100 (-1 - 256), and key -1 with a byte string of
            // 0x0180 = 384 bytes.
            raw.write(new byte[] {0, 1, 7, (byte) 0xa4, 0x01, 0x03, 0x03, 0x39, 0x01, 0x00, 0x20, 0x59, 0x01, (byte) 0x80});
            raw.write(n);
            // Key -2 holds the exponent bytes 01 00 01, that is 65537.
            raw.write(new byte[] {0x21, 0x43, 0x01, 0x00, 0x01});
            Signature signer = Signature.getInstance("SHA256withRSA");
            signer.initSign((PrivateKey) p12.getKey(alias, "softkey".toCharArray()));
            signer.update(raw.toByteArray());
            // The signature covers the authenticator data followed by the client data hash, so the
            // verifier's signature step passes in both rounds and the rounds differ only at the
            // key comparison.
            signer.update(clientDataHash.getBytes());
            attStmt.setSig(new ByteKey(signer.sign()));
            AuthenticatorData authData = AuthenticatorData.parse(raw.toByteArray());
            IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                    () -> new AndroidKeyStoreAttestationVerifier().verify(attStmt, authData, clientDataHash, false));
            // the same key goes on to the Android key description, which the certificate lacks
            assertEquals(sameKey, e.getMessage().contains("Android KeyStore Extension"), e.getMessage());
        }
    }
}
