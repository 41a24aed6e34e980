/*
 * Request message asking to change a folder's sorting: it carries a folder ID, a sort type and a
 * sort order type as three integers after the PortalRequestMessage fields. parse reads them in the
 * order writeFields appends them. Because all three share one type, swapping either order would
 * silently mix up the values rather than fail.
 */
package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;

public class ChangeFolderSortingMsg extends PortalRequestMessage {
	/** ID of the folder */
	private long folderId;

	/** Sort type */
	private long sortType;

	/** Sort order type */
	private long sortOrderType;

	public ChangeFolderSortingMsg(final int msgNumber, final int msgVersion) {
		super(msgNumber, msgVersion);
	}

	@Override
	public String getMessageName() {
		return "ChangeFolderSortingMsg";
	}

	@Override
	public int parse(final Sequence fixedData) throws ParseException {
		int i = super.parse(fixedData);

		final Asn1Object folderIdParam = fixedData.getElement(i++);
		if (folderIdParam instanceof AsnInteger) {
			// longValue keeps only the low 64 bits of the decoded integer, so values outside the
			// long range wrap instead of raising an error.
			this.folderId = ((AsnInteger) folderIdParam).toBigInteger().longValue();
		} else {
			throw new ParseException("Parameter 'folderId' is not of type ASNInteger", 0);
		}

		final Asn1Object sortTypeParam = fixedData.getElement(i++);
		if (sortTypeParam instanceof AsnInteger) {
			this.sortType = ((AsnInteger) sortTypeParam).toBigInteger().longValue();
		} else {
			throw new ParseException("Parameter 'sortType' is not of type ASNInteger", 0);
		}

		final Asn1Object sortOrderTypeParam = fixedData.getElement(i++);
		if (sortOrderTypeParam instanceof AsnInteger) {
			this.sortOrderType = ((AsnInteger) sortOrderTypeParam).toBigInteger().longValue();
		} else {
			throw new ParseException("Parameter 'sortOrderType' is not of type ASNInteger", 0);
		}

		// Returns the index after the third field, e.g. 5 when the superclass stopped at 2.
		return i;
	}

	@Override
	public void writeFields(final Sequence vector) throws ParseException {
		super.writeFields(vector);

		vector.addElement(new AsnInteger(BigInteger.valueOf(this.folderId)));
		vector.addElement(new AsnInteger(BigInteger.valueOf(this.sortType)));
		vector.addElement(new AsnInteger(BigInteger.valueOf(this.sortOrderType)));

	}

	/**
	 * @return the sortType
	 */
	public long getSortType() {
		return this.sortType;
	}

	/**
	 * @return the sortOrderType
	 */
	public long getSortOrderType() {
		return this.sortOrderType;
	}

	/**
	 * @return the folderId
	 */
	public long getFolderId() {
		return this.folderId;
	}
}
