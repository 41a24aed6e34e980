package welroren.secsignersigg;

import java.text.ParseException;

/**
 * Represents a message which contains default field of {@link ResultCodeResponse} plus a
 * {@link ServerInfo}.
 */
public class ServerInfoMessage extends ResultCodeResponse {

    private ServerInfo serverInfo;

    /**
     * This uses type code 16 and protocol version 1.
     */
    public ServerInfoMessage(String site, int port, String siteAlias) {
        this(16,
                1,
                site, port, siteAlias);
    }

    public ServerInfoMessage(int typeCode, int protocolVersion,
                             String site, int port, String siteAlias) {
        super(typeCode, protocolVersion);
        this.serverInfo = new ServerInfo(site, port, siteAlias);
    }

    /**
     * Parses the {@link ServerInfo} data.
     *
     * @param sequence the sequence to be parsed
     * @return the index of the next {@link Asn1Object} in the sequence which has not been parsed
     * @throws ParseException if the message could not be parsed
     */
    @Override
    public int parse(Sequence sequence) throws ParseException {
        int idx = super.parse(sequence);

        Asn1Object o = sequence.getElement(idx++);
        if (o instanceof Sequence) {
            // The parsed server info replaces the one made by the constructor.
            serverInfo = new ServerInfo((Sequence)o);
        } else {
            throw new ParseException("Parameter 'serverInfo' is not of type ASNSequenceOrSet", 0);
        }
        return idx;
    }

    @Override
    public void writeFields(Sequence sequence) throws ParseException {
        super.writeFields(sequence);
        // The server info is always written, since both constructors create one.
        sequence.addElement(serverInfo.toAsn());
    }

    public ServerInfo getServerInfo() {
        return serverInfo;
    }

}
