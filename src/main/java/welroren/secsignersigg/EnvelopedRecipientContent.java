/*
 * Builds and reads a CMS enveloped data structure whose recipients get the content key either by
 * RSA key transport or by ephemeral ECDH key agreement followed by key wrap. The building
 * constructor fills the inherited sequence with a version, one recipient info per certificate and
 * the encrypted content info, and encrypts the content through the inherited encryptContent. The
 * parsing constructor passes the sequence to parse. That first lets the parent read the content
 * info, then fills per-recipient arrays of identifiers, encrypted keys, originator keys, wrap
 * sizes and shared info. unwrapKey later uses those arrays to turn an agreed secret into the
 * content key. buildSharedInfo gives the same bytes on the writing and the reading side.
 */
package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;
import java.util.Random;

/**
 * The parsing path allocates all seven arrays with one slot per recipient info; the building
 * constructor allocates only the first four, and all arrays share the recipient's index.
 */
public class EnvelopedRecipientContent extends PasswordEncryptedContent {
	private DistinguishedName recipientIds[];
	private BigInteger recipientSerials[];
	private byte[][] subjectKeyIds;
	private byte[][] encryptedKeys;
	/**
	 * Ephemeral public key bits of the sender, filled only by parse and only for key-agreement
	 * entries.
	 */
	private byte[][] originatorKeys;
	/**
	 * Wrap key length in bytes (16, 24 or 32), set only for key-agreement entries read by parse.
	 */
	private int[] keyWrapSizes;
	/**
	 * Two shared-info encodings per key-agreement entry, without and with a trailing AsnNull,
	 * tried in that order by unwrapKey.
	 */
	private EccSharedInfo[] eccSharedInfo;
	
