/*
 * Requests a recursive document list for one folder, sent as a single integer folder id placed
 * after the superclass fields and read back from the same position.
 */
package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;

public class GetRecursiveDocListMsg extends PortalRequestMessage {
	private long folderId;
		
	public GetRecursiveDocListMsg(int majorcomponent,int sessionId) {
		super(majorcomponent,sessionId);
	}
	
	@Override
	public String getMessageName() {
		return "GetRecursiveDocListMsg";
	}

	@Override
	public int parse(Sequence seq) throws ParseException {
		int retVal = super.parse(seq);
		int parameterIndex = retVal;
		
		Asn1Object oFolderId = seq.getElement(parameterIndex++);
		if (oFolderId instanceof AsnInteger) {
			folderId = ((AsnInteger) oFolderId).toBigInteger().longValue();
		}
		else {
			throw new ParseException("Parameter 'folderID' is not of type ASNInteger", 0);
		}
		
		// One past the folder id, for example 4 when the superclass returned 3.
		return parameterIndex;
	}

	@Override
	public void writeFields(Sequence retVal) throws ParseException {
		super.writeFields(retVal);
		
		retVal.addElement(new AsnInteger(BigInteger.valueOf(folderId)));
	}

	public long getFolderId() {
		return folderId;
	}

}
