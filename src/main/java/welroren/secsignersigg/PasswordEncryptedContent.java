/*
 * Holds an encrypted-content structure in an ASN.1 sequence and encrypts or decrypts its content
 * with 3DES, RC2, AES or keys derived from a password. parse reads the last element of the
 * sequence as the encrypted content info. It records the cipher code, IV, salt, iteration count or
 * a PBES2 handler in fields, which decryptContent then uses with a key or password. The password
 * constructor encrypts first and then builds the sequence. The Asn1Object methods delegate to the
 * held sequence, so the encoding is whatever that sequence holds.
 */
package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.text.ParseException;

public class PasswordEncryptedContent extends Asn1Object implements AsnMarker {
	protected Sequence sequence;

	/** is 0 for 3DES-CBC, 1 for RC2-CBC, 2 for password, 3 to 5 for AES-128/192/256,
	 * 6 for 3DES with password, -1 for PBES2 */
	private int algorithm;
	/**
	 * Key length passed to Rc2Cipher: 160 for the password algorithm, or read from RC2 parameters
	 * when they are a sequence.
	 */
	private Integer keyLength;

	protected byte[] encrContent;
	protected ObjectIdentifier contentEncAlg;
	protected byte[] iv;
	/**
	 * Iteration count and salt feed PKCS#12 key derivation for algorithms 2 and 6.
	 */
	private int iterations;
	private byte[] salt;

	/**
	 * Non-null only after PBES2 parameters are parsed. decryptContent then gets the cipher and IV
	 * from the password text instead of from the key.
	 */
	private Pbes2Decryptor passwordHandler;

	public PasswordEncryptedContent(Sequence sequence) throws ParseException {
		this.algorithm = 0;
		this.sequence = sequence;
		parse();
	}
	
	/**
	 * For subclasses that set sequence and the cipher fields themselves.
	 */
	protected PasswordEncryptedContent() {
		this.algorithm = 0;
	}

	/** creates new data for password-based encryption (PBE); only algorithm 2
	 * (password) is supported
	 **/
	public PasswordEncryptedContent(byte[] password, byte[] encrytedContent, 
			byte[] salt, int algorithm)
			throws SecSignerCheckException, ParseException {
		this.algorithm = algorithm;
		this.salt = salt;
		// Fixed count, written into the parameters below so that parse recovers it.
		this.iterations = 2048;
		this.keyLength = 160;
		// Encryption runs before the sequence exists. It relies on salt, iterations and keyLength
		// being set just above, and it sets this.iv from the password for algorithm 2.
		byte[] encrContent = encryptContent(algorithm, password, 
				encrytedContent);
		sequence = new Sequence(true);
		sequence.addElement(new AsnInteger(BigInteger.ZERO)); // version
		// EncryptedContentInfo
		Sequence contentInfo = new Sequence(true);
		sequence.addElement(contentInfo);
		this.contentEncAlg = ObjectIdentifier.fromDer(ObjectIdentifier.PKCS7_DATA);
		contentInfo.addElement(this.contentEncAlg);
		if( algorithm == 2 ) {
			Sequence pbkdf2Params = new Sequence(true);
			pbkdf2Params.addElement(new OctetString(salt));
			pbkdf2Params.addElement(new AsnInteger(BigInteger.valueOf(iterations)));
			contentInfo.addElement(
					new AlgorithmIdentifier(
							ObjectIdentifier.fromDer(ObjectIdentifier.OID_1_2_840_113549_1_12_1_6),
							pbkdf2Params)
					);
			contentInfo.addElement(new DERTaggedObject(new OctetString(encrContent), 0, true));
		} else {
			// Any other algorithm is rejected only after encryptContent has already run.
			throw new CryptoException("unsupported encr alg " + algorithm);
		}
	}