	/**
	 * Creates a new enveloped recipient data for RSA and ECC with a given CEK.
	 */
	public EnvelopedRecipientContent(
			int cipherId, X509Cert[] rcpt, ObjectIdentifier contentEncAlg, byte[] encrytedContent, byte[] cek, byte[] iv, Random random) 
			throws ParseException {
		// The element order written here is version, recipient infos, content info. parse expects
		// it: it takes the last element as content info and element 1 (or 2) as recipient infos.
		sequence = new Sequence(true);
		this.contentEncAlg = contentEncAlg; 
		// iv must be set before encryptContent runs at the end, because that method reads this
		// field for non-password ciphers.
		this.iv = iv;
		sequence.addElement(new AsnInteger(BigInteger.valueOf(0))); // version
		Sequence recipientInfos = new Sequence(false); // recipientInfos
		// The set is attached now and filled inside the loop, one entry per certificate in the
		// order of rcpt.
		this.sequence.addElement(recipientInfos);
		this.recipientIds = new DistinguishedName[rcpt.length];
		this.recipientSerials = new BigInteger[rcpt.length];
		this.subjectKeyIds = new byte[rcpt.length][];
		this.encryptedKeys = new byte[rcpt.length][];
		for (int i = 0; i < rcpt.length; i++) {
			X509Cert certificate = rcpt[i];
			// Issuer and serial are stored for every certificate, so buildRecipientId picks
			// IssuerAndSerialNumber whenever getIssuer returns a value; the subject key id is only
			// the fallback.
			this.recipientIds[i] = certificate.getIssuer();
			this.recipientSerials[i] = certificate.getSerialNumber();
			this.subjectKeyIds[i] = certificate.getSubjectKeyIdentifier();
			// A certificate with an RSA modulus takes key transport, otherwise one with an EC
			// public key takes key agreement; any other certificate ends the constructor with a
			// ParseException.
			if (null != certificate.getRsaModulus()) {
				Sequence recipientInfo = new Sequence(true); // recipientInfo
				recipientInfos.addElement(recipientInfo);
				recipientInfo.addElement(new AsnInteger(BigInteger.valueOf(0))); // KeyTransRecipientInfo version
				recipientInfo.addElement(buildRecipientId(i));
				AlgorithmIdentifier keyEncAlg = new AlgorithmIdentifier(ObjectIdentifier.fromDer(ObjectIdentifier.RSA_ENCRYPTION),
						AsnNull.INSTANCE);
				recipientInfo.addElement(keyEncAlg);
				byte[] modulus = certificate.getRsaModulus();
				byte[] exponent = certificate.getRsaPublicExponent();
				// pad key
				int modulusLen = certificate.getRsaModulusLength();
				// A zero modulus length is rejected before padding, because both the padding
				// length and the output size depend on it.
				if (modulusLen == 0)
					throw new ParseException(
							"Certificate format for " + certificate.getSubjectShortName() + " is not supported for encryption.", 0);
				byte[] keyData;
				try {
					// Pads the CEK to the full modulus length with PKCS#1 block type 2, the
					// encryption padding; padding failures become a ParseException.
					keyData = RsaPadding.padPkcs1(cek, modulusLen, (byte) 2);
				} catch (Exception e) {
					throw new ParseException(e.toString(), 0);
				}
				BigInteger bigModulus = new BigInteger(1, modulus);
				BigInteger bigExp = new BigInteger(1, exponent);
				BigInteger bigData = new BigInteger(1, keyData);
				// Raw RSA: padded block to the power e modulo n. The signum 1 constructors read
				// all three byte arrays as unsigned.
				encryptedKeys[i] = bigData.modPow(bigExp, bigModulus).toByteArray();
				// pad or truncate the RSA encrypted key to the modulus byte length
				int le = encryptedKeys[i].length;
				if (le > modulusLen) {
					byte[] enc = new byte[modulusLen];
					System.arraycopy(encryptedKeys[i], le - modulusLen, enc, 0, modulusLen);
					encryptedKeys[i] = enc;
				} else if (le < modulusLen) {
					byte[] enc = new byte[modulusLen];
					System.arraycopy(encryptedKeys[i], 0, enc, modulusLen - le, le);
					encryptedKeys[i] = enc;
				}
				recipientInfo.addElement(new OctetString(encryptedKeys[i]));
			} else if (null != certificate.getEcPublicKey()) {
				int cekSize;
				byte[] keyWrapAlg;
				// Only cipher IDs 3, 4 and 5 are accepted for key agreement. Each fixes the wrap
				// key size (16, 24 or 32 bytes) and the wrap OID that also goes into the shared
				// info.
				switch (cipherId) {
				case 3:
					cekSize = 16;
					keyWrapAlg = ObjectIdentifier.OID_2_16_840_1_101_3_4_1_5;
					break;
				case 4:
					cekSize = 24;
					keyWrapAlg = ObjectIdentifier.OID_2_16_840_1_101_3_4_1_25;
					break;
				case 5:
					cekSize = 32;
					keyWrapAlg = ObjectIdentifier.OID_2_16_840_1_101_3_4_1_45;
					break;
				default:
					throw new ParseException("ECC encryption key wrap only supported with AES, not with cipher ID " + cipherId,
							cipherId);
				}
				// Built without the AsnNull, which is the encoding unwrapKey tries first when
				// reading back.
				byte[] sharedInfo = buildSharedInfo(keyWrapAlg, cekSize, false);
				// key agreement to derive the KEK
				byte[] keyAgreement;
				byte[] originatorKey;
				try {
					EcParameters recipientPublicKey = certificate.getEcPublicKey();
					// A fresh ephemeral key pair on the recipient's curve for each recipient. Its
					// private value feeds the agreement and its public half is written as the
					// originator key.
					EcPrivateKey ephemeralPrivateKey = recipientPublicKey.getCurve().generateKeyPair(random);
					keyAgreement = recipientPublicKey.getCurve().deriveSecret(
							ephemeralPrivateKey.getPrivateValue(),
							recipientPublicKey);
					originatorKey = ephemeralPrivateKey.getPublicKey().getEncoded();
				} catch (Exception e) {
					Logger.logException(e);
					throw new ParseException("Could not perform a ECDH key agreement with ephemeral key: " + e.getMessage(), 0);
				}
				// KDF
				byte[] kek = X963KeyDerivation.derive(keyAgreement, cekSize, sharedInfo, new Sha256Digest());
				// key wrap
				byte[] kw;
				try {
					kw = KeyWrapper.wrap(cek, kek);
				} catch (CryptoException e) {
					Logger.logException(e);
					throw new ParseException("Could not wrap the CEK with the KEK after ECDH kee agreement: " + e.getMessage(), 0);
				}
				// write RecipientInfo
				Sequence recipientInfo = new Sequence(true);
				// Tagged [1] so that parse recognises it as a KeyAgreeRecipientInfo; version 3 is
				// the only version parse accepts.
				recipientInfos.addElement(new DERTaggedObject(recipientInfo, 1, true));
				recipientInfo.addElement(new AsnInteger(BigInteger.valueOf(3)));
				// originator
				Sequence certSequence = new Sequence(true);
				// The originator is written as [0] around [1], holding an algorithm identifier and
				// the ephemeral key bits, which is the only originator form parse accepts.
				certSequence.addElement(new AlgorithmIdentifier(ObjectIdentifier.fromDer(ObjectIdentifier.OID_1_2_840_10045_2_1), AsnNull.INSTANCE));
				certSequence.addElement(new AsnOctetStringWithTag((byte)0, originatorKey));
				DERTaggedObject originatorPublicKey = new DERTaggedObject(certSequence, 1, true);
				recipientInfo.addElement(new DERTaggedObject(originatorPublicKey, 0, false));
				// key encryption algorithm
				Sequence kekApg = new Sequence(true);
				kekApg.addElement(ObjectIdentifier.fromDer(keyWrapAlg));
				// The key encryption algorithm's parameter is a one-element sequence holding the
				// wrap OID, one of the forms parse accepts.
				recipientInfo.addElement(new AlgorithmIdentifier(ObjectIdentifier.fromDer(ObjectIdentifier.OID_1_3_132_1_11_1), kekApg));
				
				// recipient encrypted keys
				Sequence recipientEncryptedKeys = new Sequence(true);
				// Exactly one encrypted key per recipient info, matching the size-1 check in
				// parse.
				recipientInfo.addElement(recipientEncryptedKeys);
				// encrypted key info sequence
				Sequence encryptedKeyInfo = new Sequence(true);
				recipientEncryptedKeys.addElement(encryptedKeyInfo);
				// recipientIdentifier
				encryptedKeyInfo.addElement(buildRecipientId(i));
				// encrypted key
				encryptedKeyInfo.addElement(new OctetString(kw));
			}
			else
				throw new ParseException(
						"Certificate format for " + certificate.getSubjectShortName() + " is not supported for encryption.", 0);
		}
		// EncryptedContentInfo
		Sequence encrContentInfo = new Sequence(true);
		sequence.addElement(encrContentInfo);
		byte[] algID;
		// Selects the content cipher OID. ID 0 passes here although the ECC branch above rejects
		// it, so 0 works only when every recipient has an RSA key.
		switch (cipherId) {
		case 0:
			algID = ObjectIdentifier.OID_1_2_840_113549_3_7;
			break;
		case 3:
			algID = ObjectIdentifier.OID_2_16_840_1_101_3_4_1_2;
			break;
		case 4:
			algID = ObjectIdentifier.OID_2_16_840_1_101_3_4_1_22;
			break;
		case 5:
			algID = ObjectIdentifier.OID_2_16_840_1_101_3_4_1_42;
			break;
		default:
			throw new ParseException("unsupported cipher ID " + cipherId, cipherId);
		}
		// contentEncAlg is the first element of the content info; parse reads element 0 back into
		// this field.
		encrContentInfo.addElement(contentEncAlg);
		// The IV is carried as the algorithm parameter and read back by parse with getContent.
		encrContentInfo.addElement(new AlgorithmIdentifier(ObjectIdentifier.fromDer(algID), new OctetString(iv)));
		try {
			// Encrypts with the same CEK that was transported or wrapped above. encryptContent
			// checks its length against the cipher and strips PKCS#1 padding if the CEK is longer.
			encrContent = encryptContent(cipherId, cek, encrytedContent);
		} catch (SecSignerCheckException e) {
			Logger.logException(e);
			throw new ParseException("encrypt content: " + e, 0);
		}
		encrContentInfo.addElement(new DERTaggedObject(new OctetString(encrContent), 0, true));
	}

