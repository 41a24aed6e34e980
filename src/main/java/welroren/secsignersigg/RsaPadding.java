/*
 * Builds and checks RSA message encodings: PKCS#1 padding of block types 01 and 02, DigestInfo
 * wrapping of a hash, and the RSASSA-PSS encode and verify steps with the MGF1 mask generator. On
 * the signing side, a DigestInfo from buildDigestInfo can be padded with padPkcs1 type 01, or a
 * hash can go through pssEncode. On the verifying side, a decrypted block is unwrapped by
 * parsePkcs1Type1 and parseDigestInfo, or checked by pssVerify. All methods are static. The shared
 * random source is used only for type 02 padding, and each HashAlgorithm passed in is reset before
 * use, so its earlier state does not matter.
 */
package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Random;

/**
 * RFC3447 Public-Key Cryptography Standards encoding methods: PKCS#1 block type 01 and 02 padding, DigestInfo
 * encoding and RSASSA-PSS encoding.
 */
public class RsaPadding {
	/**
	 * Public and non-final, so any code can replace it; only block type 02 padding draws from it.
	 */
	public static Random random = new SecureRandom();

	/**
	 * <p>
	 * Pads the data according to PKCS#1. Block type 01 fills the padding with 0xFF bytes, block type 02 with random
	 * non-zero bytes.
	 *
	 * <pre>
	 * EM = 0x00 || blockType || PS || 0x00 || data
	 * </pre>
	 */
	public static byte[] padPkcs1(byte[] digestData, int emLen, byte blockType) throws SecSignerException {
		int digLen = digestData.length;
		byte[] enc = new byte[emLen];

		enc[0] = 0;
		enc[1] = blockType;
		// Three fixed bytes are needed, so fillLen is what remains. For example, emLen 256 with a
		// 51-byte DigestInfo gives 256 - 3 - 51 = 202 padding bytes.
		int fillLen = emLen - 3 - digLen;
		// Data too long for emLen also ends here, as a negative fillLen.
		if (fillLen < 2) {
			throw new SecSignerException("Cannot pad: " + fillLen);
		}
		int offset = 2;
		switch (blockType) {
			case 1:
				for (int i = 0; i < fillLen; i++) {
					enc[offset + i] = (byte) 0xFF;
				}
				break;
			case 2:
				byte[] randomBytes = new byte[fillLen];
				random.nextBytes(randomBytes);
				for (int i = 0; i < fillLen; i++) {
					// A zero byte would be read as the 0x00 separator by a receiver scanning for
					// it, so zeros are redrawn until they are non-zero.
					while (randomBytes[i] == 0) { // generate non-zero bytes.
						randomBytes[i] = (byte) (random.nextInt() & 0xFF);
					}
				}
				System.arraycopy(randomBytes, 0, enc, offset, fillLen);
				break;
			default:
				throw new IllegalArgumentException(
						"There is no PKCS#1 block type " + blockType);
		}
		// The data goes flush to the end; the separator byte just before it stays 0 because new
		// arrays start zeroed.
		System.arraycopy(digestData, 0, enc, emLen - digLen, digLen);
		return enc;
	}

	/**
	 * Encodes a hash as
	 *
	 * <pre>
	 * DigestInfo
	 * ::= SEQUENCE {
	 * digestAlgorithm AlgorithmIdentifier,
	 * digest OCTET STRING
	 * }
	 * </pre>
	 */
	public static byte[] encodeDigestInfo(byte[] data) {
		return buildDigestInfo(data, ObjectIdentifier.OID_2_16_840_1_101_3_4_2_1);
	}

	public static byte[] encodeDigestInfoAlternate(byte[] data) {
		return buildDigestInfo(data, ObjectIdentifier.OID_2_16_840_1_101_3_4_2_4);
	}

	public static byte[] encodeDigestInfo(byte[] data, HashAlgorithm digOid) {
		// Passes the content octets of the algorithm's OID, the same form as the constants above,
		// since buildDigestInfo rebuilds the OID with fromDer.
		return buildDigestInfo(data, digOid.getOid().getContent());
	}

	/**
	 * The algorithm identifier always carries an explicit NULL parameter, and the result is the
	 * complete DER encoding including the outer tag and length.
	 */
	private static byte[] buildDigestInfo(byte[] data, byte[] oidBytes) {
		Sequence digestInfo = new Sequence(true);
		Sequence algId = new Sequence(true); // AlgorithmIdentifier
		digestInfo.addElement(algId);
		algId.addElement(ObjectIdentifier.fromDer(oidBytes));
		algId.addElement(AsnNull.INSTANCE);
		digestInfo.addElement(new OctetString(data));

		return digestInfo.getEncoded();
	}