	protected void parse() throws ParseException {
		Sequence encrContentInfo = 
			(Sequence)sequence.getElement(sequence.size() - 1);
		contentEncAlg = (ObjectIdentifier)encrContentInfo.getElement(0);
		AlgorithmIdentifier algID = 
			new AlgorithmIdentifier((Sequence)encrContentInfo.getElement(1));
		ObjectIdentifier algOid = algID.getAlgorithm();
		// Each supported OID sets the numeric code that the encrypt and decrypt switches use. Its
		// parameters give the IV, or the salt and iterations for password modes.
		if( algOid.equals(ObjectIdentifier.fromDer(ObjectIdentifier.OID_1_2_840_113549_3_7)) ) {
			algorithm = 0;
			try {
				iv = algID.getParameters().getContent();
			} catch( Exception e ) {
				throw new ParseException("3DES IV:" + e, 0);
			}
		} else if( algOid.equals(ObjectIdentifier.fromDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_1_2)) ) {
			algorithm = 3;
			try {
				iv = algID.getParameters().getContent();
			} catch( Exception e ) {
				throw new ParseException("AES 128 IV:" + e, 0);
			}
		} else if( algOid.equals(ObjectIdentifier.fromDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_1_22)) ) {
			algorithm = 4;
			try {
				iv = algID.getParameters().getContent();
			} catch( Exception e ) {
				throw new ParseException("AES 192 IV:" + e, 0);
			}
		} else if( algOid.equals(ObjectIdentifier.fromDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_1_42)) ) {
			algorithm = 5;
			try {
				iv = algID.getParameters().getContent();
			} catch( Exception e ) {
				throw new ParseException("AES 256 IV:" + e, 0);
			}
		} else if( algOid.equals(ObjectIdentifier.fromDer(ObjectIdentifier.OID_1_2_840_113549_3_2)) ) {
			algorithm = 1;
			Asn1Object parms = algID.getParameters();
			// RC2 parameters are either a sequence of an integer (stored as keyLength) and the IV,
			// or the IV alone.
			if( parms instanceof Sequence ) {
				Sequence parmsSeq = (Sequence)parms;
				keyLength = 
				((AsnInteger)parmsSeq.getElement(0)).toBigInteger().intValue();
				parms = parmsSeq.getElement(1);
			}
			try {
				iv = parms.getContent();
			} catch( Exception e ) {
				throw new ParseException("RC2 IV:" + e, 0);
			}
		} else if( algOid.equals(ObjectIdentifier.fromDer(ObjectIdentifier.OID_1_2_840_113549_1_12_1_6)) ) {
			algorithm = 2;
			Sequence pbkdf2Params = (Sequence)algID.getParameters();
			try {
				salt = pbkdf2Params.getElement(0).getContent();
			} catch( Exception e ) {
				throw new ParseException("salt:" + e, 0);
			}
			iterations = 
				((AsnInteger)pbkdf2Params.getElement(1)).toBigInteger().intValue();
			keyLength = 160; 
		} else if( algOid.equals(ObjectIdentifier.fromDer(ObjectIdentifier.OID_1_2_840_113549_1_12_1_3)) ) {
			algorithm = 6;
			Sequence pbkdf2Params = (Sequence)algID.getParameters();
			try {
				salt = pbkdf2Params.getElement(0).getContent();
			} catch( Exception e ) {
				throw new ParseException("salt:" + e, 0);
			}
			iterations = 
				((AsnInteger)pbkdf2Params.getElement(1)).toBigInteger().intValue();
		} else if( algOid.equals(ObjectIdentifier.fromDer(ObjectIdentifier.OID_1_2_840_113549_1_5_13)) ) {
			Sequence encrParms = (Sequence)algID.getParameters();
			passwordHandler = new Pbes2Decryptor(encrParms);
			algorithm = -1;
			salt = null;
			iterations = -1;
		} else {
			throw new ParseException(algOid + " not supported", 0);
		}
		DERTaggedObject encrContentTag = 
				(DERTaggedObject)encrContentInfo.getElement(2);
		try {
			// The [0] tag is reread as an implicit OCTET STRING to get the ciphertext.
			encrContent = 
				((OctetString)encrContentTag.asImplicit(4)).
				getValue();
		} catch (IOException ex) {
			throw new ParseException("encrContent: " + ex, 0);
		}
	}

    /**
     * Encrypts the given content.
     * @param alg The cipher ID.
     * @param password The content encryption key or the password.
     * @param encrytedContent The content to be encrypted.
     */
    protected byte[] encryptContent(int alg, byte[] password, byte[] encrytedContent)
            throws ParseException, SecSignerCheckException {
        int keyLen = 0;
        BlockCipher encrypter = null;
        TripleDesCipher des3 = null;
        Rc2Cipher rc2 = null;

        // Chooses key length and cipher; the default branch covers codes 1 and 2, which both use
        // RC2 with keyLength. For AES codes 3 to 5 no cipher exists until the second switch builds
        // one from the key.
        switch (alg) {
        case 0:
        case 6:
            keyLen = 24;
            des3 = new TripleDesCipher();
            encrypter = des3;
            break;
        case 3:
            keyLen = 16;
            break;
        case 4:
            keyLen = 24;
            break;
        case 5:
            keyLen = 32;
            break;
        default:
            rc2 = new Rc2Cipher(keyLength);
            keyLen = rc2.getKeySize();
            encrypter = rc2;
        }

        byte[] encrKey = password;
    
        // Password modes derive the IV (ID byte 2, one cipher block long) and the key (ID byte 1,
        // keyLen bytes) from the same password, salt and iterations.
        if( alg == 2 || alg == 6 ) {
            iv = Pkcs12Keystore.deriveKey(
                    password, 
                    (byte)2, 
                    salt, 
                    iterations, 
                    new DigestCalculator(),
                    encrypter.getBlockSize());
            encrKey = Pkcs12Keystore.deriveKey(
                    password, 
                    (byte)1, 
                    salt, 
                    iterations, 
                    new DigestCalculator(), 
                    keyLen);
        }
        else {
            // A key longer than needed is taken as a PKCS#1 type-2 padded block and stripped. The
            // result must then equal keyLen: a 16-byte AES-128 key passes unchanged, and a longer
            // one must strip to exactly 16 bytes.
            if( password.length > keyLen ) {
                encrKey = RsaPadding.stripPkcs1Type2Padding(password);
            }
            if( keyLen != encrKey.length )
                throw new CryptoException("!keyLen: " + encrKey.length
                        + "," + alg + "," + keyLen);
        }

        switch (alg) {
        case 0:
        case 6:
            des3.initEncrypt(encrKey);
            break;
        case 3:
        case 4:
        case 5:
            // For AES the CipherKey built from the final key serves as the block cipher.
            encrypter = new CipherKey(encrKey);
            break;
        default:
            rc2.initEncrypt(encrKey);
        }
    
        // write to a byte array
        ByteArrayOutputStream out = new ByteArrayOutputStream();
    
        try {
            // write the encrypted content
            EncryptingStream encrStream = 
                new EncryptingStream(out, encrypter, iv, false,false);
            encrStream.write(encrytedContent);
            encrStream.close();
        }
        catch(Exception e) {
            Logger.logException(e);
            throw new CryptoException("encrypt content: " + e);
        }
    
        return out.toByteArray();
    }

    /**
     * Decrypts the encrypted content with the given key, or with the given
     * password if the content is PBES2 encrypted.
     * @param key the content encryption key or the password bytes.
     * @param passwordText the password used for PBES2 content.
     * @return the decrypted content.
     */
    public byte[] decryptContent(byte[] key, String passwordText) throws SecSignerCheckException, ParseException {
        BlockCipher decrypter = null;
        TripleDesCipher des3 = null;
        Rc2Cipher rc2 = null;

        int keyLen = 0;

        // With a PBES2 handler, the IV and a ready cipher come from passwordText, and the key
        // argument is not used.
        if( null != passwordHandler ) {
        	Pair kvIv = passwordHandler.deriveCipherParams(passwordText);
        	iv = (byte[]) kvIv.getKey();
        	decrypter = (BlockCipher) kvIv.getValue();
        }
        else {
    
            switch (algorithm) {
            case 0:
            case 6:
                keyLen = 24;
                des3 = new TripleDesCipher();
                decrypter = des3;
                break;
            case 3:
                keyLen = 16;
                break;
            case 4:
                keyLen = 24;
                break;
            case 5:
                keyLen = 32;
                break;
            default:
                rc2 = new Rc2Cipher(keyLength);
                keyLen = rc2.getKeySize();
                decrypter = rc2;
            }
    
            byte[] encrKey = key;
    
            // The same derivation as in encryptContent, so the same password, salt and iterations
            // reproduce the encryption key and IV.
            if( algorithm == 2 || algorithm == 6 ) {
                iv = Pkcs12Keystore.deriveKey(
                        key, 
                        (byte)2, 
                        salt, 
                        iterations, 
                        new DigestCalculator(),
                        decrypter.getBlockSize());
                encrKey = Pkcs12Keystore.deriveKey(
                        key, 
                        (byte)1, 
                        salt, 
                        iterations, 
                        new DigestCalculator(), 
                        keyLen);
            }
            else {
                if(key.length > keyLen ) {
                	encrKey = RsaPadding.stripPkcs1Type2Padding(key);
                }
                if(keyLen != encrKey.length )
                    throw new CryptoException("!keyLen: " + encrKey.length
                            + "," + algorithm + "," + keyLen);
            }
    
            switch (algorithm) {
            case 0:
            case 6:
                des3.initDecrypt(encrKey);
                break;
            case 3:
            case 4:
            case 5:
            	decrypter = new CipherKey(encrKey);
            	break;
            default:
                rc2.initDecrypt(encrKey);
            }
        }
        // write to a byte array
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        AesOutputStream decrStream = 
            new AesOutputStream(out, decrypter, false, false);
    
        try {
            // write the plainIv and the encrypted content
            decrStream.write(iv);
            decrStream.write(encrContent);
            decrStream.close();
        }
        catch (Exception e) {
            Logger.logException(e);
            throw new CryptoException("decrypt content: " + e.getMessage());
        }
    
        // decrStream wrote the decrypted bytes to out
        return out.toByteArray();
    }

	/**
	 * @return Returns the content type OID of the EncryptedContentInfo.
	 */
	public ObjectIdentifier getContentEncAlg() {
		return contentEncAlg;
	}

	@Override
	public byte[] getContent() {
		return sequence.getContent();
	}
	
	@Override
	public void encodeTo(OutputStream out) throws IOException {
		sequence.encodeTo(out);
	}

	@Override
	public long getContentLength() {
		return sequence.getContentLength();
	}

	@Override
	public long getEncodedLength() {
		return sequence.getEncodedLength();
	}

	@Override
	public String toIndentedString(String indent, boolean isIndefinite)
			throws ParseException {
		return sequence.toIndentedString(indent, isIndefinite);
	}
}
