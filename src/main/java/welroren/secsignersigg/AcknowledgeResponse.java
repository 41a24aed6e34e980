/*
 * Carries only the fields inherited from AbstractUserRequest, adding none of its own.
 */
package welroren.secsignersigg;

public class AcknowledgeResponse extends AbstractUserRequest
{

    public AcknowledgeResponse(int tag, int version)
    {
        super(tag, version);
    }
}
