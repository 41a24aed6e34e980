/*
 * Wraps command APDUs into secure messaging form and checks and unwraps the card's responses,
 * using separate ciphers for encryption, decryption and the MAC. protectCommand puts the command
 * data into an encrypted 87 or plain 81 object and its Le into a 97 object, appends an 8-byte MAC
 * in an 8E object and emits an extended-length APDU. unprotectResponse walks the response objects,
 * checks the MAC, decrypts any 87 object and returns the data followed by the status words. Both
 * methods first increment the shared send sequence counter, so calls must follow the order of the
 * card exchange.
 */
package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Arrays;

/**
 * Encrypt and decrypt APDUs for secure messaging.
 */
public class SecureMessaging
{
	/**
	 * 8 0x00 bytes.
	 */
	private final static byte[] zeroBlock = new byte[]
		{ 0, 0, 0, 0, 0, 0, 0, 0 };

	/**
	 * When true, the command IV is the zero block and the MAC is a DesRetailMac built with keyInfo
	 * and the counter; otherwise the IV is the enciphered counter and the counter block is fed to
	 * a MacCalculator first.
	 */
	private boolean aesMode;

	/**
	 * Verschluesselungsschluessel
	 */
	private BlockCipher encryptionKey;

	/**
	 * Entschluesselungsschluessel
	 */
	private BlockCipher decryptionKey;

	/**
	 * Message Authentication Key, unabhaengig vom Cipher-mode
	 */
	private BlockCipher macKey;

	/**
	 * Wird nur im AES-Modus fuer den MAC verwendet.
	 */
	private DesEngine keyInfo;
	
	/**
	 * Sendesequenzzaehler, wird vor jeder Verwendung inkrementiert.
	 */
	private BigInteger sendSequence;

	/**
	 * @param aesMode AES statt DES
	 * @param encCipher Verschluesselung
	 * @param decCipher Entschluesselung
	 * @param checksumCipher MAC
	 * @param keyInfo Engine fuer den MAC im AES-Modus
	 * @param digestSequence Startwert des Sendesequenzzaehlers
	 */
	public SecureMessaging(boolean aesMode, BlockCipher encCipher,
			BlockCipher decCipher, BlockCipher checksumCipher,
			DesEngine keyInfo, BigInteger digestSequence)
	{
		// The counter is kept as given; each protect or unprotect call adds one before use, so the
		// first command works with digestSequence plus one.
		this.aesMode = aesMode;
		this.encryptionKey = encCipher;
		this.decryptionKey = decCipher;
		this.macKey = checksumCipher;
		this.keyInfo = keyInfo;
		this.sendSequence = digestSequence;
	}

