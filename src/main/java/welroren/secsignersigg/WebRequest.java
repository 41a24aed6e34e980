package welroren.secsignersigg;

/**
 * Base of the requests the web server handles.
 */
public abstract class WebRequest
{
}
