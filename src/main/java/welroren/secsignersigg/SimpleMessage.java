/*
 * User request with no fields beyond the inherited ones; the type code and version come from the
 * caller.
 */
package welroren.secsignersigg;

public class SimpleMessage extends AbstractUserRequest {
    public SimpleMessage(int typeCode, int version) {
        super(typeCode, version);
    }
}
