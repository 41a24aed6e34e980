/*
 * Response counterpart with the same layout: id, password and retention period are mandatory after
 * the superclass fields, then optional booleans follow under tags 0, 1 and 2. The setters fill the
 * fields before writeFields, which leaves out any flag still null. parse fills the fields back and
 * assigns a flag only when its tag is found.
 */
package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;

public class UpdateSharedAccessMsg extends PortalDesktopResultCodeMsg {
	private long sharedAccessId;
	private String password;
	private int retentionPeriod;
	private Boolean firstFlag;
	private Boolean secondFlag;
	private Boolean thirdFlag;

	public UpdateSharedAccessMsg(int majorcomponent) {
		super(2034,1,majorcomponent);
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
			// intValue reduces values outside the int range to their low 32 bits.
			retentionPeriod = ((AsnInteger) oRetPeriod).toBigInteger().intValue();
		}
		else {
			throw new ParseException("Parameter 'retentionPeriod' is not of type ASNInteger", 0);
		}
		
		// The three optional checks run in tag order 0, 1, 2, and each advances only on a match.
		// For example, with the superclass returning 3, the mandatory fields sit at 3 to 5 and
		// elements tagged 0 and 2 sit at 6 and 7. The first check reads 6, the second sees tag 2
		// and skips, the third reads 7, and 8 is returned.
		if (seq.size() > parameterIndex) {
			DERTaggedObject oDerTagged = (DERTaggedObject) seq.getElement(parameterIndex);
			
			switch (oDerTagged.getTagNumber()) {
			case 0:
				AsnBoolean value = (AsnBoolean) oDerTagged.asExplicit();
				// A flag whose tag is absent is not assigned, so on a reused object it keeps its
				// earlier value.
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
		
		return parameterIndex;
	}

	@Override
	public void writeFields(Sequence retVal) throws ParseException {
		super.writeFields(retVal);
		
		retVal.addElement(new AsnInteger(BigInteger.valueOf(sharedAccessId)));
		retVal.addElement(new TeletexString(password));
		retVal.addElement(new AsnInteger(BigInteger.valueOf(retentionPeriod)));
		
		// Written only when set, and in the same 0, 1, 2 order that parse requires.
		if (null != firstFlag)
			retVal.addElement(new DERTaggedObject(AsnBoolean.valueOf(firstFlag),0,false));
		if (null != secondFlag)
			retVal.addElement(new DERTaggedObject(AsnBoolean.valueOf(secondFlag),1,false));
		if (null != thirdFlag)
			retVal.addElement(new DERTaggedObject(AsnBoolean.valueOf(thirdFlag),2,false));
	}

	public void setSharedAccessId(long l) {
		this.sharedAccessId = l;
	}

	public void setPassword(String pwd) {
		this.password = pwd;
	}

	public void setRetentionPeriod(int i) {
		this.retentionPeriod = i;
	}

	public void setFirstFlag(Boolean flag1) {
		this.firstFlag = flag1;
	}

	public void setSecondFlag(Boolean flag2) {
		this.secondFlag = flag2;
	}

	public void setThirdFlag(Boolean flag3) {
		this.thirdFlag = flag3;
	}
	
}
