package welroren.secsignersigg;

/**
 * A message with no fields beyond those of {@link AbstractUserRequest}.
 */
public class GenericMessageTwo extends AbstractUserRequest {

    /**
     * Adds no fields; the type code picks the meaning.
     */
    public GenericMessageTwo(int typeCode, int protocolVersion) {
        super(typeCode, protocolVersion);
    }

}
