/*
 * Serves the server's metrics as Prometheus text, but only to a request whose HTTP username and
 * password match the configured metrics credentials. Each dispatch checks the credentials, renders
 * the metrics and sends them with status 200.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class OpenMetricsHandler extends SecSignWebRequest
{

    protected OpenMetricsHandler( WebConnection conn,
                                  HttpRequest req,
                                  RequestTarget target,
                                  Long res_id,
                                  ServerSession session )
    {
        super(conn, req, target, res_id, session);
    }

    @Override
    protected void dispatch() throws IOException
    {
        serveMetrics();
    }

    private final void serveMetrics() throws IOException
    {
        HttpRequest req = this.getRequest();
        String  usr_name = req.getUserName();
        String  passwd = req.getPassword();
        ServerConfig   p = RequestContext.getInstance().getSettings();
        String  mUser = p.getMetricsHttpUsername();
        String  mPass = p.getMetricsHttpPassword();
        // If either configured value is null, every metrics request is refused rather than served
        // without a check.
        if( null == mUser || null == mPass ) {
            throw new IOException( "Will not allow the metrics request since no required HTTP username and password " +
                    "have been set in the properties file. Please set the properties metrics.http.username and " +
                    "metrics.http.password and restart SecPKI." );
        }
        // Calling equals on the configured values means a request without credentials (null name
        // or password) fails the match instead of throwing.
        if( ! mUser.equals( usr_name ) || ! mPass.equals( passwd ) )
            throw new IOException( "Will not allow the metrics request since its HTTP username and password does not match the " +
                    "values specified in the properties metrics.http.username and metrics.http.password." );
        String      rspText = RequestContext.getInstance().getMetrics().toPrometheusText();
        DocumentContent   res = new DocumentContent( rspText.getBytes( StandardCharsets.UTF_8 ), "SecPKI-OpenMetrics.txt" );
        try
        {

            sendContent(200, res, false, true, false);
        }
        catch (Exception exThis)
        {
            // The send failure is logged in full, then replaced by one generic IOException for the
            // caller.
            Logger.logException(exThis);
            throw new IOException("Could not return the metrics response via HTTP to the client.");
        }
    }
}