	public static byte[] stripPkcs1Type2Padding(byte[] padded) throws ParseException {
		// Accepts a block starting 0x00 0x02, or one whose leading zero was lost and that starts
		// directly with 0x02; the scan starts at index 2 in both cases.
		if ((padded[0] != 0 || padded[1] != 2) && padded[0] != 2) {
			throw new ParseException("The padded data is not padded using PKCS#1 Block Type 02", 0);
		}
		int index = 2;
		while (index < padded.length && padded[index] != 0) {
			++index;
		}
		if (index >= padded.length) {
			throw new ParseException("PKCS#1 Block Type 02 padding string is not followed by 0x00", 0);
		}
		// The pre-increment skips the separator, so only the bytes after it are returned; a
		// separator in the last position gives an empty array.
		byte[] res = new byte[padded.length - ++index];
		System.arraycopy(padded, index, res, 0, padded.length - index);

		return res;
	}

	public static byte[] extractDigest(byte[] digestInfoPadded, ObjectIdentifier expectedDigest)
			throws ParseException {
		return extractDigestBytes(digestInfoPadded, true, expectedDigest);
	}

	public static byte[] extractDigestBytes(byte[] digestInfoPadded,
			boolean checkExpectedDigestId,
			ObjectIdentifier expectedDigest)
			throws ParseException {
		AlgorithmData pkcs1Hash = parsePkcs1Type1(digestInfoPadded,
				checkExpectedDigestId,
				expectedDigest);

		return pkcs1Hash.getData();
	}

	public static AlgorithmData parsePkcs1Type1(byte[] digestInfoPadded,
			boolean checkExpectedDigestId,
			ObjectIdentifier expectedDigest)
			throws ParseException {
		if (digestInfoPadded == null) {
			throw new ParseException("pkcs1 paddedhash is null", 0);
		}
		int hashLen = digestInfoPadded.length;
		if (hashLen < 3) {
			throw new ParseException("pkcs1 paddedhash too short " + hashLen, 0);
		}
		// As with type 02, the block may begin 0x00 0x01 or, with the leading zero dropped, 0x01;
		// padStart points at the first padding byte for either form.
		if ((digestInfoPadded[0] != 0 || digestInfoPadded[1] != 1) && digestInfoPadded[0] != 1) {
			throw new ParseException("The padded hash is not padded using PKCS#1 Block Type 01", 0);
		}
		int padStart = (digestInfoPadded[0] == 0) ? 2 : 1;
		int i = padStart;
		// -1 is the signed value of 0xFF; at least eight of them must come before the 0x00
		// separator.
		while (i < hashLen && digestInfoPadded[i] == -1) {
			++i;
		}
		if (i - padStart < 8) {
			throw new ParseException("PKCS#1 Block Type 01 padding string too short: " + (i - padStart), 0);
		}
		if (i >= hashLen || digestInfoPadded[i] != 0) {
			throw new ParseException("PKCS#1 Block Type 01 padding string is not followed by 0x00", 0);
		}
		++i;
		// Without the check, the raw DigestInfo bytes are returned unparsed, with a null
		// algorithm.
		if (checkExpectedDigestId) {
			byte[] digestInfoArr = new byte[hashLen - i];
			System.arraycopy(digestInfoPadded, i, digestInfoArr, 0, hashLen - i);
			return parseDigestInfo(digestInfoArr, expectedDigest);
		}
		byte[] tmp = new byte[hashLen - i];
		System.arraycopy(digestInfoPadded, i, tmp, 0, hashLen - i);

		return new AlgorithmData(tmp, null);
	}

