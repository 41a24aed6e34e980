/*
 * Requests an update to a shared access. A long id, a password string and an integer retention
 * period are mandatory, followed by up to three optional tagged booleans under tags 0, 1 and 2.
 * parse reads the flags only in that tag order, and writeFields skips null flags, so a flag that
 * was not sent stays absent after a round trip.
 */
package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;

public class UpdateSharedAccessLinkMsg extends PortalRequestMessage {
	private long sharedAccessId;
	private String password;
	private int retentionPeriod;
	/**
	 * Null means the flag was not sent; the Boolean wrapper is what lets "absent" differ from
	 * false.
	 */
	private Boolean firstFlag;
	private Boolean secondFlag;
	private Boolean thirdFlag;

	public UpdateSharedAccessLinkMsg(int majorversion,int sessionId) {
		super(majorversion,sessionId);
	}
	
	@Override
	public String getMessageName() {
		return "UpdateSharedAccessLinkMsg";
	}

	@Override
	public int parse(Sequence seq) throws ParseException {
		int retVal = super.parse(seq);
		int parameterIndex = retVal;
		
		Asn1Object oShId = seq.getElement(parameterIndex++);
		if (oShId instanceof AsnInteger) {
			sharedAccessId = ((AsnInteger) oShId).toBigInteger().longValue();
		}
		else {
			throw new ParseException("Parameter 'sharedAccessId' is not of type ASNInteger", 0);
		}

		Asn1Object oPwd = seq.getElement(parameterIndex++);
		if (oPwd instanceof TeletexString) {
			password = oPwd.toString();
		}
		else {
			throw new ParseException("Parameter 'password' is not of type ASNUTF8String", 0);
		}

		Asn1Object oRetPeriod = seq.getElement(parameterIndex++);
		if (oRetPeriod instanceof AsnInteger) {
			// intValue keeps only the low 32 bits of the received integer.
			retentionPeriod = ((AsnInteger) oRetPeriod).toBigInteger().intValue();
		}
		else {
			throw new ParseException("Parameter 'retentionPeriod' is not of type ASNInteger", 0);
		}
		
		// Each optional step consumes the element only when its tag matches; otherwise the index
		// stays put for the next step. For example, if only tag 1 follows the retention period,
		// the tag-0 step sees tag 1 and skips, the tag-1 step reads it and advances, and the tag-2
		// step finds no more elements. A flag whose tag is absent keeps its existing value.
		if (seq.size() > parameterIndex) {
			// Any trailing element that is not a DERTaggedObject raises ClassCastException here,
			// and so does tagged content that is not an AsnBoolean at the asExplicit cast.
			DERTaggedObject oDerTagged = (DERTaggedObject) seq.getElement(parameterIndex);
			
			switch (oDerTagged.getTagNumber()) {
			case 0:
				AsnBoolean value = (AsnBoolean) oDerTagged.asExplicit();
				firstFlag = value.getValue();
				parameterIndex++;
				break;
			}
		}
		
		if (seq.size() > parameterIndex) {
			DERTaggedObject oDerTagged = (DERTaggedObject) seq.getElement(parameterIndex);
			
			switch (oDerTagged.getTagNumber()) {
			case 1:
				AsnBoolean value = (AsnBoolean) oDerTagged.asExplicit();
				secondFlag = value.getValue();
				parameterIndex++;
				break;
			}
		}
		
		if (seq.size() > parameterIndex) {
			DERTaggedObject oDerTagged = (DERTaggedObject) seq.getElement(parameterIndex);
			
			switch (oDerTagged.getTagNumber()) {
			case 2:
				AsnBoolean value = (AsnBoolean) oDerTagged.asExplicit();
				thirdFlag = value.getValue();
				parameterIndex++;
				break;
			}
		}
		
		// A tag out of order, such as tag 0 after tag 1, is left unread, and the returned index
		// then points at it.
		return parameterIndex;
	}

	@Override
	public void writeFields(Sequence retVal) throws ParseException {
		super.writeFields(retVal);
		
		retVal.addElement(new AsnInteger(BigInteger.valueOf(sharedAccessId)));
		retVal.addElement(new TeletexString(password));
		retVal.addElement(new AsnInteger(BigInteger.valueOf(retentionPeriod)));
		
		if (null != firstFlag)
			retVal.addElement(new DERTaggedObject(AsnBoolean.valueOf(firstFlag),0,false));
		if (null != secondFlag)
			retVal.addElement(new DERTaggedObject(AsnBoolean.valueOf(secondFlag),1,false));
		if (null != thirdFlag)
			retVal.addElement(new DERTaggedObject(AsnBoolean.valueOf(thirdFlag),2,false));
	}

	public long getSharedAccessId() {
		return sharedAccessId;
	}

	public String getPassword() {
		return password;
	}

	public int getRetentionPeriod() {
		return retentionPeriod;
	}

	public Boolean getFirstFlag() {
		return firstFlag;
	}

	public Boolean getSecondFlag() {
		return secondFlag;
	}

	public Boolean getThirdFlag() {
		return thirdFlag;
	}
}
