package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.Test;

/**
 * Known-answer tests of the digests the project computes itself, against the digests of the Java
 * runtime for every message length around the padding boundaries of one and two blocks.
 */
class DigestTest {

	private static void compareWithRuntime(HashAlgorithm digest, String javaName) throws Exception {
		MessageDigest reference = MessageDigest.getInstance(javaName);
		byte[] data = new byte[300];
		new Random(42).nextBytes(data);
		for (int len = 0; len <= data.length; len++) {
			// fed in two pieces, so that buffering across calls is used as well
			digest.reset();
			int half = len / 3;
			digest.update(data, 0, half);
			digest.update(Arrays.copyOfRange(data, half, len));
			assertArrayEquals(reference.digest(Arrays.copyOf(data, len)), digest.doFinal(), javaName + " of " + len + " bytes");
		}
	}

	@Test
	void sha2FamilyMatchesRuntime() throws Exception {
		compareWithRuntime(new Sha224Digest(), "SHA-224");
		compareWithRuntime(new Sha256Digest(), "SHA-256");
		compareWithRuntime(new Sha384Digest(), "SHA-384");
		compareWithRuntime(new Sha512Digest(), "SHA-512");
		compareWithRuntime(new Sha512224Digest(), "SHA-512/224");
		compareWithRuntime(new Sha512256Digest(), "SHA-512/256");
	}

	@Test
	void sha3FamilyMatchesRuntime() throws Exception {
		compareWithRuntime(new Sha3224Digest(), "SHA3-224");
		compareWithRuntime(new Sha3256Digest(), "SHA3-256");
		compareWithRuntime(new Sha3384Digest(), "SHA3-384");
		compareWithRuntime(new Sha3512Digest(), "SHA3-512");
	}

	@Test
	void sha1AndMd5MatchRuntime() throws Exception {
		compareWithRuntime(new DigestCalculator(), "SHA-1");
		compareWithRuntime(new MD5Digest(), "MD5");
	}

	@Test
	void sha256OfOneMillionA() {
		// the long vector of DigestSelfTest
		byte[] million = new byte[1000000];
		Arrays.fill(million, (byte) 'a');
		Sha256Digest digest = new Sha256Digest();
		digest.update(million);
		assertArrayEquals(hex("cdc76e5c9914fb9281a1c7e284d73e67f1809a48a497200e046d39ccc7112cd0"), digest.doFinal());
	}

	@Test
	void ripemd160KnownAnswer() {
		Ripemd160Digest digest = new Ripemd160Digest();
		digest.update("abc".getBytes());
		assertArrayEquals(hex("8eb208f7e05d987a9b044a8e98c6b087f15a0bfc"), digest.doFinal());
	}

	static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	@Test
	void retailMacOfAPaddedHeaderAndOfTheNextMessage() throws Exception {
		byte[] key = hex("0123456789abcdef");
		DesEngine des = new DesEngine();
		des.initEncrypt(key);
		javax.crypto.Cipher cbc = javax.crypto.Cipher.getInstance("DES/CBC/NoPadding");
		cbc.init(javax.crypto.Cipher.ENCRYPT_MODE, new javax.crypto.spec.SecretKeySpec(key, "DES"), new javax.crypto.spec.IvParameterSpec(new byte[8]));
		// a command without data and Le, as secure messaging pads its header: the header block and a padding block
		DesRetailMac mac = new DesRetailMac(des, des, new byte[8], false);
		mac.updateByte(0x0c);
		mac.update(hex("0c22c1a4"), 1, 3);
		mac.reset();
		assertArrayEquals(Arrays.copyOfRange(cbc.doFinal(hex("0c22c1a4800000008000000000000000")), 8, 16), mac.getOutput(8));
		// the next message is authenticated on its own
		mac.update(hex("0102030405"));
		assertArrayEquals(cbc.doFinal(hex("0102030405800000")), mac.getOutput(8));
	}
}
