package welroren.secsignersigg;

/**
 * Base of the requests.
 */
public abstract class AbstractRequest
{
}