	public EnvelopedRecipientContent(Sequence sequence) throws ParseException {
		this.sequence = sequence;
		// parse reads the content info through super.parse before it reads the recipient infos.
		parse();
	}

	@Override
	protected void parse() throws ParseException {
		super.parse();
		// RecipientInfos
		Asn1Object recipientInfosObj = sequence.getElement(1);
		int index = 1;
		// A tagged element at position 1 is the optional OriginatorInfo, which moves the recipient
		// infos to position 2.
		if (recipientInfosObj instanceof DERTaggedObject) {
			// ignore OriginatorInfo
			index = 2;
		}
		Sequence recipientInfos = (Sequence) sequence.getElement(index);
		recipientIds = new DistinguishedName[recipientInfos.size()];
		recipientSerials = new BigInteger[recipientInfos.size()];
		subjectKeyIds = new byte[recipientInfos.size()][];
		originatorKeys = new byte[recipientInfos.size()][];
		encryptedKeys = new byte[recipientInfos.size()][];
		keyWrapSizes = new int[recipientInfos.size()];
		eccSharedInfo = new EccSharedInfo[recipientInfos.size()];
		for (int i = 0; i < recipientInfos.size(); i++) {
			Asn1Object recipientInfo = recipientInfos.getElement(i);
			// A plain sequence is handled as a KeyTransRecipientInfo, a tagged element as a
			// KeyAgreeRecipientInfo.
			if (recipientInfo instanceof Sequence) {
				Sequence recipientInfoStructure = (Sequence)recipientInfo;
				Asn1Object versionObj = recipientInfoStructure.getElement(0);
				int version = -1;
				if( versionObj instanceof AsnInteger )
					version = ((AsnInteger)versionObj).toBigInteger().intValue();
				// Version 0 must pair with IssuerAndSerialNumber and version 2 with a subject key
				// identifier; the branches below enforce that pairing.
				if( version != 0 && version != 2 )
					throw new ParseException("version for KeyTransRecipientInfo must be 0 or 2", 0);
				Asn1Object recipientIdentifierObj = recipientInfoStructure.getElement(1);
				if (recipientIdentifierObj instanceof DERTaggedObject) {
					// subjectKeyIdentifier
					if (version != 2)
						throw new ParseException("version for KeyTransRecipientInfo must be 2 if the RecipientIdentifier is a subjectKeyIdentifier", 0);
					DERTaggedObject recipientIdentifierTag = (DERTaggedObject)recipientIdentifierObj;
					if (recipientIdentifierTag.getTagNumber() != 0)
						throw new ParseException("RecipientIdentifier must be issuerAndSN or SubjectKeyIdentfier", 0);
					// The [0] tag is reread as an implicit OCTET STRING (universal tag 4) to get
					// the key id bytes.
					OctetString subjectKeyIdOctets = (OctetString)recipientIdentifierTag.asImplicit(4);
					try {
						subjectKeyIds[i] = subjectKeyIdOctets.getContent();
					} catch (Exception e) {
						throw new ParseException("could not ", 0);
					}
				} else {
					// issuerAndSn
					if (version != 0)
						throw new ParseException("version for KeyTransRecipientInfo must be 0 if IssuerAndSerialNumber are given for the RecipientIdentifier", 0);
					Sequence issuerAndSerial = (Sequence)recipientIdentifierObj;
					recipientIds[i] = new DistinguishedName(
							(Sequence) issuerAndSerial.getElement(0));
					recipientSerials[i] = ((AsnInteger) issuerAndSerial
							.getElement(1)).toBigInteger();
				}
				AlgorithmIdentifier keyEncrAlg = new AlgorithmIdentifier(
						(Sequence)recipientInfoStructure.getElement(2));
				ObjectIdentifier oid = keyEncrAlg.getAlgorithm();
				// Only RSA key transport is accepted here. The encrypted key is stored for the
				// caller to decrypt with the recipient's private key.
				if( oid.equals(ObjectIdentifier.fromDer(ObjectIdentifier.RSA_ENCRYPTION)) ) {
					// AsnOctetString
					try {
						encryptedKeys[i] = ((OctetString)recipientInfoStructure.getElement(3)).getValue();
					} catch (Exception e) {
						Logger.logException(e);
						throw new ParseException("Could not extract the KeyTransRecipientInfo encrypted key: " + e, 0);
					}
				} else {
					throw new ParseException("keyEncrAlg " + oid + " not supported", 0);
				}
			} else if (recipientInfo instanceof DERTaggedObject) {
				DERTaggedObject recipientInfoTag = (DERTaggedObject)recipientInfo;
				if (recipientInfoTag.getTagNumber() != 1)
					throw new ParseException("Only KeyTransRecipientInfo and KeyAgreeRecipientInfo supported.", 0);
				// KeyAgreeRecipientInfo
				Sequence recipientInfoStructure = (Sequence)recipientInfoTag.asImplicit(16);
				AsnInteger version = (AsnInteger)recipientInfoStructure.getElement(0);
				if (!version.toBigInteger().equals(BigInteger.valueOf(3)))
					throw new ParseException("KeyAgreeRecipientInfo version " + version + " not supported.", 0);
				// Unwraps the explicit [0] originator. Only the [1] originator public key form
				// passes; an issuer/serial or other tag is rejected.
				Asn1Object originatorOrKeyObj = ((DERTaggedObject)recipientInfoStructure.getElement(1)).asExplicit();
				if( !(originatorOrKeyObj instanceof DERTaggedObject) )
					throw new ParseException("KeyAgreeRecipientInfo OriginatorIdentifierOrKey IssuerAndSerialNumber not supported.", 0);
				DERTaggedObject originatorOrKeyTag = (DERTaggedObject) originatorOrKeyObj;
				if( originatorOrKeyTag.getTagNumber() != 1)
					throw new ParseException("KeyAgreeRecipientInfo OriginatorIdentifierOrKey must be OriginatorPublicKey.", 0);
				Sequence originatorPublicKeyInfo = (Sequence)originatorOrKeyTag.asImplicit(16);
				AlgorithmIdentifier algId = new AlgorithmIdentifier((Sequence)originatorPublicKeyInfo.getElement(0));
				if (!algId.getAlgorithm().matchesDer(ObjectIdentifier.OID_1_2_840_10045_2_1))
					throw new ParseException("KeyAgreeRecipientInfo originator public key algorithm " + algId.getAlgorithm() + " not supported.", 0);
				AsnOctetStringWithTag originatorPublicKey = (AsnOctetStringWithTag) originatorPublicKeyInfo.getElement(1);
				// Key bits of the sender's ephemeral key, which the caller needs to compute the
				// ECDH secret it passes to unwrapKey.
				originatorKeys[i] = originatorPublicKey.getBitOctets();
				Asn1Object userKeyingMaterialObj = recipientInfoStructure.getElement(2);
				// A tagged element at position 2 would be UserKeyingMaterial and is refused, so
				// position 2 must be the key encryption algorithm.
				if (userKeyingMaterialObj instanceof DERTaggedObject)
					throw new ParseException("KeyAgreeRecipientInfo UserKeyingMaterial not supported.", 0);
				AlgorithmIdentifier keyEncryptionAlgorithm = new AlgorithmIdentifier((Sequence)userKeyingMaterialObj);
				if (!keyEncryptionAlgorithm.getAlgorithm().matchesDer(ObjectIdentifier.OID_1_3_132_1_11_1))
					throw new ParseException("KeyAgreeRecipientInfo key encryption algorithm " + keyEncryptionAlgorithm.getAlgorithm() + " not supported.", 0);
				Asn1Object keyWrapAlgParms1 = keyEncryptionAlgorithm.getParameters();
				ObjectIdentifier keyWrapAlgOid;
				// The wrap OID may come as a bare OID or as a one-element sequence. A two-element
				// sequence ending in AsnNull is also taken, with only a warning.
				if (keyWrapAlgParms1 instanceof ObjectIdentifier)
					keyWrapAlgOid = (ObjectIdentifier)keyWrapAlgParms1;
				else {
					Sequence kwoid = (Sequence)keyWrapAlgParms1;
					if (kwoid.size() != 1) {
						if( kwoid.size() == 2 && kwoid.getElement(1) instanceof AsnNull )
							Logger.logWarning("KeyAgreeRecipientInfo keyEncryptionAlgorithm parameters with an extra ASN-Null accepted for Examplecorp.");
						else
							throw new ParseException("KeyAgreeRecipientInfo keyEncryptionAlgorithm parameters sequence must have size 1.", 0);
					}
					keyWrapAlgOid = (ObjectIdentifier) kwoid.getElement(0);
				}
				Sequence recipientEncryptedKeysSequence = (Sequence)recipientInfoStructure.getElement(3);
				// Only one recipient encrypted key per KeyAgreeRecipientInfo is handled, so each
				// index maps to one wrapped key.
				if (recipientEncryptedKeysSequence.size() != 1)
					throw new ParseException("KeyAgreeRecipientInfo recipientEncryptedKeys must have size 1.", 0);
				// recipientIdentifier
				Sequence recipientEncryptedKey = (Sequence)recipientEncryptedKeysSequence.getElement(0);
				Asn1Object recipientIdentifierObj = recipientEncryptedKey.getElement(0);
				if (!(recipientIdentifierObj instanceof Sequence))
					throw new ParseException("KeyAgreeRecipientInfo keyAgreeRecipientIdentifier must be IssuerAndSerialNumber.", 0);
				Sequence recipientIdentifier = (Sequence)recipientIdentifierObj;
				recipientIds[i] = new DistinguishedName((Sequence)recipientIdentifier.getElement(0));
				recipientSerials[i] = ((AsnInteger)recipientIdentifier.getElement(1)).toBigInteger();
				// encryptedKey
				try {
					encryptedKeys[i] = ((OctetString)recipientEncryptedKey.getElement(1)).getValue();
				} catch (Exception e) {
					Logger.logException(e);
					throw new ParseException("Could not extract the KeyAgreeRecipientInfo encrypted key: " + e, 0);
				}
				// key wrap algorithm and key size
				int keyWrapKeySize = 0;
				// Maps the wrap OID back to a KEK length in bytes, mirroring the cipher ID switch
				// in the building constructor.
				if (keyWrapAlgOid.matchesDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_1_5))
					keyWrapKeySize = 16;
				else if (keyWrapAlgOid.matchesDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_1_25))
					keyWrapKeySize = 24;
				else if (keyWrapAlgOid.matchesDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_1_45))
					keyWrapKeySize = 32;
				else
					throw new ParseException(
							"ECC encryption key wrap only supported with AES, not with " + keyWrapAlgOid, 0);
				keyWrapSizes[i] = keyWrapKeySize;
				// KDF shared information
				
