/*
 * Request message that grants or changes a recipient's access to a folder. It carries the folder
 * id, recipient id, recipient group id and three permission flags, in that fixed order after the
 * superclass fields. parse checks each element's type and throws ParseException naming the
 * parameter on a mismatch. writeFields appends the same six values in the same order, so the two
 * methods must change together.
 */
package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;

public class CreateUpdateFolderAccessMsg extends PortalRequestMessage {

	private long folderId;
	private String rcvSecSignId;
	private long rcvSecSignIdGroupId;
	private boolean canRead;
	private boolean canWrite;
	private boolean canDelete;

	public CreateUpdateFolderAccessMsg(int typeId, int messageVersion) {
		super(typeId, messageVersion);
	}
	
	@Override
	public String getMessageName() {
		return "CreateUpdateFolderAccessMsg";
	}
	
	@Override
	public int parse(Sequence seq) throws ParseException {
		int position = 0;
		position = super.parse(seq);
		
		Asn1Object obj = seq.getElement(position++);
		if (!(obj instanceof AsnInteger)) {
			 throw new ParseException("Parameter 'folderId' is not of type ASNInteger", 0);
		}
		// longValue keeps the low 64 bits with no range check.
		folderId = ((AsnInteger) obj).toBigInteger().longValue();
		
		obj = seq.getElement(position++);
		if (!(obj instanceof TeletexString)) {
			 throw new ParseException("Parameter 'rcvSecSignId' is not of type ASNUTF8String", 0);
		}
		rcvSecSignId = obj.toString();

		// The group id comes after the recipient string, and the three flags follow it.
		obj = seq.getElement(position++);
		if (!(obj instanceof AsnInteger)) {
			 throw new ParseException("Parameter 'rcvSecSignIdGroupId' is not of type ASNInteger", 0);
		}
		rcvSecSignIdGroupId = ((AsnInteger) obj).toBigInteger().longValue();
		
		// The flags are read as read, write, then delete. Swapping any two in only one of the
		// methods silently exchanges those permissions on the other side.
		obj = seq.getElement(position++);
		if (!(obj instanceof AsnBoolean)) {
			 throw new ParseException("Parameter 'canRead' is not of type ASNBoolean", 0);
		}
		canRead = ((AsnBoolean) obj).getValue();

		obj = seq.getElement(position++);
		if (!(obj instanceof AsnBoolean)) {
			 throw new ParseException("Parameter 'canWrite' is not of type ASNBoolean", 0);
		}
		canWrite = ((AsnBoolean) obj).getValue();

		obj = seq.getElement(position++);
		if (!(obj instanceof AsnBoolean)) {
			 throw new ParseException("Parameter 'canDelete' is not of type ASNBoolean", 0);
		}
		canDelete = ((AsnBoolean) obj).getValue();

		return position;
	}
	
	@Override
	public void writeFields(Sequence dest) throws ParseException {
		super.writeFields(dest);
		
		// This order mirrors parse exactly: id, recipient, group id, then the read, write and
		// delete flags.
		dest.addElement(new AsnInteger(BigInteger.valueOf(folderId)));
		dest.addElement(new TeletexString(rcvSecSignId));
		dest.addElement(new AsnInteger(BigInteger.valueOf(rcvSecSignIdGroupId)));
		dest.addElement(AsnBoolean.valueOf(canRead));
		dest.addElement(AsnBoolean.valueOf(canWrite));
		dest.addElement(AsnBoolean.valueOf(canDelete));
	}

	public long getFolderId() {
		return folderId;
	}

	public String getRcvSecSignId() {
		return rcvSecSignId;
	}

	public long getRcvSecSignIdGroupId() {
		return rcvSecSignIdGroupId;
	}

	public boolean getCanRead() {
		return canRead;
	}

	public boolean getCanWrite() {
		return canWrite;
	}

	public boolean getCanDelete() {
		return canDelete;
	}
}
