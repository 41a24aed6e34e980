/*
 * Request message carrying a list of ID strings as one nested Sequence after the
 * PortalRequestMessage fields. parse replaces the list contents from the incoming sequence, and
 * writeFields emits each string as a TeletexString in list order.
 */
package welroren.secsignersigg;

import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

public class FindSecSignIdLikeMatchMsg extends PortalRequestMessage {

	/**
	 * Starts as an empty list and is never reassigned. writeFields can therefore iterate it
	 * without a null check, and getSecSignIds hands out this same list object.
	 */
	private List<String> secSignIds = new LinkedList<String>();

	public FindSecSignIdLikeMatchMsg(final int msgNumber, final int msgVersion) {
		super(msgNumber, msgVersion);
	}

	@Override
	public String getMessageName() {
		return "FindSecSignIdLikeMatchMsg";
	}

	@Override
	public int parse(final Sequence fixedData) throws ParseException {
		int i = super.parse(fixedData);

		// Values of parameter 'seq'
		final Asn1Object seqParam = fixedData.getElement(i++);
		if (seqParam instanceof Sequence) {
			final Sequence secSignIdSeq = (Sequence) seqParam;
			// Clearing before filling keeps IDs from an earlier parse from mixing into this one.
			this.secSignIds.clear();
			for (int j = 0; j < secSignIdSeq.size(); j++) {
				final Asn1Object secSignIdParam = secSignIdSeq.getElement(j);
				if (secSignIdParam instanceof TeletexString) {
					this.secSignIds.add(secSignIdParam.toString());
				} else {
					throw new ParseException("Parameter 'seqParam' is not of type ASNSequenceOrSet", 0);
				}
			}
		} else {
			throw new ParseException("Parameter 'seq' is not of type ASNSequenceOrSet", 0);
		}

		return i;
	}

	@Override
	public void writeFields(final Sequence vector) throws ParseException {
		super.writeFields(vector);
		final Sequence secSignIdSeq = new Sequence(true);
		for (final String secSignId : this.secSignIds) {
			secSignIdSeq.addElement(new TeletexString(secSignId));
		}
		vector.addElement(secSignIdSeq);
	}

	/**
	 * @return the secSignIds
	 */
	public List<String> getSecSignIds() {
		return this.secSignIds;
	}
}
