package welroren.secsignersigg;

/**
 * Base of the REST handlers.
 */
public abstract class AbstractRestHandler extends RestRequest
{
}
