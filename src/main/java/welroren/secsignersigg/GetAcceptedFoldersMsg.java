/*
 * Request message with one optional boolean, acceptedOnly, carried as a tagged object rather than
 * as a fixed field.
 */
package welroren.secsignersigg;

import java.text.ParseException;

public class GetAcceptedFoldersMsg extends PortalRequestMessage {

	/** <b>Type:</b> ASN boolean */
	private boolean acceptedOnly;

	public GetAcceptedFoldersMsg(final int msgNumber, final int msgVersion) {
		super(msgNumber, msgVersion);
	}

	@Override
	public String getMessageName() {
		return "GetAcceptedFoldersMsg";
	}

	@Override
	public void applyTagged(final DERTaggedObject taggedObj) throws ParseException {
		final int tagId = taggedObj.getTagNumber();
		switch (tagId) {
		// Parsing of parameter 'acceptedOnly'
		case 0:
		// Tag 0 and tag 71001 are both read as this flag. Any other tag goes to the superclass.
		case 71001:
			this.acceptedOnly = ((AsnBoolean) taggedObj.asImplicit(1)).getValue();
			break;
		default:
			super.applyTagged(taggedObj);
			break;
		}
	}

	@Override
	public void writeOptionalFields(final Sequence vector) {
		super.writeOptionalFields(vector);

		// Writing of parameter 'acceptedOnly'
		if (this.acceptedOnly) {
			vector.addElement(new DERTaggedObject(AsnBoolean.valueOf(this.acceptedOnly), 71001, true));
		}

	}

	/**
	 * @return the acceptedOnly
	 */
	public boolean getAcceptedOnly() {
		return this.acceptedOnly;
	}

}
