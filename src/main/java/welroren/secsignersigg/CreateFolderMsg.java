/*
 * Request message with a parent folder id and one folder name. parse reads the superclass fields,
 * then the integer and the TeletexString in that fixed order, and throws ParseException on any
 * type mismatch. writeFields emits the same two elements in the same order.
 */
package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;

public class CreateFolderMsg extends PortalRequestMessage {

	private long parentFolderId;
	private String folderName;

	public CreateFolderMsg(int typeId, int messageVersion) {
		super(typeId, messageVersion);
	}
	
	@Override
	public String getMessageName() {
		return "CreateFolderMsg";
	}
	
	@Override
	public int parse(Sequence seq) throws ParseException {
		int position = 0;
		position = super.parse(seq);
		
		Asn1Object obj = seq.getElement(position++);
		if (!(obj instanceof AsnInteger)) {
			 throw new ParseException("Parameter 'parentFolderId' is not of type ASNInteger", 0);
		}
		// BigInteger.longValue keeps the low 64 bits, so a wider integer is silently altered
		// rather than rejected.
		parentFolderId = ((AsnInteger) obj).toBigInteger().longValue();
		
		obj = seq.getElement(position++);
		if (!(obj instanceof TeletexString)) {
			 throw new ParseException("Parameter 'folderName' is not of type ASNUTF8String", 0);
		}
		folderName = obj.toString();
		
		return position;
	}
	
	@Override
	public void writeFields(Sequence dest) throws ParseException {
		super.writeFields(dest);
		
		// The order must match parse, id before name, because parse reads by position only.
		dest.addElement(new AsnInteger(BigInteger.valueOf(parentFolderId)));
		dest.addElement(new TeletexString(folderName));
	}

	public long getParentFolderId() {
		return parentFolderId;
	}

	public String getFolderName() {
		return folderName;
	}
}