				boolean sharedInfoIncludesNullPadding = false;
				eccSharedInfo[i] = 
						new EccSharedInfo(
								buildSharedInfo(keyWrapAlgOid.getContent(), keyWrapKeySize, sharedInfoIncludesNullPadding), 
								sharedInfoIncludesNullPadding ? null : buildSharedInfo(keyWrapAlgOid.getContent(), keyWrapKeySize, true));
			}
		}
	}
		
	/**
	 * Builds the RecipientIdentifier for one index: issuer and serial when an issuer is stored,
	 * otherwise the subject key id under tag [0]. With neither it throws.
	 */
	private final Sequence buildRecipientId(int recipientIndex) throws ParseException {
		// RecipientIdentifier choice
		Sequence sequence = new Sequence(true);
		if (null != recipientIds[recipientIndex]) {
			// IssuerAndSerialNumber
			sequence.addElement(recipientIds[recipientIndex]);
			sequence.addElement(new AsnInteger(recipientSerials[recipientIndex]));
		} else if (null != subjectKeyIds[recipientIndex]) { 
			// SubjectKeyIdentifier[0] Implicit OCTETSTRING
			OctetString octets = new OctetString(subjectKeyIds[recipientIndex]);
			sequence.addElement(new DERTaggedObject(octets, 0, true));					
		} else
			throw new ParseException("No recipientIdentifier data given.", 0);
		return sequence;
	}
	
	/**
	 * Encodes a sequence of the wrap algorithm identifier, with or without a NULL parameter, and
	 * under tag [2] the wrap key size in bits. For example, 24 bytes gives 24 << 3 = 192. The flag
	 * changes only the identifier's parameter, so the two encodings differ only there.
	 */
	private static byte[] buildSharedInfo(byte[] keyWrapAlg, int keyWrapKeySize, boolean includeAlgIdNull) {
		Sequence result = new Sequence(true);
		result.addElement(
				new AlgorithmIdentifier(
						ObjectIdentifier.fromDer(keyWrapAlg), 
						includeAlgIdNull ? AsnNull.INSTANCE : null));
		result.addElement(
				new DERTaggedObject(
						new OctetString(ArrayUtils.toBytes(keyWrapKeySize << 3)),
						2,
						false));
		return result.getEncoded();
	}

	/**
	 * @return Returns the number of recipients.
	 */
	public int getRecipientCount() {
		// recipientIds has one slot per certificate when building, or per parsed recipient info.
		return recipientIds.length;
	}

	/**
	 * @return Returns the recipientId.
	 */
	public DistinguishedName getRecipientId(int index) {
		return recipientIds[index];
	}

	/**
	 * @return Returns the recipientSerial.
	 */
	public BigInteger getRecipientSerial(int index) {
		return recipientSerials[index];
	}

	/**
	 * @return Returns the subjectKeyId.
	 */
	public byte[] getSubjectKeyId(int index) {
		return subjectKeyIds[index];
	}

	/**
	 * @return Returns the encryptedKey.
	 */
	public byte[] getEncryptedKey(int index) {
		return encryptedKeys[index];
	}

	/**
	 * @return Returns the originatorKey.
	 */
	public byte[] getOriginatorKey(int index) {
		return originatorKeys[index];
	}

	/**
	 * Unwraps the key with standard and with the compatibility mode option
	 * @param sharedKey the input key to be used to key derivation and key unwrapping.
	 * @return The unwrapped key.
	 * @throws CryptoException if the key could not be unwrapped.
	 */
	public byte[] unwrapKey(int index, byte[] sharedKey) throws CryptoException {
		Sha256Digest digest = new Sha256Digest();
		try {
			// First attempt: the KEK comes from the agreed secret and the plain shared info, with
			// length keyWrapSizes[index]. This index must have been filled by parse from a
			// KeyAgreeRecipientInfo.
			byte[] kek = X963KeyDerivation.derive(sharedKey, keyWrapSizes[index], eccSharedInfo[index].getSharedInfo1(), digest);
			return KeyWrapper.unwrap(encryptedKeys[index], kek);
		} catch( CryptoException e ) {
			// A wrong KEK makes unwrap throw a CryptoException, which leads to a second try with
			// the AsnNull variant.
			byte[] sharedInfo2 = eccSharedInfo[index].getSharedInfo2();
			if (null != sharedInfo2) {
				try {
					// key derivation
					byte[] kek = X963KeyDerivation.derive(sharedKey, keyWrapSizes[index], sharedInfo2, digest);			
					byte[] result = KeyWrapper.unwrap(encryptedKeys[index], kek);
					Logger.logWarning("Decryption successful using an extra ASN-Null in the shared key info for compatibility with old encryption software.");
					return result;
				}
				catch (CryptoException e2) {
					Logger.logException(e2);
					Logger.logError(
							"The decryption with the correctly computed shared information '" + e.getMessage() + "'" +
					" failed as well as with the compatibility mode shared information with an ASN Null too much: ' " + e2.getMessage() + "'.");
				}
			}
			// If both attempts fail, or no variant exists, the first exception is rethrown, so
			// callers see the standard-mode error.
			throw e;
		}

	}
}
