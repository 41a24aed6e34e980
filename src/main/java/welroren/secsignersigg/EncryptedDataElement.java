package welroren.secsignersigg;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.text.ParseException;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The element to encrypt a content in an XML string.
 * 
 * The content is encrypted with AES-256-GCM, the session key with
 * RSA-OAEP using SHA-256.
 *
 */
public class EncryptedDataElement extends XmlElement {
	private String plainText;
	private String encryptedXml;
	private XmlElement encryptedDataElementNode; 
	
	/**
	 * The named constructor called to decrypt an encrypted XML element.
	 * @param encryptedData The encrypted data element.
	 * @param filter The private certificate filter.
	 * @throws ParseException On unspecified errors.
	 * @throws SecSignerCheckException If the session key or the content cannot be decrypted.
	 */
	public EncryptedDataElement(final XmlElement encryptedData, final KeyFilter filter) throws ParseException, SecSignerCheckException {
        // The encrypted element is serialized before anything is checked, so toXmlString returns
        // it even though the node field stays null.
        this.encryptedXml = encryptedData.toXmlString();
        
		// Encryption method currently useful only for this particular case
        // with AES-GCM as data encryption and DigestMethod with RSA-OAEP. 
        final XmlElement method = encryptedData.getChild("EncryptionMethod");
        if (null == method) throw new ParseException("EncryptionMethod not found in EncrpytedData", 0); 
        
        final String encryptionAlgorithm = method.getAttribute("Algorithm");
        if (null == encryptionAlgorithm) throw new ParseException("No Algorithm in EncryptionMethod", 0);

        // Only AES-256-GCM is accepted for the content, RSA-OAEP-MGF1P for the key, and SHA-256 as
        // the OAEP digest; any other algorithm URI is rejected.
        if (!encryptionAlgorithm.equals("http://www.w3.org/2009/xmlenc11#aes256-gcm")) {
            throw new ParseException("Unknown encr method " + encryptionAlgorithm, 0);
        }

        // Key info includes the encrypted and encoded secret key.
        final XmlElement keyInfo = encryptedData.getChild("KeyInfo");
        if (null == keyInfo) throw new ParseException("KeyInfo not found in EncryptedData", 0); 

        final XmlElement encryptedKey = keyInfo.getChild("EncryptedKey");
        if (null == encryptedKey) throw new ParseException("EncryptedKey not found in KeyInfo", 0); 

        final XmlElement keyEncryptionMethod = encryptedKey.getChild("EncryptionMethod");
        if (null == keyEncryptionMethod) throw new ParseException("EncryptionMethod not found in EncryptedKey", 0); 

        final String keyEncryptionAlgorithm = keyEncryptionMethod.getAttribute("Algorithm");
        if (null == keyEncryptionAlgorithm) throw new ParseException("No Algorithm in KeyInfo-EncryptionMethod", 0);

        if (!keyEncryptionAlgorithm.equals("http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p")) {
            throw new ParseException("Unknown key encr method " + keyEncryptionAlgorithm, 0);
        }

        final XmlElement digestMethod = keyEncryptionMethod.getChild("DigestMethod");
        if (null == digestMethod) throw new ParseException("DigestMethod not found in EncryptedKey-EncryptionMethod", 0); 
        
        final String keyEncDigestAlgorithm = digestMethod.getAttribute("Algorithm");
        if (null == keyEncDigestAlgorithm) throw new ParseException("No Algorithm in KeyInfo-EncryptionMethod-DigestMethod", 0);

        if (!keyEncDigestAlgorithm.equals("http://www.w3.org/2001/04/xmlenc#sha256")) {
            throw new ParseException("Unknown key encr method " + keyEncDigestAlgorithm, 0);
        }

        final XmlElement keyCipherData = encryptedKey.getChild("CipherData");
        if (null == keyCipherData) throw new ParseException("CipherData not found in EncryptedKey", 0); 

        final XmlElement keyCipherValue = keyCipherData.getChild("CipherValue");
        if (null == keyCipherValue) throw new ParseException("CipherValue not found in CipherData", 0); 

        // Character references for carriage returns and newlines are removed because
        // getTextContent returns encoded text in which line breaks of wrapped base64 can remain.
        final byte[] encryptedSessionkey = Base64Codec.decode(keyCipherValue.getTextContent().replace("&#13;", "").replace("\n", ""));

        final XmlElement cipherData = encryptedData.getChild("CipherData");
        if (null == cipherData) throw new ParseException("CipherData not found in EncryptedData", 0);
        
        // Unlike the key, a missing CipherValue here causes a NullPointerException rather than a
        // ParseException.
        final byte[] encryptedDataContent = Base64Codec.decode(cipherData.getChild("CipherValue").getTextContent().replace("&#13;", "").replace("\n", ""));
        byte[] sessionKey;
        
        try {
            // Now use the private key to decrypt the session key, which is
            // represented as a base64 string.
            final byte[] privateKey = PrivateKeyInfoCrypto.toKeyInfo(filter).getEncoded();

            final PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(privateKey);
            final KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            final PrivateKey priKey = keyFactory.generatePrivate(keySpec);

            final Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
            cipher.init(Cipher.DECRYPT_MODE, priKey);
            // OAEP with SHA-256 for both the digest and MGF1 must match the encrypting
            // constructor, or the session key will not decrypt.
            sessionKey = cipher.doFinal(encryptedSessionkey);
        } catch (Exception e) {
        	Logger.logException(e);
            throw new SecSignerCheckException("Could not decrypt the session key: " + e.getMessage());
        }
        
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            final SecretKeySpec aesKey = new SecretKeySpec(sessionKey, "AES");

            byte[] iv = new byte[12]; // Received IV + Ciphertext:
            // The first 12 bytes of the content are the GCM IV, which the encrypting constructor
            // places before the cipher text.
            System.arraycopy(encryptedDataContent, 0, iv, 0, 12); // IV

            // A 128-bit tag is expected at the end of the cipher text; doFinal fails if it does
            // not verify.
            GCMParameterSpec spec = new GCMParameterSpec(128, iv); // Initialize with the AES key and GMC extra parameters            
            cipher.init(Cipher.DECRYPT_MODE, aesKey, spec);

            // Content shorter than 12 bytes makes the array size negative or the copy fail, and
            // this surfaces as a SecSignerCheckException.
            byte[] cipherText = new byte[encryptedDataContent.length - 12];
            System.arraycopy(encryptedDataContent, 12, cipherText, 0, encryptedDataContent.length - 12);

            byte[] plainTextBytes = cipher.doFinal(cipherText);
            this.plainText = new String(plainTextBytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
        	Logger.logException(e);
            throw new SecSignerCheckException("Can't decrypt XML content using AES-GCM: " + e);
        }
    }
	