	public static AlgorithmData parseDigestInfo(byte[] digestInfo, ObjectIdentifier expectedDigest) throws ParseException {
		Sequence digestInfoSeq;
		ByteArrayInputStream bis = new ByteArrayInputStream(digestInfo);
		try {
			// The read is limited to the array length, and any leftover byte is rejected below, so
			// the DigestInfo must fill the rest of the block exactly.
			digestInfoSeq = (Sequence) DerParser.readDerObjectLimited(bis, digestInfo.length);
		} catch (Exception e) {
			throw new ParseException("The padded hash is not padded using PKCS#1 Block Type 01. No valid DER encoding found in " + HexUtil.toHex(digestInfo), 0);
		}
		if (bis.available() > 0) {
			throw new ParseException("Found extra bytes after DigestInfo in padding", 0);
		}
		int nParts = digestInfoSeq.size();
		if (nParts != 2) {
			throw new ParseException("DigestInfo in padding has " + nParts + " elements.", 0);
		}
		// Takes the OID from the inner AlgorithmIdentifier and does not examine its parameters; a
		// null expectedDigest accepts any OID.
		ObjectIdentifier sigAlgId = (ObjectIdentifier) ((Sequence) digestInfoSeq.getElement(0)).getElement(0);
		if (null != expectedDigest && !sigAlgId.equals(expectedDigest)) {
			throw new ParseException("Found hash OID " + sigAlgId + " in decrypted digest, but expected " + expectedDigest, 0);
		}
		OctetString digest = (OctetString) digestInfoSeq.getElement(1);
		try {
			return new AlgorithmData(digest.getContent(), sigAlgId);
		} catch (IOException e) {
		}
		return null;
	}

	/**
	 * RFC 3447 Section 9.1: Message digest encoding for RSASSA-PSS.
	 *
	 * @param emBits
	 *            length of the encoded message in octets
	 * @param salt
	 *            salt bytes
	 * @return to-be-signed message
	 */
	public static byte[] pssEncode(byte[] mHash, HashAlgorithm digOid, int emBits, byte[] salt)
			throws ParseException {
		int hLen = digOid.getDigestLength();
		if (mHash.length != hLen) {
			throw new ParseException(
					"PSS mHash length " + mHash.length + " does not match the hash algorithm's " + digOid.getDigestName() + " digest lenght.", 0);
		}
		int sLen = salt.length;
		// The length is used as an octet count, as the array sizes below show. It must hold the
		// hash, the salt, the 0x01 marker and the 0xbc trailer; for example, 32 + 32 + 2 = 66
		// octets minimum.
		if (emBits < hLen + sLen + 2) { // step 3
			throw new ParseException("PSS hash too long to encode", 0);
		}

		// M' is eight zero bytes, then the hash, then the salt; the zero prefix comes from the
		// fresh array.
		byte[] M = new byte[8 + hLen + sLen]; // step 5.
		System.arraycopy(mHash, 0, M, 8, hLen); // first 8bytes = 00
		System.arraycopy(salt, 0, M, 8 + hLen, sLen);

		// step 6.
		digOid.reset();
		digOid.update(M);
		byte[] H = digOid.doFinal();

		// DB is zero padding, 0x01, then the salt. For example, a length of 256 with hLen 32 and
		// sLen 32 gives a 223-byte DB with 0x01 at index 190 and the salt at 191 to 222.
		byte[] dbArray = new byte[emBits - hLen - 1]; // step 7.
		dbArray[emBits - sLen - hLen - 2] = 1; // step 8.
		System.arraycopy(salt, 0, dbArray, emBits - sLen - hLen - 1, sLen);
		byte[] maskedDB = ArrayUtils.xor(dbArray, pssMgf1(digOid, H, emBits - hLen - 1)); // steps 9./10.

		byte[] EM = new byte[emBits];
		// Only the top bit is cleared, which fits a modulus whose bit length is a multiple of
		// eight.
		maskedDB[0] &= 0x7F; // step 11.
		System.arraycopy(maskedDB, 0, EM, 0, emBits - hLen - 1); // step 12.
		System.arraycopy(H, 0, EM, emBits - hLen - 1, hLen);
		// EM ends with H and then the 0xbc byte, which pssVerify checks first.
		EM[emBits - 1] = (byte) 0xbc;
		return EM;
	}

