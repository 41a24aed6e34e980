package welroren.secsignersigg;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class CryptoSelfTest
{
	/** The pre-computed RSA public exponent for tests */
	private static final byte[] rsaPublicExponent = {};
	
	/** The pre-computed RSA private exponent for tests */
	private static final byte[] rsaPrivateExponent = {};
	
	/** The pre-computed RSA prime number for tests */
	private static final byte[] rsaPrimeP = {};
	
	/** The pre-computed RSA prime number for tests */
	private static final byte[] rsaPrimeQ = {};
	
	/** The pre-computed message to sign in tests */
	private static final byte[] precomputedMessage = {},
			/** The pre-computed signature for testRsaSignatures() */
			precomputedPkcs1Signature = {}, 
			/** The pre-computed signature with incorrect OID for testRsaSignatures() */
			precomputedFalseOidSignature = {},
			/** The pre-computed signature with extra byte for testRsaSignatures() */
			precomputedExtraByteSignature = {},
			/** The pre-computed signature with modified hash for testRsaSignatures() */
			precomputedModifiedHashSignature = {},
			/** The pre-computed signature with corrupt DER format for testRsaSignatures() */
			precomputedCorruptDerSignature = {},
			/** The pre-computed signature for testRsaSignatures() */
			precomputedIso9796Signature = {}, 
			/** The pre-computed signature with modified hash for testRsaSignatures() */
			precomputedIso9796ModifiedSignature = {};
		
	/** The random number generator for tests and unit tests */
	private SecureRandomSource random;
	
	/** The validator returned by the test parameter source */
	private CertificateChainValidator provider;
	
	/** The time this self test was constructed */
	private long creationTime = System.currentTimeMillis();

	/** The log message created by tests and copied to the log after the test completed */
	private List<String> messages;
	
	/** A map of algorithm names and counters for each successful self tests by algorithm */
	private Map<String, Integer> successCounts;
	class EmptyPlaceholder {}
	
	
	/**
	 * Constructs a CryptoSelfTest.
	 * @throws ParseException If the random number generator instantiation has failed.
	 */
	public CryptoSelfTest() throws ParseException
	{
		// - Construct the internal objects.
		this.messages = Collections.synchronizedList(new LinkedList<String>());
		this.successCounts = Collections.synchronizedMap(new LinkedHashMap<String, Integer>());
		
		try
		{
			this.random = new SecureRandomSource(new Random());
		}
		catch (SecSignerException ex)
		{
			throw new ParseException("Could not initialize the random number generator for crypto tests: " + ex.getMessage(), 0);
		}
	} // End of constructor
	
	
	/**
	 * Tests RSA signaure and padding routines.
	 * @param usePrecomputed Set to <code>true</code> to use pre-computed signature vectors
	 * 	or to <code>false</code> to sign new random values.
	 * @throws ParseException If a test has failed.
	 */
	public void testRsaSignatures(boolean usePrecomputed) throws ParseException
	{
		BigInteger exponent = new BigInteger(1, rsaPublicExponent),
				privateExponent = new BigInteger(1, rsaPrivateExponent),
				primeP = new BigInteger(1, rsaPrimeP),
				primeQ = new BigInteger(1, rsaPrimeQ),
				modulus;
		RsaPrivateKey2 privateKey;
		RsaPublicKey publicKey;
		byte[] message, pkcs1Signature, falseOidSignature, extraByteSignature, modifiedHashSignature, 
				corruptDerSignature, iso9796Signature, iso9796ModifiedSignature;
		
		
		// - Import the keys
		modulus = primeP.multiply(primeQ);
		privateKey = new RsaPrivateKey2(exponent, privateExponent, primeP, primeQ);
		publicKey = new RsaPublicKey(modulus, exponent);
		
		// - Get the signature and the message
		logMessage("Testing with a " + modulus.bitLength() + " bit RSA key.");
		if (usePrecomputed)
		{
			logMessage("Testing verification of RSA signatures and padding with pre-computed values");
			message = CryptoSelfTest.precomputedMessage;
			pkcs1Signature = CryptoSelfTest.precomputedPkcs1Signature;
			falseOidSignature = CryptoSelfTest.precomputedFalseOidSignature;
			extraByteSignature = CryptoSelfTest.precomputedExtraByteSignature;
			modifiedHashSignature = CryptoSelfTest.precomputedModifiedHashSignature; 
			corruptDerSignature = CryptoSelfTest.precomputedCorruptDerSignature;
			iso9796Signature = CryptoSelfTest.precomputedIso9796Signature;
			iso9796ModifiedSignature = CryptoSelfTest.precomputedIso9796ModifiedSignature;
		}
		else
		{
			logMessage("Testing verification of RSA signatures and padding with new random values");
			byte[] digestInfo, alternateDigestInfo, modifiedDigestInfo, corruptDigestInfo, modifiedMessage;
			Sha256Digest digest;
			byte[] input = new byte[1000], padded, paddedAlt, paddedExtraByte, paddedModified, paddedCorrupt, iso9796Padded, iso9796PaddedModified;
			
			this.random.nextBytes(input);
			digest = new Sha256Digest();
			digest.update(input);
			message = digest.doFinal();
			modifiedMessage = new byte[message.length];
			System.arraycopy(message, 0, modifiedMessage, 0, message.length);
			modifiedMessage[5] ^= 0xFFFFFFFF;
			digestInfo = RsaPadding.encodeDigestInfo(message);
			alternateDigestInfo = RsaPadding.encodeDigestInfoAlternate(message);
			modifiedDigestInfo = RsaPadding.encodeDigestInfo(modifiedMessage);
			corruptDigestInfo = new byte[digestInfo.length];
			System.arraycopy(digestInfo, 0, corruptDigestInfo, 0, digestInfo.length);
			corruptDigestInfo[0] = 23;
			byte[] digestInfoExtraByte = new byte[digestInfo.length + 1];
			System.arraycopy(digestInfo, 0, digestInfoExtraByte, 0, digestInfo.length);
			try
			{
				padded = RsaPadding.padPkcs1(digestInfo, modulus.bitLength() / 8, (byte) 1);
				paddedAlt = RsaPadding.padPkcs1(alternateDigestInfo, modulus.bitLength() / 8, (byte) 1);
				paddedExtraByte = RsaPadding.padPkcs1(digestInfoExtraByte, modulus.bitLength() / 8, (byte) 1);
				paddedModified = RsaPadding.padPkcs1(modifiedDigestInfo, modulus.bitLength() / 8, (byte) 1);
				paddedCorrupt = RsaPadding.padPkcs1(corruptDigestInfo, modulus.bitLength() / 8, (byte) 1);
				iso9796Padded = Iso9796Padding.pad(message, modulus.bitLength() / 8);
				iso9796PaddedModified = Iso9796Padding.pad(modifiedMessage, modulus.bitLength() / 8);
			}
			catch (Exception ex)
			{
				Logger.logException(ex);
				throw new ParseException("Could not pad the hash: " + ex.getMessage(), 0);
			}
			try
			{
				pkcs1Signature = ArrayUtils.truncate(privateKey.decrypt(padded), modulus.bitLength() / 8);
				falseOidSignature = ArrayUtils.truncate(privateKey.decrypt(paddedAlt), modulus.bitLength() / 8);
				extraByteSignature = ArrayUtils.truncate(privateKey.decrypt(paddedExtraByte), modulus.bitLength() / 8);
				modifiedHashSignature = ArrayUtils.truncate(privateKey.decrypt(paddedModified), modulus.bitLength() / 8);
				corruptDerSignature = ArrayUtils.truncate(privateKey.decrypt(paddedCorrupt), modulus.bitLength() / 8);
				iso9796Signature = ArrayUtils.truncate(privateKey.decrypt(iso9796Padded), modulus.bitLength() / 8);
				iso9796ModifiedSignature = ArrayUtils.truncate(privateKey.decrypt(iso9796PaddedModified), modulus.bitLength() / 8);
			}
			catch (Exception ex)
			{
				Logger.logException(ex);
				throw new ParseException("Could not limit the signature to the correct length: " + ex.getMessage(), 0);
			}
		}
		
		// - Test the correctly signed and padded hash
		if (!RsaSignatureAlgorithm.verify(pkcs1Signature, message, -1, ObjectIdentifier.fromDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_2_1), publicKey))
			throw new ParseException("Correctly signed and PKCS#1 padded hash was falsely rejected.", 0);
		else
			logMessage("Correctly signed and PKCS#1 padded hash accepted. OK");
		if (!RsaSignatureAlgorithm.verify(iso9796Signature, message, -1, ObjectIdentifier.fromDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_2_1), publicKey))
			throw new ParseException("Correctly signed and ISO 9796 padded hash was falsely rejected.", 0);
		else
			logMessage("Correctly signed and ISO 9796 padded hash accepted. OK");
		byte[] modifiedSignature = new byte[pkcs1Signature.length];
		System.arraycopy(pkcs1Signature, 0, modifiedSignature, 0, pkcs1Signature.length);
		modifiedSignature[5] ^= 0xFFFFFFFF;
		if (RsaSignatureAlgorithm.verify(modifiedSignature, message, -1, ObjectIdentifier.fromDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_2_1), publicKey))
			throw new ParseException("Signature with PKCS#1 padding and a modified byte was falsely accepted.", 0);
		else
			logMessage("Signature with PKCS#1 padding and a modified byte rejected. OK");
		modifiedSignature = new byte[iso9796Signature.length];
		System.arraycopy(iso9796Signature, 0, modifiedSignature, 0, iso9796Signature.length);
		modifiedSignature[5] ^= 0xFFFFFFFF;
		if (RsaSignatureAlgorithm.verify(modifiedSignature, message, -1, ObjectIdentifier.fromDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_2_1), publicKey))
			throw new ParseException("Signature with ISO 9796 padding and a modified byte was falsely accepted.", 0);
		else
			logMessage("Signature with ISO 9796 padding and a modified byte rejected. OK");
		
		// - Test the correctly signed and incorrectly padded hash - false OID
		if (RsaSignatureAlgorithm.verify(falseOidSignature, message, -1, ObjectIdentifier.fromDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_2_1), publicKey))
			throw new ParseException("Signature with PKCS#1 padding and a false OID byte was falsely accepted.", 0);
		else
			logMessage("Signature with PKCS#1 padding a false OID rejected. OK");
		
		// - Test the correctly signed and incorrectly padded hash - extra byte
		if (RsaSignatureAlgorithm.verify(extraByteSignature, message, -1, ObjectIdentifier.fromDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_2_1), publicKey))
			throw new ParseException("Signature with PKCS#1 padding and an extra byte after OID and hash was falsely accepted.", 0);
		else
			logMessage("Signature with PKCS#1 padding and an extra byte after OID and hash rejected. OK");
		
		// - Test the correctly signed and incorrectly hashed - modified hash
		if (RsaSignatureAlgorithm.verify(modifiedHashSignature, message, -1, ObjectIdentifier.fromDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_2_1), publicKey))
			throw new ParseException("Signature with PKCS#1 padding of a modified hash was falsely accepted.", 0);
		else
			logMessage("Signature with PKCS#1 padding of a modified hash rejected. OK");
		if (RsaSignatureAlgorithm.verify(iso9796ModifiedSignature, message, -1, ObjectIdentifier.fromDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_2_1), publicKey))
			throw new ParseException("Signature with ISO 9796 padding of a modified hash was falsely accepted.", 0);
		else
			logMessage("Signature with ISO 9796 padding of a modified hash rejected. OK");
		
		// - Test the correctly signed and incorrectly padded hash - corrupt DER format
		if (RsaSignatureAlgorithm.verify(corruptDerSignature, message, -1, ObjectIdentifier.fromDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_2_1), publicKey))
			throw new ParseException("Signature with corrupt digest info DER encoding was falsely accepted.", 0);
		else
			logMessage("Signature with corrupt digest info DER encoding rejected. OK");
	} // End of testRsaSignatures
	
	
	
	/**
	 * Performs validation of the hash algorithms.
	 * @param longTests Set to <code>true</code> to run the long tests which may take
	 * 	quite some time, to <code>false</code> to reduce the stress of testing.
	 */
	public void runAllTests(boolean longTests) throws ParseException
	{
		logMessage("Testing hash functions RIPEMD-160, SHA-1, SHA-224, SHA-256, SHA-384, SHA-512, SHA3-224, SHA3-256, SHA3-384, SHA3-512.");
		testRipeMd160(longTests);
		testEmptyMessageDigests();
		testSha224(longTests);
		testSha1(longTests);
		testSha384(longTests);
		testSha512(longTests);
		testSha3_224();
		testSha3_256();
		testSha3_384();
		testSha3_512();
	} // End of runAllTests
	
	
	/**
	 * Finishes the digest and tests whether its result is the expected one.
	 * @param digest The digest to finish and test.
	 * @param testCaseName The name of the test case for the error message.
	 * @param expectedResult The expected digest result.
	 * @throws ParseException If this result is wrong
	 */
	private final void checkDigestResult(Digest2 digest, String testCaseName, byte[] expectedResult) throws ParseException
	{
		byte[] result;
		Integer counter;
		
		result = digest.doFinal();
		if (Arrays.equals(result, expectedResult))
		{
			counter = this.successCounts.containsKey(digest.getDigestName()) ? (this.successCounts.get(digest.getDigestName()) + 1) : 1;
			this.successCounts.put(digest.getDigestName(), counter);
		}
		else
			throw new ParseException("Test of \"" + digest.getDigestName() + "\" failed. Test was \"" + testCaseName + "\", expected output=" + HexUtil.toHex(expectedResult) + ", actual output=" + HexUtil.toHex(result), 0);
	} // End of checkDigestResult
	
	
	/**
	 * Tests hash calculation for Ripe-MD-160.
	 * @param longTests Set to <code>true</code> to run the long tests which may take
	 * 	quite some time, to <code>false</code> to reduce the stress of testing.
	 */
	private final void testRipeMd160(boolean longTests) throws ParseException
	{
		Ripemd160Digest testMd;
		byte[] buffer;
		int i;
	
		testMd = new Ripemd160Digest();
		
		// - Test digest of null message.
		checkDigestResult(testMd, "null message", new byte[]{});
	
		// - Test digest of zero length.
		testMd.reset();
		testMd.update("".getBytes(StandardCharsets.UTF_8));
		checkDigestResult(testMd, "", new byte[]{});
	
		// - Test digest of zero length.
		testMd.reset();
		testMd.update("".getBytes(StandardCharsets.UTF_8));
		checkDigestResult(testMd, "", new byte[]{});
		
		// - Test hash of innocent message
		testMd.reset();
		testMd.update("message digest".getBytes(StandardCharsets.UTF_8));
		checkDigestResult(testMd, "message digest", new byte[]{});
	
		// - Test hash of alphabet
		testMd.reset();
		testMd.update("abcdefghijklmnopqrstuvwxyz".getBytes(StandardCharsets.UTF_8));
		checkDigestResult(testMd, "abcdefghijklmnopqrstuvwxyz", new byte[]{});
	
		// - Test digest of zero length.
		testMd.reset();
		testMd.update("".getBytes(StandardCharsets.UTF_8));
		checkDigestResult(testMd, "", new byte[]{});
	
		// - Test alphanumeric hashing sequence.
		testMd.reset();
		testMd.update("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789".getBytes(StandardCharsets.UTF_8));
		checkDigestResult(testMd, "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789", new byte[]{});
	
		// - Test long, repeated message.
		testMd.reset();
		for (i = 0; i < 8; i++)
			testMd.update("1234567890".getBytes(StandardCharsets.UTF_8));
		checkDigestResult(testMd, "8 times 1234567890", new byte[]{});
	
		// - Test long, repeated message.
		if (longTests)
		{
			testMd.reset();
			buffer = new byte[1000000];
			Arrays.fill(buffer, (byte)'a');
			testMd.update(buffer);
			checkDigestResult(testMd, "1 million times a", new byte[]{});
		}
	} // End of testRipeMd160
	
	
	/**
	 * Tests empty message digest calculation.
	 */
	private final void testEmptyMessageDigests() throws ParseException
	{
		DigestCalculator digest;
		
		digest = new DigestCalculator();
		digest.update("".getBytes(StandardCharsets.UTF_8));
		checkDigestResult(digest, "", new byte[]{});
		
		digest.reset();
		digest.update("".getBytes(StandardCharsets.UTF_8));
		checkDigestResult(digest, "", new byte[]{});
	} // End of testEmptyMessageDigests
	
	
	/**
	 * Tests hash calculation for SHA-224.
	 * @param longTests Set to <code>true</code> to run the long tests which may take
	 * 	quite some time, to <code>false</code> to reduce the stress of testing.
	 */
	private final void testSha224(boolean longTests) throws ParseException
	{
		Sha224Digest testSha224;
		byte[] longInput;
		int i;
		
		// - Initialize the digest engines
		testSha224 = new Sha224Digest();

		// - Test empty message digest.
		testSha224.update("".getBytes(StandardCharsets.UTF_8));
		checkDigestResult(testSha224, "", new byte[]{});

		// - Test hash of zero length strins.
		testSha224.reset();
		testSha224.update("".getBytes(StandardCharsets.UTF_8));
		checkDigestResult(testSha224, "", new byte[]{});
		
		// - Test hash of an empty byte array.
		testSha224.reset();
		testSha224.update(new byte[0]);
		checkDigestResult(testSha224, "", new byte[]{});
		
		// - Test hash of an empty byte array again.
		testSha224.reset();
		testSha224.update(new byte[0]);
		checkDigestResult(testSha224, "4 bytes 0xe5e09924", new byte[]{});
		
		// - Test hash of 56 zero bytes.
		testSha224.reset();
		testSha224.update(new byte[56]);
		checkDigestResult(testSha224, "56 bytes of zeros", new byte[]{});
		
		// - Test hash of more than two blocks of 0x51.
		longInput = new byte[1000];
		Arrays.fill(longInput, (byte)0x51);
		testSha224.reset();
		testSha224.update(longInput);
		checkDigestResult(testSha224, "", new byte[]{});
		
		// - Test hash of more than two blocks of 0x41.
		longInput = new byte[1000];
		Arrays.fill(longInput, (byte)0x41);
		testSha224.reset();
		testSha224.update(longInput);
		checkDigestResult(testSha224, "", new byte[]{});
		
		// - Test hash of more than three blocks of 0x99.
		longInput = new byte[1005];
		Arrays.fill(longInput, (byte)0x99);
		testSha224.reset();
		testSha224.update(longInput);
		checkDigestResult(testSha224, "1005 bytes of 0x99", new byte[]{});
		
		if (longTests)
		{
			// - Test hash of long message of zeros.
			longInput = new byte[1000000];
			testSha224.reset();
			testSha224.update(longInput);
			checkDigestResult(testSha224, "1000000 bytes of zeros", new byte[]{});
			
			// - Test hash of a long message of 0x41 in blocks.
			longInput = new byte[64];
			Arrays.fill(longInput, (byte)0x41);
			testSha224.reset();
			for (i = 0; i < 8388608; i++)
				testSha224.update(longInput);
			checkDigestResult(testSha224, "", new byte[]{});
			
			// - Test hash of 0x41000000 zero bytes in blocks.
			longInput = new byte[64];
			testSha224.reset();
			for (i = 0; i < 17039360; i++)
				testSha224.update(longInput);
			checkDigestResult(testSha224, "0x41000000 bytes of zeros", new byte[]{});
			
			// - Test hash of a 0x6000003f message.
			longInput = new byte[64];
			Arrays.fill(longInput, (byte)0x84);
			testSha224.reset();
			for (i = 0; i < 25165824; i++)
				testSha224.update(longInput);
			testSha224.update(longInput, 0, 63);
			checkDigestResult(testSha224, "0x6000003f (1610612799) bytes of 0x84", new byte[]{});
		}
	} // End of testSha224
	
	
	/**
	 * Tests hash calculation with {@link Sha256Digest}.
	 * @param longTests Set to <code>true</code> to run the long tests which may take
	 * 	quite some time, to <code>false</code> to reduce the stress of testing.
	 */
	private final void testSha1(boolean longTests) throws ParseException
	{
		Sha256Digest testSha;
		byte[] longInput;
		int i;
		
		// - Initialize the digest engines
		testSha = new Sha256Digest();

		// - Test hash of an empty string.
		testSha.update("".getBytes(StandardCharsets.UTF_8));
		checkDigestResult(testSha, "", new byte[]{});

		// - Test hash of zero length strins.
		testSha.reset();
		testSha.update("".getBytes(StandardCharsets.UTF_8));
		checkDigestResult(testSha, "", new byte[]{});
		
		// - Test hash of an empty byte array.
		testSha.reset();
		testSha.update(new byte[0]);
		checkDigestResult(testSha, "", new byte[]{});
		
		// - Test hash of an empty byte array.
		testSha.reset();
		testSha.update(new byte[0]);
		checkDigestResult(testSha, "", new byte[]{});
		
		// - Test hash of almost a full block.
		testSha.reset();
		testSha.update(new byte[55]);
		checkDigestResult(testSha, "55 bytes of zeros", new byte[]{});
		
		// - Test hash of 56 zero bytes.
		testSha.reset();
		testSha.update(new byte[56]);
		checkDigestResult(testSha, "56 bytes of zeros", new byte[]{});
		
		// - Test hash of more than 56 zero bytes.
		testSha.reset();
		testSha.update(new byte[57]);
		checkDigestResult(testSha, "57 bytes of zeros", new byte[]{});
		
		// - Test hash of one full block.
		testSha.reset();
		testSha.update(new byte[64]);
		checkDigestResult(testSha, "64 bytes of zeros", new byte[]{});
		
		// - Test hash of more than a block of zeros.
		testSha.reset();
		testSha.update(new byte[1000]);
		checkDigestResult(testSha, "1000 bytes of zeros", new byte[]{});
		
		// - Test hash of more than two blocks of 0x41.
		longInput = new byte[1000];
		Arrays.fill(longInput, (byte)0x41);
		testSha.reset();
		testSha.update(longInput);
		checkDigestResult(testSha, "", new byte[]{});
		
		// - Test hash of more than three blocks of 0x55.
		longInput = new byte[1005];
		Arrays.fill(longInput, (byte)0x55);
		testSha.reset();
		testSha.update(longInput);
		checkDigestResult(testSha, "", new byte[]{});
		
		if (longTests)
		{
			// - Test hash of long message of zeros.
			longInput = new byte[1000000];
			testSha.reset();
			testSha.update(longInput);
			checkDigestResult(testSha, "1000000 bytes of zeros", new byte[]{});
			
			// - Test hash of a long message of 0x5A in blocks.
			longInput = new byte[64];
			Arrays.fill(longInput, (byte)0x5A);
			testSha.reset();
			for (i = 0; i < 8388608; i++)
				testSha.update(longInput);
			checkDigestResult(testSha, "", new byte[]{});
			
			// - Test hash of 0x41000000 zero bytes in blocks.
			longInput = new byte[64];
			testSha.reset();
			for (i = 0; i < 17039360; i++)
				testSha.update(longInput);
			checkDigestResult(testSha, "0x41000000 bytes of zeros", new byte[]{});
			
			// - Test hash of a 0x6000003e message.
			longInput = new byte[64];
			Arrays.fill(longInput, (byte)0x42);
			testSha.reset();
			for (i = 0; i < 25165824; i++)
				testSha.update(longInput);
			testSha.update(longInput, 0, 62);
			checkDigestResult(testSha, "", new byte[]{});
		}
	} // End of testSha1
	
	
	 /**
		 * Internal self-test of SHA-384.
		 * @param longTests Set to <code>true</code> to run the long tests which may take
		 * 	quite some time, to <code>false</code> to reduce the stress of testing.
		 */
		private final void testSha384(boolean longTests) throws ParseException
		{
			Sha384Digest testDigest;
			byte[] expected, longInput;
			int i;
	
			// - Initialize the digest engines
			testDigest = new Sha384Digest();
	
			// - Test hash of an empty string.
			testDigest.update("".getBytes(StandardCharsets.UTF_8));
			expected = new byte[]{};
			checkDigestResult(testDigest, "", expected);
	
			// - Test hash of a 112 bytes string.
			testDigest.reset();
			testDigest.update("abcdefghbcdefghicdefghijdefghijkefghijklfghijklmghijklmnhijklmnoijklmnopjklmnopqklmnopqrlmnopqrsmnopqrstnopqrstu".getBytes(StandardCharsets.UTF_8));
			expected = new byte[]{};
			checkDigestResult(testDigest, "", expected);
	
			// - Test hash of a zero-length message.
			testDigest.reset();
			expected = new byte[]{};
			checkDigestResult(testDigest, "0 byte (null message)", expected);
	
			// - Test hash of a 111 bytes message.
			testDigest.reset();
			testDigest.update(new byte[111]);
			expected = new byte[]{};
			checkDigestResult(testDigest, "111 bytes of zeros", expected);
	
			// - Test hash of a 112 bytes message.
			testDigest.reset();
			testDigest.update(new byte[112]);
			expected = new byte[]{};
			checkDigestResult(testDigest, "112 bytes of zeros", expected);
	
			// - Test hash of a 113 bytes message.
			testDigest.reset();
			testDigest.update(new byte[113]);
			expected = new byte[]{};
			checkDigestResult(testDigest, "113 bytes of zeros", expected);
	
			// - Test hash of a 122 bytes message.
			testDigest.reset();
			testDigest.update(new byte[122]);
			expected = new byte[]{};
			checkDigestResult(testDigest, "122 bytes of zeros", expected);
	
			// - Test hash of a message with more than one full message block.
			testDigest.reset();
			testDigest.update(new byte[1000]);
			expected = new byte[]{};
			checkDigestResult(testDigest, "1000 bytes of zeros", expected);
	
			// - Test hash of more than two blocks of 0x41.
			longInput = new byte[1000];
			Arrays.fill(longInput, (byte)0x41);
			testDigest.reset();
			testDigest.update(longInput);
			checkDigestResult(testDigest, "", new byte[]{});
	
			// - Test hash of more than three blocks of 0x55.
			longInput = new byte[1005];
			Arrays.fill(longInput, (byte)0x55);
			testDigest.reset();
			testDigest.update(longInput);
			checkDigestResult(testDigest, "", new byte[]{});
	
			if (longTests)
			{
				// - Test hash of long message of zeros.
				longInput = new byte[1000000];
				testDigest.reset();
				testDigest.update(longInput);
				expected = new byte[]{};
				checkDigestResult(testDigest, "1000000 bytes of zeros", expected);
	
				// - Test hash of a long message of 0x5a in blocks.
				longInput = new byte[128];
				Arrays.fill(longInput, (byte)0x5a);
				testDigest.reset();
				for (i = 0; i < 4194304; i++)
					testDigest.update(longInput);
				checkDigestResult(testDigest, "", new byte[]{});
	
				// - Test hash of 0x41000000 zero bytes in blocks.
				longInput = new byte[128];
				testDigest.reset();
				for (i = 0; i < 8519680; i++)
					testDigest.update(longInput);
				expected = new byte[]{};
				checkDigestResult(testDigest, "0x41000000 bytes of zeros", expected);
	
				// - Test hash of a 0x6000003e message.
				longInput = new byte[128];
				Arrays.fill(longInput, (byte)0x42);
				testDigest.reset();
				for (i = 0; i < 12582912; i++)
					testDigest.update(longInput);
				testDigest.update(longInput, 0, 62);
				checkDigestResult(testDigest, "", new byte[]{});
			}
		} // End of testSha384
		
		
		/**
		 * Internal self-test of SHA-512.
		 * @param longTests Set to <code>true</code> to run the long tests which may take
		 * 	quite some time, to <code>false</code> to reduce the stress of testing.
		 */
		private final void testSha512(boolean longTests) throws ParseException
		{
			Sha512Digest testDigest;
			byte[] expected, longInput;
			int i;
	
			// - Initialize the digest engines
			testDigest = new Sha512Digest();
	
			// - Test hash of an empty string.
			testDigest.update("".getBytes(StandardCharsets.UTF_8));
			expected = new byte[]{};
			checkDigestResult(testDigest, "", expected);
	
			// - Test hash of a 112 bytes string.
			testDigest.reset();
			testDigest.update("abcdefghbcdefghicdefghijdefghijkefghijklfghijklmghijklmnhijklmnoijklmnopjklmnopqklmnopqrlmnopqrsmnopqrstnopqrstu".getBytes(StandardCharsets.UTF_8));
			expected = new byte[]{};
			checkDigestResult(testDigest, "", expected);
	
			// - Test hash of a zero-length message.
			testDigest.reset();
			testDigest.update(new byte[0]);
			expected = new byte[]{};
			checkDigestResult(testDigest, "0 byte (null message)", expected);
	
			// - Test hash of a 111 bytes message.
			testDigest.reset();
			testDigest.update(new byte[111]);
			expected = new byte[]{};
			checkDigestResult(testDigest, "111 bytes of zeros", expected);
	
			// - Test hash of a 112 bytes message.
			testDigest.reset();
			testDigest.update(new byte[112]);
			expected = new byte[]{};
			checkDigestResult(testDigest, "112 bytes of zeros", expected);
	
			// - Test hash of a 113 bytes message.
			testDigest.reset();
			testDigest.update(new byte[113]);
			expected = new byte[]{};
			checkDigestResult(testDigest, "113 bytes of zeros", expected);
	
			// - Test hash of a 122 bytes message.
			testDigest.reset();
			testDigest.update(new byte[122]);
			expected = new byte[]{};
			checkDigestResult(testDigest, "122 bytes of zeros", expected);
	
			// - Test hash of a message with more than one full message block.
			testDigest.reset();
			testDigest.update(new byte[1000]);
			expected = new byte[]{};
			checkDigestResult(testDigest, "1000 bytes of zeros", expected);
	
			// - Test hash of more than two blocks of 0x41.
			longInput = new byte[1000];
			Arrays.fill(longInput, (byte)0x41);
			testDigest.reset();
			testDigest.update(longInput);
			checkDigestResult(testDigest, "", new byte[]{});
	
			// - Test hash of more than three blocks of 0x55.
			longInput = new byte[1005];
			Arrays.fill(longInput, (byte)0x55);
			testDigest.reset();
			testDigest.update(longInput);
			checkDigestResult(testDigest, "", new byte[]{});
	
			if (longTests)
			{
				// - Test hash of long message of zeros.
				longInput = new byte[1000000];
				testDigest.reset();
				testDigest.update(longInput);
				expected = new byte[]{};
				checkDigestResult(testDigest, "1000000 bytes of zeros", expected);
	
				// - Test hash of a long message of 0x5a in blocks.
				longInput = new byte[128];
				Arrays.fill(longInput, (byte)0x5a);
				testDigest.reset();
				for (i = 0; i < 4194304; i++)
					testDigest.update(longInput);
				checkDigestResult(testDigest, "", new byte[]{});
	
				// - Test hash of 0x41000000 zero bytes in blocks.
				longInput = new byte[128];
				testDigest.reset();
				for (i = 0; i < 8519680; i++)
					testDigest.update(longInput);
				expected = new byte[]{};
				checkDigestResult(testDigest, "0x41000000 bytes of zeros", expected);
	
				// - Test hash of a 0x6000003e message.
				longInput = new byte[128];
				Arrays.fill(longInput, (byte)0x42);
				testDigest.reset();
				for (i = 0; i < 12582912; i++)
					testDigest.update(longInput);
				testDigest.update(longInput, 0, 62);
				checkDigestResult(testDigest, "", new byte[]{});
			}
		} // End of testSha512	
		
		
		/**
		 * Tests hash calculation for SHA3-224.
		 */
		private final void testSha3_224() throws ParseException
		{
			Sha3224Digest testSha224;
			byte[] expected, longInput;
			
			// - Initialize the digest engines
			testSha224 = new Sha3224Digest();

			// - Test hash of a null length message
			testSha224.update(new byte[0]);
			expected = new byte[]{};
			checkDigestResult(testSha224, "0-bit message", expected);
			
			// - Test hash of a 1600-bit message of 0xA3 bytes
			testSha224.reset();
			longInput = new byte[200];
			Arrays.fill(longInput, (byte)0xA3);
			testSha224.update(longInput);
			expected = new byte[]{};
			checkDigestResult(testSha224, "1600-bit message", expected);
		} // End of testSha3_224 
		
		
		/**
		 * Tests hash calculation for SHA3-256.
		 */
		private final void testSha3_256() throws ParseException
		{
			Sha3256Digest testSha256;
			byte[] expected, longInput;
			
			// - Initialize the digest engines
			testSha256 = new Sha3256Digest();

			// - Test hash of a null length message
			testSha256.update(new byte[0]);
			expected = new byte[]{};
			checkDigestResult(testSha256, "0-bit message", expected);
			
			// - Test hash of a 1600-bit message of 0xA3 bytes
			testSha256.reset();
			longInput = new byte[200];
			Arrays.fill(longInput, (byte)0xA3);
			testSha256.update(longInput);
			expected = new byte[]{};
			checkDigestResult(testSha256, "1600-bit message", expected);
		} // End of testSha3_256
		
		
		/**
		 * Tests hash calculation for SHA3-384.
		 */
		private final void testSha3_384() throws ParseException
		{
			Sha3384Digest testSha384;
			byte[] expected, longInput;
			
			// - Initialize the digest engines
			testSha384 = new Sha3384Digest();

			// - Test hash of a null length message
			testSha384.update(new byte[0]);
			expected = new byte[]{};
			checkDigestResult(testSha384, "0-bit message", expected);
			
			// - Test hash of a 1600-bit message of 0xA3 bytes
			testSha384.reset();
			longInput = new byte[200];
			Arrays.fill(longInput, (byte)0xA3);
			testSha384.update(longInput);
			expected = new byte[]{};
			checkDigestResult(testSha384, "1600-bit message", expected);
		} // End of testSha3_384
		
		
		/**
		 * Tests hash calculation for SHA3-512.
		 */
		private final void testSha3_512() throws ParseException
		{
			Sha3512Digest testSha512;
			byte[] expected, longInput;
			
			// - Initialize the digest engines
			testSha512 = new Sha3512Digest();

			// - Test hash of a null length message
			testSha512.update(new byte[0]);
			expected = new byte[]{};
			checkDigestResult(testSha512, "0-bit message", expected);
			
			// - Test hash of a 1600-bit message of 0xA3 bytes
			testSha512.reset();
			longInput = new byte[200];
			Arrays.fill(longInput, (byte)0xA3);
			testSha512.update(longInput);
			expected = new byte[]{};
			checkDigestResult(testSha512, "1600-bit message", expected);
		} // End of testSha3_512
		
		
		/**
		 * Stores a message in the {@link #messages} to be logged later
		 * @param message The message to store
		 */
		private final void logMessage(String message)
		{
			this.messages.add(message);
		} // End of logMessage 
		
		
		/**
		 * Writes the results of testing to the logger.
		 * Logged messages and counters are cleared.
		 */
		public void reportResults()
		{
			Iterator<String> iterator;
			Iterator<String> keys;
			String key, summaryText;
			Integer counter;		
			
			// - Write the specific test messages
			iterator = this.messages.iterator();
			while (iterator.hasNext())
			{
				Logger.logVerbose(iterator.next());
				iterator.remove();
			}
			
			// - Write a summary
			if (null != this.successCounts.keySet())
			{
				keys = this.successCounts.keySet().iterator();
				summaryText = null;
				while (keys.hasNext())
				{
					key = keys.next();
					counter = this.successCounts.get(key);
					summaryText = (null == summaryText ? "Successful hash algorithm tests: " : (summaryText + ", ")) + counter + 
							" for " + key;
					keys.remove();
				}
				if (null != summaryText)
					Logger.logVerbose(summaryText);
			}
		} // End of reportResults 
		
	/**
	 * This class is a stub returning a fixed OCSP response.
	 */
	class OcspStubSource implements OcspResponseSource
	{
		/** The OCSP response to return. */
		private byte[] ocspResponse;
		
		/** 
		 * Gets an OCSP response.
		 * @param requestData The request data - ignored.
		 * @return The fixed {@link #ocspResponse}
		 */
		@Override
		public byte[] getOcspResponse(byte[] requestData)
		{
			return this.ocspResponse;
		} // End of getOcspResponse			
	} // End of OcspStubSource 
	
	
	/**
	 * This class is a stub of database access class for testing.
	 */
	class TestParameterSource implements DbHandlerFactory
	{
		/** A certificate whose hash identifies the returned entry */
		private Certificate3 certificateSource;
		
		/** The owning self test */
		CryptoSelfTest owner;

		/**
		 * Gets the test response.
		 * @param dbConnection The database connection - ignored.
		 * @return A fixed response.
		 */
		@Override
		public OcspChecker createDbHandler(Connection dbConnection)
		{
			CertificateId certificateId;
			Hashtable providers;
			
			certificateId = new CertificateId(this.certificateSource.getSubject(), null);
			providers = new Hashtable<>();
			// - The table itself is stored as the value of the entry
			providers.put(certificateId, providers);
			return new OcspChecker(providers, null, 1, Integer.MAX_VALUE, null);
		} // End of createDbHandler

		@Override
		public boolean isEnabled()
		{
			return false;
		} // End of isEnabled

		@Override
		public boolean isValid()
		{
			return false;
		} // End of isValid
		
		@Override
		public CertificateChainValidator loadCa(Long caId, Connection dbConnection) 
		{
			return owner.provider;
		} // End of loadCa
	} // End of TestParameterSource 
} // End of class