	/**
	 * The constructor called for encryption.
	 * @param plainText The text to encrypt.
	 * @param certificate The public certificate used for the encryption.
	 * @param dsigPrefix The namespace prefix of the digital signature name space.
	 * @param encPrefix The namespace prefix of the encryption name space.
	 * @param declareNamespaces True if the namespaces shall be declared.
	 * @throws ParseException On unspecified errors.
	 * @throws SecSignerCheckException If the session key or the content cannot be encrypted.
	 */
	public EncryptedDataElement(
		final String plainText,
		final X509Cert certificate,
		final String dsigPrefix,
		final String encPrefix,
		final boolean declareNamespaces)
		throws ParseException, SecSignerCheckException {

		this.plainText = plainText;
	    // The 32-byte key gives AES-256, as the declared algorithm requires; a new key and a new
	    // 12-byte IV are drawn for each instance.
	    byte[] sessionKey = new byte[32];
	    RequestContext.getRandom().nextBytes(sessionKey);
	    byte[] iv = new byte[12];
	    RequestContext.getRandom().nextBytes(iv);
	    
		final XmlElement encryptedData = new XmlElement(encPrefix, "EncryptedData");
		encryptedData.setAttribute("Type", "http://www.w3.org/2001/04/xmlenc#Element");

		if (declareNamespaces) {
		    // Namespaces are declared as plain attributes on the root only when asked, so an
		    // embedding document must declare them otherwise.
		    encryptedData.setAttribute("xmlns:" + encPrefix, "http://www.w3.org/2001/04/xmlenc#");
		    encryptedData.setAttribute("xmlns:" + dsigPrefix, "http://www.w3.org/2000/09/xmldsig#");
	    }
	    
	    final XmlElement encryptionMethod = new XmlElement(encPrefix, "EncryptionMethod");
	    encryptionMethod.setAttribute("Algorithm", "http://www.w3.org/2009/xmlenc11#aes256-gcm");
	    encryptedData.addChild(encryptionMethod);
	    
	    final XmlElement keyInfo = new XmlElement(dsigPrefix, "KeyInfo");
	    encryptedData.addChild(keyInfo);
	    
	    final XmlElement encryptedKey = new XmlElement(encPrefix, "EncryptedKey");
	    keyInfo.addChild(encryptedKey);
	    
	    final XmlElement keyEncryptionMethod = new XmlElement(encPrefix, "EncryptionMethod");
	    keyEncryptionMethod.setAttribute("Algorithm", "http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p");
	    encryptedKey.addChild(keyEncryptionMethod);
	    
	    final XmlElement digestMethod = new XmlElement(dsigPrefix, "DigestMethod");
	    // The digest URI is the SHA-256 one, which the decrypting constructor requires.
	    digestMethod.setAttribute("Algorithm", "http://www.w3.org/2001/04/xmlenc#sha256");
	    keyEncryptionMethod.addChild(digestMethod);
	    
	    final XmlElement keyCipherData = new XmlElement(encPrefix, "CipherData");
	    encryptedKey.addChild(keyCipherData);
	    
	    byte[] encryptedSessionKey;
	    
        try {
            final X509EncodedKeySpec keySpec = new X509EncodedKeySpec(certificate.getPublicKeyInfo());
            final KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            final PublicKey publicKey = keyFactory.generatePublic(keySpec);

            Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            // The public key must be RSA; any other key type fails here and becomes a
            // SecSignerCheckException.
            encryptedSessionKey = cipher.doFinal(sessionKey);
        } catch (Exception e) {
        	Logger.logException(e);
            throw new SecSignerCheckException("Could not encrypt the session key: " + e.getMessage());
        }
        
	    final XmlElement keyCipherValue = new XmlElement(encPrefix, "CipherValue");
	    keyCipherValue.addText(new XmlText(new String(Base64Codec.encode(encryptedSessionKey, false))));
	    keyCipherData.addChild(keyCipherValue);

	    byte[] encryptedData2;
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");

            // Initialize the cipher for encryption
            final SecretKeySpec key = new SecretKeySpec(sessionKey, "AES");
            GCMParameterSpec spec = new GCMParameterSpec(128, iv); // Initialize with the AES key and GMC extra parameters
            cipher.init(Cipher.ENCRYPT_MODE, key, spec);

            // The result is the cipher text followed by the 16-byte GCM tag.
            byte[] cipherText = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            
            // The IV and the cipher text is concatenated.
            encryptedData2 = ArrayUtils.concat(iv, cipherText);
        } catch (Exception e) {
        	Logger.logException(e);
            throw new SecSignerCheckException("Can't encrypt XML content using AES-GCM: " + e);
        }
	    
	    final XmlElement cipherData = new XmlElement(encPrefix, "CipherData");
	    encryptedData.addChild(cipherData);

	    final XmlElement cv = new XmlElement(encPrefix, "CipherValue");
	    cv.addText(new XmlText(new String(Base64Codec.encode(encryptedData2, false))));
	    cipherData.addChild(cv);
	    
        // The XML string is fixed now; later changes to the returned node are not reflected in
        // toXmlString.
        this.encryptedXml = encryptedData.toXmlString();
        this.encryptedDataElementNode = encryptedData;
	}
	
	/**
	 * Gets the encrypted XML element.
	 * @return The encrypted XML string.
	 */
	@Override
	public String toXmlString() {
		return this.encryptedXml;
	}
	
	/**
	 * Gets the element node containing the encrypted data.
	 * @return The encrypted data element or null if this element has been
	 *   initialized for decryption.
	 */
	public XmlElement getEncryptedData() {
	    return this.encryptedDataElementNode;
	}
	
	/**
	 * Returns the unencrypted XML content. If this element has been
	 * initialized for encryption, the plain text passed to the encrypting
	 * constructor is returned.
	 * @return The unencrypted XML text content.
	 */
	public String getPlainText() {
		return this.plainText;
	}
}
