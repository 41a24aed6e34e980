package welroren.secsignersigg;

/**
 * Per-thread context of the request being processed.
 */
public class RequestContext
{
}
