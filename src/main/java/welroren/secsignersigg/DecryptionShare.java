/*
 * Message with two octet-string fields: a modulus fingerprint followed by a decrypted share. Both
 * sit directly after the header, because AsnMessage.parse consumes no fields. parse and
 * writeFields use the same order, and the type code and version come from the constructor's
 * caller.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.text.ParseException;

/**
 * Decryption share message.
 */
public class DecryptionShare extends AsnMessage
{
	private byte[] modFingerprint;
	private byte[] decryptedShare;
	
	public DecryptionShare(int type, int version)
	{
		super(type, version);
	}
	
	@Override
    public int parse(Sequence requestSequence) throws ParseException
	{
		int pos = super.parse(requestSequence);
		
		// Reading starts at index 0, returned by the base parse. Each element is type-checked, and
		// an IOException from getValue becomes a ParseException naming the field.
		Asn1Object object = requestSequence.getElement(pos++);
		if (object instanceof OctetString)
		{
			try {
				modFingerprint = ((OctetString)object).getValue();
			} 
			catch (IOException e) {
				throw new ParseException("Could not get the modulus fingerprint from the message: " + e.getMessage(), 0);  
			}
		}
		else
		{
			throw new ParseException("Parameter 'modFingerprint' is not of type ASNOctetString", 0);
		}
		
		object = requestSequence.getElement(pos++);
		if (object instanceof OctetString)
		{
			try {
				decryptedShare = ((OctetString)object).getValue();
			} 
			catch (IOException e) {
				throw new ParseException("Could not get the decrypted share from the message: " + e.getMessage(), 0);  
			}
		}
		else
		{
			throw new ParseException("Parameter 'decryptedShare' is not of type ASNOctetString", 0);
		}
		
		return pos;
	}
	
	@Override
	public void writeFields(Sequence requestSequence) throws ParseException {
		super.writeFields(requestSequence);
		
		// There are no setters, so both fields hold values only after parse; otherwise null is
		// passed to OctetString.
		requestSequence.addElement(new OctetString(modFingerprint));
		requestSequence.addElement(new OctetString(decryptedShare));
	}
	
	/**
	 * @return Returns the RSA modulus fingerprint.
	 */
	public byte[] getModFingerprint() {
		return modFingerprint;
	}
	/**
	 * @return Returns the decrypted share.
	 */
	public byte[] getDecryptedShare() {
		return decryptedShare;
	}
	
}
