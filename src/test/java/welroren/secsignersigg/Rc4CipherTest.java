/*
 * Checks the RC4 cipher against known answers. It also shows that one instance keeps its key
 * stream position from one transform call to the next.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

/**
 * RC4 of the PDF security handler against the published test vectors; the key stream continues
 * across calls.
 */
class Rc4CipherTest {

	@Test
	void knownAnswersAndContinuedKeyStream() {
		assertArrayEquals(DigestTest.hex("bbf316e8d940af0ad3"), new Rc4Cipher("Key".getBytes()).transform("Plaintext".getBytes()));
		Rc4Cipher wiki = new Rc4Cipher("Wiki".getBytes());
		assertArrayEquals(DigestTest.hex("1021bf04"), wiki.transform("pedi".getBytes()));
		// "a" after "pedi" on the same instance gives the byte that "pedia" would give in one
		// call, so the stream was not restarted.
		assertArrayEquals(DigestTest.hex("20"), wiki.transform("a".getBytes()));
		byte[] secret = new Rc4Cipher("Secret".getBytes()).transform("Attack at dawn".getBytes());
		assertArrayEquals(DigestTest.hex("4543cb48deea40ac797757fb1333"), secret);
		// RC4 only XORs with the key stream, so a fresh cipher with the same key turns the
		// ciphertext back into the plaintext. Reusing the first instance would not, because its
		// stream has moved on.
		assertArrayEquals("Attack at dawn".getBytes(), new Rc4Cipher("Secret".getBytes()).transform(secret));
	}
}
