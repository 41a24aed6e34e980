package welroren.secsignersigg;

/**
 * A message with no fields beyond those of {@link AbstractUserRequest}.
 */
public class GenericMessageThree extends AbstractUserRequest {

    /**
     * Adds no fields beyond its superclass; the type code picks the meaning.
     */
    public GenericMessageThree(int typeCode, int protocolVersion) {
        super(typeCode, protocolVersion);
    }

}
