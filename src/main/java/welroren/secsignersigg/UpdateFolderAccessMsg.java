/*
 * Result-code message describing a folder access grant. Six fixed elements follow the superclass
 * fields: folder id, recipient id, recipient group id and three permission flags. parse and
 * writeFields handle those six in one order. The comment travels separately, through the
 * applyTagged and writeOptionalFields overrides. Those overrides handle tags 0 and 1 here and pass
 * every other tag to the superclass. The setters fill the fields before anything is written.
 */
package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;

public class UpdateFolderAccessMsg extends PortalDesktopResultCodeMsg {

	private long folderId;
	private String rcvSecSignId;
	private String comment;
	private long rcvSecSignIdGroupId;
	private boolean canRead;
	private boolean canWrite;
	private boolean canDelete;
	private String groupFolderPath;

	public UpdateFolderAccessMsg(int typeId) {
		super(2038, 1, typeId);
	}
	
	@Override
	public int parse(Sequence seq) throws ParseException {
		int position = 0;
		position = super.parse(seq);
		
		Asn1Object obj = seq.getElement(position++);
		if (!(obj instanceof AsnInteger)) {
			 throw new ParseException("Parameter 'folderId' is not of type ASNInteger", 0);
		}
		// longValue keeps the low 64 bits with no range check; the group id below is read the same
		// way.
		folderId = ((AsnInteger) obj).toBigInteger().longValue();
		
		obj = seq.getElement(position++);
		if (!(obj instanceof TeletexString)) {
			 throw new ParseException("Parameter 'rcvSecSignId' is not of type ASNUTF8String", 0);
		}
		rcvSecSignId = obj.toString();

		obj = seq.getElement(position++);
		if (!(obj instanceof AsnInteger)) {
			 throw new ParseException("Parameter 'rcvSecSignIdGroupId' is not of type ASNInteger", 0);
		}
		rcvSecSignIdGroupId = ((AsnInteger) obj).toBigInteger().longValue();
		
		// The flags come in the order read, write, delete, and writeFields must use the same
		// order.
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
		
		// Mirrors parse element for element; the comment is not written here but in
		// writeOptionalFields.
		dest.addElement(new AsnInteger(BigInteger.valueOf(folderId)));
		dest.addElement(new TeletexString(rcvSecSignId));
		dest.addElement(new AsnInteger(BigInteger.valueOf(rcvSecSignIdGroupId)));
		dest.addElement(AsnBoolean.valueOf(canRead));
		dest.addElement(AsnBoolean.valueOf(canWrite));
		dest.addElement(AsnBoolean.valueOf(canDelete));
	}

	@Override
	public void applyTagged(DERTaggedObject tagged) throws ParseException {
		// Example: a tagged element with tag 1 sets the comment. One with tag 2 is not handled
		// here and goes to super.applyTagged.
		switch (tagged.getTagNumber()) {
		case 0:
		case 1:
			// the comment is read as an implicitly tagged UTF8 string (universal tag 12)
			comment = ((TeletexString) tagged.asImplicit(12)).toString();
			break;
		default:	
			super.applyTagged(tagged);
			break;
		}
	}
	
	@Override
	public void writeOptionalFields(Sequence dest) {
		// The superclass's optional fields are written before the comment, and nothing is added
		// when the comment is null.
		super.writeOptionalFields(dest);

		// Written under tag 1, which applyTagged reads as well as tag 0.
		if (null != this.comment) {
			dest.addElement(new DERTaggedObject(new TeletexString(this.comment), 1, true));
		}
	}
	
	public void setFolderId(long folderId) {
		this.folderId = folderId;
	}

	public void setRcvSecSignId(String rcvSecSignId) {
		this.rcvSecSignId = rcvSecSignId;
	}
	
	public void setRcvSecSignIdGroupId(long rcvSecSignIdGroupId) {
		this.rcvSecSignIdGroupId = rcvSecSignIdGroupId;
	}
	
	public void setCanRead(boolean canRead) {
		this.canRead = canRead;
	}

	public void setCanWrite(boolean canWrite) {
		this.canWrite = canWrite;
	}
	
	public void setCanDelete(boolean canDelete) {
		this.canDelete = canDelete;
	}
	
	public void setComment(String comment) {
		this.comment = comment;
	}

	/** The path of the group's folder; the message does not carry it. */
	public void setGroupFolderPath(String groupFolderPath) {
		this.groupFolderPath = groupFolderPath;
	}
}
