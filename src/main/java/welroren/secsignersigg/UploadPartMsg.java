/*
 * Uploads one numbered part of an object in a request. After the superclass fields come the object
 * key string, the part number and the raw content bytes; parse reads them and writeFields writes
 * them in that order.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;

public class UploadPartMsg extends PortalRequestMessage {
	private String objectKey;
	private int partNo;
	private byte[] content;
			
	public UploadPartMsg(int majorcomponent,int sessionId) {
		super(majorcomponent,sessionId);
	}
	
	@Override
	public String getMessageName() {
		return "UploadPartMsg";
	}

	@Override
	public int parse(Sequence seq) throws ParseException {
		int retVal = super.parse(seq);
		int parameterIndex = retVal;
		
		Asn1Object oObjetKey = seq.getElement(parameterIndex++);
		if (oObjetKey instanceof TeletexString) {
			this.objectKey = oObjetKey.toString();
		}
		else {
			throw new ParseException("Parameter 'objectKey' is not of type ASNUTF8String", 0);
		}
		
		Asn1Object oPartNo = seq.getElement(parameterIndex++);
		if (oPartNo instanceof AsnInteger) {
			// intValue keeps only the low 32 bits of the part number.
			this.partNo = ((AsnInteger) oPartNo).toBigInteger().intValue();
		}
		else {
			throw new ParseException("Parameter 'partNo' is not of type ASNInteger", 0);
		}

		Asn1Object oContent = seq.getElement(parameterIndex++);
		if (oContent instanceof OctetString) {
			try {
				// An IOException from reading the octet string is rethrown as a ParseException
				// carrying its message, so parse signals only ParseException.
				this.content = ((OctetString) oContent).getValue();
			} catch (IOException e) {
				throw new ParseException("Could not parse the content: "+e.getMessage(), 0);
			}
		}
		else {
			throw new ParseException("Parameter 'content' is not of type ASNOctetString", 0);
		}
		
		return parameterIndex;
	}

	@Override
	public void writeFields(Sequence retVal) throws ParseException {
		super.writeFields(retVal);
		
		retVal.addElement(new TeletexString(objectKey));
		retVal.addElement(new AsnInteger(BigInteger.valueOf(partNo)));
		retVal.addElement(new OctetString(content));
	}

	public String getObjectKey() {
		return objectKey;
	}

	public int getPartNo() {
		return partNo;
	}

	/**
	 * Returns the field's own array reference, so a caller who changes it also changes what a
	 * later writeFields sends.
	 */
	public byte[] getContent() {
		return content;
	}
	
}
