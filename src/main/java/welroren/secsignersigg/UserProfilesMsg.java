/*
 * Result message with fixed number 2086 and version 1 that returns a list of user profiles. Each
 * profile is encoded as its own nested Sequence inside one outer Sequence after the
 * PortalDesktopResultCodeMsg fields. decodeUserProfile and encodeUserProfile convert single
 * entries, while parse and writeFields handle the list around them.
 */
package welroren.secsignersigg;

import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

public class UserProfilesMsg extends PortalDesktopResultCodeMsg {

	private List<UserProfile> users = new LinkedList<UserProfile>();

	public UserProfilesMsg(final int procId) {
		// message number and version
		super(2086, 1, procId);
	}

	@Override
	public int parse(final Sequence fixedData) throws ParseException {
		int i = super.parse(fixedData);

		// Values of parameter 'seq'
		final Asn1Object seqParam = fixedData.getElement(i++);
		if (seqParam instanceof Sequence) {
			final Sequence userSeq = (Sequence) seqParam;
			// Clearing first keeps profiles from an earlier parse out of the result. The list
			// object itself is reused unless setUsers has replaced it.
			this.users.clear();
			for (int j = 0; j < userSeq.size(); j++) {
				final Asn1Object seqParamParam = userSeq.getElement(j);
				if (seqParamParam instanceof Sequence) {
					this.users.add(decodeUserProfile((Sequence) seqParamParam));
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
		final Sequence userSeqVector = new Sequence(true);
		for (final UserProfile user : this.users) {
			userSeqVector.addElement(encodeUserProfile(user));
		}
		vector.addElement(userSeqVector);
	}

	/**
	 * @param users
	 *            the users to set
	 */
	public void setUsers(final List<UserProfile> users) {
		this.users = users;
	}

}
