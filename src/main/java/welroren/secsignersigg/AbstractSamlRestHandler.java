package welroren.secsignersigg;

/**
 * Base of the REST requests that configure the SAML service providers.
 */
public abstract class AbstractSamlRestHandler extends RestRequest
{
}
