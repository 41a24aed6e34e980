/*
 * Request message to delete items: a document flag followed by two lists, item IDs and item type
 * codes, each nested as its own Sequence after the PortalRequestMessage fields. parse rebuilds
 * both lists from the incoming sequences, and writeFields emits them in the same order. Nothing
 * ties the two lists' lengths together; each is read and written on its own.
 */
package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

public class DeleteItemMsg extends PortalRequestMessage {

	/** <b>Type:</b> ASN boolean */
	private boolean isDocument;

	/** IDs of the selected items */
	private List<Long> itemIds;

	/** Types of the selected items */
	private List<Integer> typeOfItems;

	public DeleteItemMsg(final int msgNumber, final int msgVersion) {
		super(msgNumber, msgVersion);
	}

	@Override
	public String getMessageName() {
		return "DeleteItemMsg";
	}

	@Override
	public int parse(final Sequence fixedData) throws ParseException {
		int i = super.parse(fixedData);

		final Asn1Object isDocumentParam = fixedData.getElement(i++);
		if (isDocumentParam instanceof AsnBoolean) {
			this.isDocument = ((AsnBoolean) isDocumentParam).getValue();
		} else {
			throw new ParseException("Parameter 'isDocument' is not of type ASNBoolean", 0);
		}

		// Values of parameter 'itemIds'
		final Asn1Object itemIdsParam = fixedData.getElement(i++);
		if (itemIdsParam instanceof Sequence) {
			final Sequence itemIdsSeq = (Sequence) itemIdsParam;
			// A fresh list is made on each parse, so repeated parsing never appends to earlier
			// results. An empty nested sequence yields an empty list, not null.
			this.itemIds = new LinkedList<Long>();
			for (int j = 0; j < itemIdsSeq.size(); j++) {
				final Asn1Object itemSeqParam = itemIdsSeq.getElement(j);
				if (itemSeqParam instanceof AsnInteger) {
					this.itemIds.add(((AsnInteger) itemSeqParam).toBigInteger().longValue());
				} else {
					throw new ParseException("Parameter 'itemSeqParam' is not of type ASNInteger", 0);
				}
			}
		} else {
			throw new ParseException("Parameter 'itemIds' is not of type ASNSequenceOrSet", 0);
		}

		// Values of parameter 'typeOfItems'
		final Asn1Object typeOfItemsParam = fixedData.getElement(i++);
		if (typeOfItemsParam instanceof Sequence) {
			final Sequence typeOfItemsSeq = (Sequence) typeOfItemsParam;
			this.typeOfItems = new LinkedList<Integer>();
			for (int j = 0; j < typeOfItemsSeq.size(); j++) {
				final Asn1Object typeSeqParam = typeOfItemsSeq.getElement(j);
				if (typeSeqParam instanceof AsnInteger) {
					// intValue keeps only the low 32 bits: a type code of 4294967301 (2^32 + 5) is
					// stored as 5.
					this.typeOfItems.add(((AsnInteger) typeSeqParam).toBigInteger().intValue());
				} else {
					throw new ParseException("Parameter 'typeSeqParam' is not of type ASNInteger", 0);
				}
			}
		} else {
			throw new ParseException("Parameter 'typeOfItems' is not of type ASNSequenceOrSet", 0);
		}

		return i;
	}

	@Override
	public void writeFields(final Sequence vector) throws ParseException {
		super.writeFields(vector);

		vector.addElement(AsnBoolean.valueOf(this.isDocument));

		// Values of parameter 'itemIds'
		final Sequence itemIdsVector = new Sequence(true);
		if (this.itemIds != null) {
			for (final Long itemIdsParam : this.itemIds) {
				itemIdsVector.addElement(new AsnInteger(BigInteger.valueOf(itemIdsParam)));
			}
		}
		vector.addElement(itemIdsVector);

		// Values of parameter 'typeOfItems'
		final Sequence typeOfItemsVector = new Sequence(true);
		// A null typeOfItems list is encoded the same as an empty one, so after a round trip the
		// reader gets an empty list rather than null.
		if (this.typeOfItems != null) {
			for (final Integer typeOfItemsParam : this.typeOfItems) {
				typeOfItemsVector.addElement(new AsnInteger(BigInteger.valueOf(typeOfItemsParam)));
			}
		}
		vector.addElement(typeOfItemsVector);

	}

	/**
	 * @return the isDocument
	 */
	public boolean isDocument() {
		return this.isDocument;
	}

	/**
	 * @return the itemIds
	 */
	public List<Long> getItemIds() {
		return this.itemIds;
	}

	/**
	 * @return the typeOfItems
	 */
	public List<Integer> getTypeOfItems() {
		return this.typeOfItems;
	}

}
