/*
 * Response with type code 18 and protocol version 1 that carries a required boolean and a nested
 * ServerInfo sequence after the ResultCodeResponse fields. An optional user name travels under tag
 * 125. The first constructor builds the ServerInfo from site, port and alias, then defers to the
 * second.
 */
package welroren.secsignersigg;

import java.text.ParseException;

/**
 * This class represents the message issued by the server in response to a check for a user id.
 */
public class UserIdExistsResponse extends ResultCodeResponse {

    private boolean userIdExists;
    private ServerInfo serverInfo;
    private String userName;

    public UserIdExistsResponse(boolean userIdExists, String site, int port, String siteAlias) {
        this(userIdExists, new ServerInfo(site, port, siteAlias));
    }

    public UserIdExistsResponse(boolean userIdExists, ServerInfo serverInfo) {
        super(18,
                1);
        this.userIdExists = userIdExists;
        this.serverInfo = serverInfo;
    }

    @Override
    public int parse(Sequence sequence) throws ParseException {
        int idx = super.parse(sequence);

        // Reading starts at the index returned by ResultCodeResponse.parse; the boolean comes
        // first, then the server info.
        Asn1Object o = sequence.getElement(idx++);
        if (o instanceof AsnBoolean) {
            userIdExists = ((AsnBoolean)o).getValue();
        } else {
            throw new ParseException("Parameter 'userIDExists' is not of type ASNBoolean", 0);
        }

        o = sequence.getElement(idx++);
        if (o instanceof Sequence) {
            // The nested ServerInfo sequence counts as a single element of the outer sequence.
            serverInfo = new ServerInfo((Sequence)o);
        } else {
            throw new ParseException("Parameter 'serverInfo' is not of type ASNSequenceOrSet", 0);
        }

        return idx;
    }

    @Override
    public void writeFields(Sequence sequence) throws ParseException {
        super.writeFields(sequence);
        sequence.addElement(AsnBoolean.valueOf(userIdExists));
        sequence.addElement(serverInfo.toAsn());
    }

    @Override
    public void writeOptionalFields(Sequence asn1Sequence) {
        super.writeOptionalFields(asn1Sequence);
        // userName is written only when set by setUserName or by a parsed tag 125.
        if (userName != null) {
            asn1Sequence.addElement(new DERTaggedObject(
                    new TeletexString(userName),
                    125, true));
        }
    }

    @Override
    public void applyTagged(DERTaggedObject tagged) throws ParseException {
        // Only tag 125 is handled here; every other tag goes to the superclass.
        if (tagged.getTagNumber() == 125) {
            userName = ((TeletexString) tagged.asImplicit(12)).toString();
        } else {
            super.applyTagged(tagged);
        }
    }

    public ServerInfo getServerInfo() {
        return serverInfo;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
