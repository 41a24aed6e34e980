package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/**
 * AES key wrap of the enveloped data recipients against the RFC 3394 test vector; a wrong key
 * encryption key fails the integrity check.
 */
class KeyWrapperTest {

	@Test
	void knownAnswerAndWrongKek() throws CryptoException {
		byte[] kek = DigestTest.hex("000102030405060708090a0b0c0d0e0f");
		byte[] cek = DigestTest.hex("00112233445566778899aabbccddeeff");
		byte[] wrapped = KeyWrapper.wrap(cek, kek);
		// 24 bytes: the 16-byte key plus the 8-byte integrity block.
		assertArrayEquals(DigestTest.hex("1fa68b0a8112b447aef34bd8fb5a7b829d3e862371d2cfe5"), wrapped);
		assertArrayEquals(cek, KeyWrapper.unwrap(wrapped, kek));
		// One flipped KEK bit must make unwrap throw rather than return a wrong key.
		kek[0] ^= 1;
		assertThrows(CryptoException.class, () -> KeyWrapper.unwrap(wrapped, kek));
	}
}