	/**
	 * Verschluesselt pReqByteBuffer gemaess SM.
	 * 
	 * @param pReqByteBuffer der plaintext
	 * @param pIsNeedEncryption ob die Kommandodaten verschluesselt werden
	 * @return die SM-gekapselte APDU
	 */
	public byte[] protectCommand(byte[] pReqByteBuffer, boolean pIsNeedEncryption)
			throws SecSignerException
	{
		// SSC = SSC + 1

		sendSequence = sendSequence.add(BigInteger.ONE);

		byte[] ssc;
		try
		{
			// The counter is sized to the encryption cipher's block size; an IOException from
			// ArrayUtils ends the call as SecSignerException.
			ssc = ArrayUtils.getFixedLength(sendSequence.toByteArray(),
					encryptionKey.getBlockSize(), true);
		}
		catch (IOException e)
		{
			Logger.logException(e);
			throw new SecSignerException("SMgen SSC wrong len: " + e);
		}

		// CLA nn 00 00
		// Lc     --
		// 87 len 01 00....0
		// 8E 08 mm...my
		// Le 00 or 00 nn

		int cls = pReqByteBuffer[0] & 0xff;
		// Bits 0x0C of the class byte mark secure messaging, so an APDU that already has them is
		// rejected; otherwise they are set, e.g. class 0x00 becomes 0x0C.
		if ((cls & 0xc) > 0)
			throw new SecSignerException("Org APDU has SM class " + cls);
		cls |= 0xc;

		// Lesen der originalen APDU
		int idx = 4;
		int orgCommandDataLength = -1;
		byte[] commandBuffer = null;

		// An APDU of 6 or more bytes is read as carrying data: byte 4 is Lc, and a zero there
		// means a two-byte Lc in bytes 5 and 6. For example 00 A4 04 00 02 3F 00 00 gives Lc 2,
		// data 3F 00 and idx 7.
		if (pReqByteBuffer.length >= 6)
		{
			orgCommandDataLength = pReqByteBuffer[4] & 0xff;
			idx++;
			if (orgCommandDataLength == 0)
			{
				orgCommandDataLength = (pReqByteBuffer[5] & 0xff) << 8 | (pReqByteBuffer[6] & 0xff);
				idx += 2;
			}
			commandBuffer = new byte[orgCommandDataLength];
			System.arraycopy(pReqByteBuffer, idx, commandBuffer, 0,
					orgCommandDataLength);
			idx += orgCommandDataLength;
		}

		int orgExpectedReturnLength = -1;
		// Two or more bytes left after the data are read as a two-byte Le, a single byte as a
		// short Le; in the example above the final 00 gives Le 0, and with nothing left Le stays
		// -1 and no 97 object is built.
		if (idx < pReqByteBuffer.length - 1)
		{
			orgExpectedReturnLength = ((pReqByteBuffer[idx] & 0xff) << 8)
					| (pReqByteBuffer[idx + 1] & 0xff);
		}
		else if (idx < pReqByteBuffer.length)
		{
			orgExpectedReturnLength = pReqByteBuffer[idx] & 0xff;
		}

		if (orgCommandDataLength > 0x00ff00)
			throw new SecSignerException("Org LC too big in secure messaging: "
					+ orgCommandDataLength);

		// Successive calculation steps
		byte[] secureCommandBuffer = null;

		// Verschl. der Request-commandBuffer
		if (commandBuffer != null)
		{
			if (pIsNeedEncryption)
			{
				ByteArrayOutputStream cryptedOut = new ByteArrayOutputStream();
				// The IV is the zero block in AES mode and the counter enciphered with the
				// encryption key otherwise; the cryptogram is read only after the stream is
				// closed.
				byte[] iv = aesMode ? zeroBlock : encryptionKey
						.encryptBlock(ssc);
				try
				{
					OutputStream osOut = new EncryptingStream(cryptedOut,
							encryptionKey, iv, false, true);
					osOut.write(commandBuffer);
					osOut.close();
				}
				catch (Exception e)
				{
					Logger.logException(e);
					throw new SecSignerException("SM encrypt failed: " + e);
				}
				byte[] cryptedData = cryptedOut.toByteArray();
				int encryptedLength = cryptedData.length;

				// Builds 87 82 hi lo 01 and the cryptogram; the length always uses the two-byte
				// 0x82 form and counts the leading 01 byte, so a 16-byte cryptogram gives 87 82 00
				// 11 01.
				secureCommandBuffer = new byte[5 + encryptedLength];
				secureCommandBuffer[0] = (byte) 0x87;
				secureCommandBuffer[1] = (byte) 0x82;
				secureCommandBuffer[2] = (byte) ((encryptedLength + 1) >> 8 & 0xff);
				secureCommandBuffer[3] = (byte) (encryptedLength + 1 & 0xff);
				secureCommandBuffer[4] = (byte) 1;
				System.arraycopy(cryptedData, 0, secureCommandBuffer, 5,
						encryptedLength);
			}
			else
			{
				// Encapsulate, but no encryption
				secureCommandBuffer = new byte[4 + orgCommandDataLength];
				// Plain data gets the same two-byte length form without the extra byte, e.g. 2
				// data bytes give 81 82 00 02.
				secureCommandBuffer[0] = (byte) 0x81;
				secureCommandBuffer[1] = (byte) 0x82;
				secureCommandBuffer[2] = (byte) (orgCommandDataLength >> 8 & 0xff);
				secureCommandBuffer[3] = (byte) (orgCommandDataLength & 0xff);
				System.arraycopy(commandBuffer, 0, secureCommandBuffer, 4,
						orgCommandDataLength);
			}
		}

		// Extended length is always used here, so Le is sent as 97 02 hi lo (Le 256 becomes 97 02
		// 01 00), the body length as 00 hi lo and the trailing Le as 00 00.
		boolean extendedLength = true;

		// Expected Return Length optional hinzufuegen
		byte[] expectedReturnLengthBuffer = null;

		if (orgExpectedReturnLength >= 0)
		{
			expectedReturnLengthBuffer = new byte[extendedLength ? 4 : 3];
			expectedReturnLengthBuffer[0] = (byte) 0x97;
			if (extendedLength)
			{
				expectedReturnLengthBuffer[1] = 2;
				expectedReturnLengthBuffer[2] = (byte) (orgExpectedReturnLength >> 8);
				expectedReturnLengthBuffer[3] = (byte) (orgExpectedReturnLength & 0xff);
			} else {
				expectedReturnLengthBuffer[1] = 1;
				expectedReturnLengthBuffer[2] = (byte) (orgExpectedReturnLength & 0xff);
			}
		}

		// MAC der Request-commandBuffer

		int macSlotSize = 8;

		Digest macAlgOrg;
		try
		{
			macAlgOrg = aesMode ? new DesRetailMac(keyInfo, macKey, ssc,
					true) : new MacCalculator(macKey);
		}
		catch (SecSignerCheckException e)
		{
			Logger.logException(e);
			throw new SecSignerException("SM-MAC init failed: " + e);
		}

		// The MAC is fed the counter block in DES mode only, then the SM class byte with INS, P1
		// and P2, then the data and Le objects in the order they are sent; the 8E object itself is
		// not included.
		if (!aesMode)
			macAlgOrg.update(ssc);

		macAlgOrg.updateByte(cls);
		macAlgOrg.update(pReqByteBuffer, 1, 3);
		macAlgOrg.reset();
		if (null != secureCommandBuffer)
			macAlgOrg.update(secureCommandBuffer);
		if (null != expectedReturnLengthBuffer)
			macAlgOrg.update(expectedReturnLengthBuffer);

		// Only the first 8 bytes of MAC output are sent, as 8E 08 followed by those bytes.
		byte[] macArray = macAlgOrg.getOutput(macSlotSize);

		byte[] macBuffer = new byte[10];
		macBuffer[0] = (byte) 0x8E;
		macBuffer[1] = 8;
		System.arraycopy(macArray, 0, macBuffer, 2, 8);

		ByteArrayOutputStream result = new ByteArrayOutputStream();

		// Header vor data
		result.write(cls);
		result.write(pReqByteBuffer, 1, 3);
		// Body length fixup
		int bodyLength = macBuffer.length;
		// The body length counts the 10-byte MAC object plus the data and Le objects, e.g. 10 + 21
		// + 4 = 35 for a 16-byte cryptogram with Le, encoded as 00 00 23.
		if (null != secureCommandBuffer)
			bodyLength += secureCommandBuffer.length;
		if (null != expectedReturnLengthBuffer)
			bodyLength += expectedReturnLengthBuffer.length;

		byte[] bodyLengthBuffer;
		if (extendedLength)
		{
			bodyLengthBuffer = new byte[3];
			bodyLengthBuffer[0] = 0;
			bodyLengthBuffer[1] = (byte) (bodyLength >> 8 & 0xff);
			bodyLengthBuffer[2] = (byte) (bodyLength & 0xff);
		}
		else
		{
			bodyLengthBuffer = new byte[1];
			bodyLengthBuffer[0] = (byte) bodyLength;
		}

		try
		{
			result.write(bodyLengthBuffer);
			if (null != secureCommandBuffer)
				result.write(secureCommandBuffer);
			if (null != expectedReturnLengthBuffer)
				result.write(expectedReturnLengthBuffer);
			// append MAC
			result.write(macBuffer);
			// yes, the max sized Le
			result.write(0);
			if (extendedLength)
				result.write(0);
		}
		catch (IOException e)
		{
			throw new SecSignerException("IOEx in SM-APDU: "
					+ e);
		}

		return result.toByteArray();
	}

