package welroren.secsignersigg;

/**
 * This class represents a {@link ClientInfo} that contains no additional data.
 */
public class BasicClientInfo extends ClientInfo {

    /**
     * Type code and protocol version are passed straight through, because this class adds no
     * fields.
     */
    public BasicClientInfo(int typeCode, int protocolVersion) {
        super(typeCode, protocolVersion);
    }

}