	/**
	 * Verifies a RSASSA-PSS encoded message, checking each step of RFC3447 separately.
	 *
	 * @param encodedMsg
	 *            the decrypted signature.
	 */
	public static void pssVerify(ObjectIdentifier hashOid, byte[] mHash, byte[] encodedMsg, int sLen)
			throws ParseException, DetailedParseException {
		int hLen = mHash.length;
		int emLen = encodedMsg.length;
		// The bit length is not passed in, so it is taken as the larger of the value's own bit
		// length and 8*hLen+8*sLen+9. For example, a 256-byte message whose top byte is 0x7f gives
		// 2047, so s = 1 and only the top bit is examined.
		int emBits = Math.max((new BigInteger(1, encodedMsg)).bitLength(), 8 * hLen + 8 * sLen + 9);
		if (emLen < hLen + sLen + 2) {
			throw new ParseException("PSS encoded msg too short for hash.", 0);
		}
		if (encodedMsg[emLen - 1] != (byte) 0xbc) {
			throw new ParseException("PSS encoded msg does not end with BC.", 0);
		}
		byte[] maskedDB = new byte[emLen - hLen - 1];
		System.arraycopy(encodedMsg, 0, maskedDB, 0, emLen - hLen - 1);
		byte[] H = new byte[hLen];
		System.arraycopy(encodedMsg, emLen - hLen - 1, H, 0, hLen);
		int s = 8 * emLen - emBits;
		// leftmostBitsMask(n) keeps the low 8-n bits, so XOR with 255 selects the n top bits that
		// must be zero.
		int lhsMask = leftmostBitsMask(Math.min(8, s)) ^ 255; // 8 bits
		if ((maskedDB[0] & lhsMask) > 0) {
			throw new ParseException("PSS maskedDB left most octet has illegal ones.", 0);
		}
		HashAlgorithm mdg = DigestFactory.forOid(hashOid);
		byte[] dbArray = ArrayUtils.xor(maskedDB, pssMgf1(mdg, H, emLen - hLen - 1));
		s = 8 * emLen - emBits;
		// After unmasking, the same top bits are cleared in DB, as the signer cleared them before
		// masking.
		lhsMask = leftmostBitsMask(Math.min(8, s));
		dbArray[0] &= lhsMask;
		// DB must be all zeros up to a single 0x01 at index emLen-hLen-sLen-2, with the salt in
		// the last sLen bytes.
		for (int i = 0; i < emLen - hLen - sLen - 2; i++) {
			if (dbArray[i] != 0) {
				throw new ParseException("PSS DB does not have value 0 at pos " + i + ": " + HexUtil.toHex(dbArray), 0);
			}
		}
		if (dbArray[emLen - hLen - sLen - 2] != 1) {
			throw new ParseException("PSS DB does not have value 0x01 at pos " + (emLen - hLen - sLen - 1) + ": " + HexUtil.toHex(dbArray), 0);
		}
		byte[] VDashSalt = new byte[sLen];
		System.arraycopy(dbArray, dbArray.length - sLen, VDashSalt, 0, sLen);

		// Recomputes H' over eight zeros, mHash and the recovered salt; a mismatch with H means
		// the signature does not fit this hash and salt length.
		byte[] mDashArray = new byte[8 + hLen + sLen];
		System.arraycopy(mHash, 0, mDashArray, 8, hLen);
		System.arraycopy(VDashSalt, 0, mDashArray, 8 + hLen, sLen);
		mdg.reset();
		mdg.update(mDashArray);
		byte[] HDash = mdg.doFinal();
		if (!Arrays.equals(H, HDash)) {
			throw new ParseException("PSS hash inconsistent.", 0);
		}
	}

	/**
	 * Concatenates hash(input || counter bytes) for counters 0, 1 and so on, then truncates to
	 * maskLen. For example, maskLen 223 with a 32-byte digest takes 7 blocks, 224 bytes, and drops
	 * the last byte.
	 */
	private static byte[] pssMgf1(HashAlgorithm desc, byte[] input, int maskLen) {
		int mdLen = desc.getDigestLength();
		int dpLen = (maskLen + mdLen - 1) / mdLen; // ceil(maskLen/mdLen)
		int off = 0;
		byte[] bArray = new byte[dpLen * mdLen];
		for (int i = 0; i < dpLen; i++) {
			byte[] iBs = ArrayUtils.toBytes(i);
			desc.reset();
			desc.update(input);
			desc.update(iBs);
			byte[] dig = desc.doFinal();
			System.arraycopy(dig, 0, bArray, off, mdLen);
			off += mdLen;
		}
		byte[] mask = new byte[maskLen];
		System.arraycopy(bArray, 0, mask, 0, maskLen);
		return mask;
	}

	/**
	 * Returns the byte mask that zeroes the given number of leftmost bits; for example, 3 gives 31
	 * (0x1F). Counts outside 0 to 8 throw.
	 */
	private static int leftmostBitsMask(int bits) {
		switch (bits) {
			case 0:
				return 255;
			case 1:
				return 127;
			case 2:
				return 63;
			case 3:
				return 31;
			case 4:
				return 15;
			case 5:
				return 7;
			case 6:
				return 3;
			case 7:
				return 1;
			case 8:
				return 0;
			default:
				throw new IllegalArgumentException("getOctetWithLeftmostBitsZero() called with " + bits);
		}
	}
}
