/*
 * Request handler that answers each request by calling the inherited processRequest with true and
 * adds no handling of its own.
 */
package welroren.secsignersigg;

import java.io.IOException;

public class SamlIdentityBrokerRequest extends SecPkiApiRequestHandler
{
    protected SamlIdentityBrokerRequest(WebConnection webConnection, HttpRequest request, RequestTarget target, Long orgId, ServerSession session)
    {
        super(webConnection, request, target, orgId, session);
    }

    @Override
    protected void dispatch() throws IOException
    {
        processRequest(true);
    }
}
