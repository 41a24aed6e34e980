/*
 * Result-code response carrying an optional list of SecSignIdSession2 objects, encoded as one
 * nested sequence with one sub-sequence per session. The constructor passes 37, 1 and the protocol
 * version to ResultCodeResponse. Unlike most messages here, the list may be absent. parse reads it
 * only if an element remains after the parent fields, and writeFields adds it only when sessions
 * is not null.
 */
package welroren.secsignersigg;

import java.text.ParseException;

public class SecSignIdSessionList extends ResultCodeResponse{

	private SecSignIdSession2[] sessions;

    /**
     * Creates a SecSignIdSessionList instance with given properties.
     *
     * @param protocolVersion the protocol version.
     * @param sessions the session list.
     */
    public SecSignIdSessionList(int protocolVersion, SecSignIdSession2[] sessions)
    {
        super(37, 1, protocolVersion);

        this.sessions = sessions;
    }

	@Override
	public int parse(Sequence requestSequence) throws ParseException
	{
        int pos = super.parse(requestSequence);

        // When no element is left, sessions keeps its constructor value and pos is returned
        // unchanged. Any element present at this position is taken as the session list, not as a
        // tagged optional field.
        if (pos < requestSequence.size())
        {
            Asn1Object object = requestSequence.getElement(pos++);

            if (object instanceof Sequence)
            {
                Sequence objectSequence = (Sequence)object;

                sessions = new SecSignIdSession2[objectSequence.size()];

                for (int i = 0; i < sessions.length; i++)
                {
                    // Each entry is cast to Sequence without a type check, so a non-sequence entry
                    // throws ClassCastException rather than ParseException.
                    sessions[i] = new SecSignIdSession2((Sequence)objectSequence.getElement(i));
                }
            }
            else
            {
                throw new ParseException("Parameter 'secSignIdSessions' is not of type ASNSequenceOrSet", 0);
            }
        }

        return pos;
	}
	
	@Override
	public void writeFields(Sequence requestSequence)
		throws ParseException
	{
		super.writeFields(requestSequence);

        // With sessions null, nothing is written, which parse reads back as an absent list.
        if (null != sessions)
        {
    		Sequence idSessionsSeq = new Sequence(true);

    		for (SecSignIdSession2 session : sessions)
            {
    			idSessionsSeq.addElement(session.toAsn());
            }

    		requestSequence.addElement(idSessionsSeq);
        }
	}
}
