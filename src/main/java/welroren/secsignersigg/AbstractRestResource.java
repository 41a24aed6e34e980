package welroren.secsignersigg;

/**
 * Base of the REST resources.
 */
public abstract class AbstractRestResource extends RestRequest
{
}
