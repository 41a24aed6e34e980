package welroren.secsignersigg;

/**
 * Base of the REST requests that show the sections of the server's properties.
 */
public abstract class PropertiesHandler extends RestRequest
{
}