	/**
	 * Checks and decodes a secure messaging response APDU.
	 */
	public byte[] unprotectResponse(byte[] pIncomingByteBuffer)
			throws SecSignerException
	{
		// SSC = SSC + 1

		sendSequence = sendSequence.add(BigInteger.ONE);

		// The response uses the counter value after its command's, sized the same way as in
		// protectCommand.
		byte[] ssc;
		try
		{
			ssc = ArrayUtils.getFixedLength(sendSequence.toByteArray(),
					encryptionKey.getBlockSize(), true);
		}
		catch (IOException e)
		{
			Logger.logException(e);
			throw new SecSignerException("SM SSC wrong len: " + e);
		}

		Digest macAlgOrg;
		try
		{
			macAlgOrg = aesMode ? new DesRetailMac(keyInfo, macKey, ssc,
					true) : new MacCalculator(macKey);
		}
		catch (SecSignerCheckException e)
		{
			Logger.logException(e);
			throw new SecSignerException("SM-MAC response init failed: "
					+ e);
		}

		if (!aesMode)
			macAlgOrg.update(ssc);

		// The last two bytes are the status words and are left out of object parsing.
		int sw1 = pIncomingByteBuffer[pIncomingByteBuffer.length - 2] & 0xff;
		int sw2 = pIncomingByteBuffer[pIncomingByteBuffer.length - 1] & 0xff;

		byte[] receivedMac = null;
		byte[] receivedEncryptedBody = null;
		byte[] receivedPlainBody = null;

		String org = HexUtil.toHex(pIncomingByteBuffer);
		// Objects are read as tag, BER length and value: a length byte below 0x80 is the length
		// itself, otherwise its low bits count the following length bytes. For example 87 82 01 01
		// gives smLengthLength 3 and smLength 257, with the value starting at idx + 4.
		for (int idx = 0; idx < pIncomingByteBuffer.length - 2;)
		{
			int smTag = pIncomingByteBuffer[idx] & 0xff;
			int smLengthLength = 0;
			int smLength = pIncomingByteBuffer[idx + 1] & 0xff;
			if ((0x80 & smLength) == 0)
				smLengthLength = 1;
			else {
				smLengthLength = 1 + (smLength & 0x7f);
				smLength = 0;
				for ( int i = 0; i < smLengthLength - 1; i++)
					smLength = smLength << 8
							| (pIncomingByteBuffer[idx + 2 + i] & 0xff);
			}
			byte[] smData = new byte[smLength];
			System.arraycopy(pIncomingByteBuffer, idx + 1 + smLengthLength,
					smData, 0, smLength);
			switch (smTag)
			{
			// Each 81, 87 and 99 object enters the MAC whole, tag and length included, in the
			// order received.
			case 0x81:
				macAlgOrg.update(pIncomingByteBuffer, idx, 1 + smLengthLength
						+ smLength);
				receivedPlainBody = smData;
				break;
			case 0x87:
				macAlgOrg.update(pIncomingByteBuffer, idx, 1 + smLengthLength
						+ smLength);
				// The first value byte of an 87 object is the padding indicator and is skipped, so
				// 87 11 01 plus 16 bytes yields a 16-byte cryptogram.
				receivedEncryptedBody = new byte[smLength - 1];
				System
						.arraycopy(smData, 1, receivedEncryptedBody, 0, smLength - 1);
				break;
			case 0x8e:
				// add the mac, but don't compute over it
				receivedMac = smData;
				break;
			case 0x99:
				// A 99 object must repeat the trailing status words exactly, otherwise the
				// response is rejected.
				if (sw1 != (smData[0] & 0xff) || sw2 != (smData[1] & 0xff))
					throw new SecSignerException("SM status "
							+ HexUtil.toHex(smData) + " != status " + org);
				macAlgOrg.update(pIncomingByteBuffer, idx, 1 + smLengthLength
						+ smLength);
				break;
			default:
				throw new SecSignerException("Unknown SM tag " + smTag + " in "
						+ org);
			}
			idx += 1 + smLengthLength + smLength;
		}

		byte[] computedMac = macAlgOrg.getOutput(8);
		// The MAC is checked before anything is decrypted; a missing 8E object or any mismatch
		// ends the call with SecSignerException.
		if (null == receivedMac)
			throw new SecSignerException("Card did not send SM checksum in "
					+ org);
		else if (!Arrays.equals(receivedMac, computedMac))
			throw new SecSignerException("Wrong SM checksum from card.");
		else if (null != receivedEncryptedBody)
		{
			// Decryption uses the same IV rule as protectCommand; the IV is written into the
			// stream ahead of the cryptogram.
			byte[] iv = aesMode ? zeroBlock : encryptionKey.encryptBlock(ssc);

			ByteArrayOutputStream decryptedData = new ByteArrayOutputStream();

			OutputStream osOut = new AesOutputStream(
					decryptedData, decryptionKey, false, true);
			try
			{
				osOut.write(iv);
				osOut.write(receivedEncryptedBody);
				osOut.close();
			}
			catch (IOException e)
			{
				Logger.logException(e);
				throw new SecSignerException("SM decrypt failed: " + e);
			}
			receivedPlainBody = decryptedData.toByteArray();
		}

		byte[] finalResult;
		// A decrypted 87 body replaces any 81 body; with neither, only the two status bytes are
		// returned, e.g. 90 00.
		if (null != receivedPlainBody)
		{
			finalResult = new byte[2 + receivedPlainBody.length];
			System.arraycopy(receivedPlainBody, 0, finalResult, 0,
					receivedPlainBody.length);
		}
		else
			finalResult = new byte[2];

		finalResult[finalResult.length - 2] = (byte) sw1;
		finalResult[finalResult.length - 1] = (byte) sw2;

		return finalResult;
	}
}
