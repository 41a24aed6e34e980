/*
 * Requests folders with an optional folder id, which is carried as an integer under tag 0 and left
 * out when the id is null.
 */
package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;

public class GetFoldersRequestMsg extends PortalRequestMessage {
	private Integer folderId;
	
	public GetFoldersRequestMsg(int majorversion,int sessionId) {
		super(majorversion,sessionId);
	}

	@Override
	public String getMessageName() {
		return "GetFoldersMsg";
	}

	public Integer getFolderId() {
		return folderId;
	}

	@Override
	public void applyTagged(DERTaggedObject tagged) throws ParseException {
		switch (tagged.getTagNumber()) {
		case 0: {
			// 2 is the universal tag of an INTEGER
			Asn1Object oAsn = tagged.asImplicit(2);
			// The payload is cast straight to AsnInteger, so a non-integer raises
			// ClassCastException, and intValue keeps only the low 32 bits.
			folderId = ((AsnInteger) oAsn).toBigInteger().intValue();
			break;
		}
		default: {
			super.applyTagged(tagged);
		}
		}
	}

	@Override
	public void writeOptionalFields(Sequence retVal) {
		super.writeOptionalFields(retVal);
		
		if (folderId != null) {
			retVal.addElement(new DERTaggedObject(new AsnInteger(BigInteger.valueOf(folderId)),0,true));
		}
	}
	
}
