package welroren.secsignersigg;

import java.io.IOException;
import java.io.InputStream;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * Parses a status line and headers read from a peer.
 */
public class HttpResponse extends HttpMessage
{

    private String statusLine;
    private int statusCode = -1;
    private String reasonPhrase;

    /**
     * Parses the incoming HTTP response from the stream.
     * 
     * @param inStream
     *            The stream from which the response should be read
     * 
     * @throws SecSignerException
     *             in the case of parsing errors
     * @throws IOException
     *             if reading from the stream has failed
     */
    public HttpResponse(InputStream inStream) throws SecSignerException, IOException
    {
        this.statusLine = readLine(inStream);
        if (null == this.statusLine)
            throw new SecSignerException("Received empty response line.");
        this.headers.add(this.statusLine);
        // Only requires that the line starts with "HTTP"; the version is not checked.
        String firstUpper = this.statusLine.toUpperCase();
        if (!firstUpper.startsWith("HTTP"))
            throw new SecSignerException("no HTTP-header found.");
        StringTokenizer tok = new StringTokenizer(this.statusLine, " ");
        // nextToken throws NoSuchElementException, not null, when the line has no more tokens, so
        // "HTTP/1.1" alone fails here. The null tests never trigger.
        if (null != tok.nextToken())
        { // ignore the HTTP version
            String st = tok.nextToken();
            if (null != st)
            {
                try
                {
                    // A status code that is not a number leaves it at -1.
                    this.statusCode = Integer.parseInt(st);
                }
                catch (NumberFormatException e)
                {
                    // the status code stays -1
                }
                try
                {
                    // The empty delimiter set returns the rest of the line, leading space
                    // included, for example " Not Found".
                    this.reasonPhrase = tok.nextToken("");
                }
                catch (NoSuchElementException e)
                {
                    this.reasonPhrase = null;
                }
            }
        }
        parseHeaders(inStream);
    }

    /**
     * Returns the status of the incoming response or -1 of none was parsed.
     * 
     * @return
     *         the status of the incoming response or -1 of none was parsed.
     */
    public int getStatusCode()
    {
        return this.statusCode;
    }

    /**
     * Returns the reason phrase of the incoming response or null if not present.
     * 
     * @return
     *         the reason phrase of the incoming response or null
     */
    public String getReasonPhrase()
    {
        return this.reasonPhrase;
    }

}
