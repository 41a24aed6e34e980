/*
 * Sends HTTP/1.1 requests over a raw socket and parses the replies. HTTPS uses a TlsSocket built
 * from the session cache and checks the server certificate right after connecting; plain HTTP uses
 * a connection from ProxySocket. The constructor stores its settings and connects, and callers
 * then call sendRequest() and getResponse(). getResponse follows 301, 302 and 303 redirects, and
 * it retries after 407 proxy challenges by closing the socket, reconnecting, resending and calling
 * itself again. Every attempt shares the url, host, port, path and proxyAuthHeader fields.
 */
package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Objects;

public class SocketHttpConnection extends HttpClient
{
    private Socket socket;
    private OutputStream outputStream;
    /**
     * Read only by connect() for HTTPS connections; plain HTTP never touches it.
     */
    private TlsClientSessionCache config;
    private boolean verifyHostname;
    private HttpResponse response;

    // From the URL
    private String url;
    private String host;
    private int port;
    private String path;
    /**
     * Hop budget for redirects; each 301/302/303 followed costs one, so at most eight are followed
     * and the ninth throws.
     */
    private int redirectsLeft = 8;

    // Authentication data for the proxy
    private String[] proxyAuthHeader;

    private int connectTimeout;
    private int readTimeout;
    /**
     * When true, error statuses throw after their body is read; when false the error body is
     * returned as the document instead.
     */
    private boolean throwOnError;
    private boolean noCache;
    /**
     * Status of the most recent response read, which after redirects is the final one; it stays 0
     * until getResponse runs.
     */
    private int statusCode;

    /**
     * Opens an HTTP(S) connection to the given URL.
     * 
     * @param url
     *            An absolute URL, e.g. http://localhost/path.
     * @param config
     *            The socket config for HTTPs. If the URL starts with "http://", it is not used.
     * @param connectTimeout
     *            Connect timeout
     * @param readTimeout
     *            Read timeout
     */
    public SocketHttpConnection (String url, TlsClientSessionCache config,
            int connectTimeout, int readTimeout, CookieWriter certValidator,
            boolean verifyHostname, int timeout,
            Map<String, String> headers, byte[] body, String contentType, boolean noCache)
                    throws MalformedURLException, IOException
    {
        // A null method lets sendRequest choose GET without a body and POST with one.
        this (url, null, config, connectTimeout, readTimeout, certValidator, verifyHostname, 
                timeout, headers, body, contentType, noCache);
    }

    /**
     * Opens an HTTP(S) connection to the given URL.
     * 
     * @param method
     *            The HTTP method, or null to use GET without a body and POST with a body.
     * @param url
     *            An absolute URL, e.g. http://localhost/path.
     * @param config
     *            The socket config for HTTPs. If the URL starts with "http://", it is not used.
     * @param connectTimeout
     *            Connect timeout
     * @param readTimeout
     *            Read timeout
     */
    public SocketHttpConnection (String url, String method, TlsClientSessionCache config,
            int connectTimeout, int readTimeout, CookieWriter certValidator,
            boolean verifyHostname, int timeout, Map<String, String> headers, byte[] body, String contentType,
            boolean noCache)
                    throws MalformedURLException, IOException
    {
        // Passes throwOnError as true, so error statuses surface as SecSignerException.
        this(url, method, config, connectTimeout, readTimeout, certValidator, verifyHostname, 
                timeout,headers, body, contentType, noCache, true);
    }
    
    public SocketHttpConnection (String url, String method, TlsClientSessionCache config,
            int connectTimeout, int readTimeout, CookieWriter certValidator,
            boolean verifyHostname, int timeout, Map<String, String> headers, byte[] body, String contentType,
            boolean noCache, boolean throwOnError)
                    throws MalformedURLException, IOException, UnknownHostException
    {
        super(url, method, timeout, headers, body, contentType, certValidator);
        // These fields must be assigned before connect(), which reads config, verifyHostname and
        // the timeouts.
        this.config = config;
        this.verifyHostname = verifyHostname;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        this.noCache = noCache;
        this.throwOnError = throwOnError;
        connect();
    }

    @Override
    public void close () throws IOException
    {
        // The null check and reset make repeated close calls harmless.
        if (null != socket) {
            socket.close();
            socket = null;
        }
    }

    @Override
    protected void applyUrl(Url uo)
    {
        // The query is appended to the path, for example path "/a" and query "x=1" give "/a?x=1",
        // which is what the request line sends.
        url = uo.getUrl();
        port = uo.getPort();
        host = uo.getHost();
        path = uo.getPath();
        String qry = uo.getQuery();
        if (null != qry)
            path += "?" + qry;
        // -1 means the URL had no explicit port, so the scheme default is used.
        if (port == -1) {
            if (isSecure ()) {
                port = 443;
            } else
                port = 80;
        }
    }

    @Override
    public void sendRequest() throws IOException
    {
        // Through a ProxySocket the request line carries the absolute URL; a direct connection
        // sends only the path and query.
        String getpath = (socket instanceof ProxySocket) ? url : path;
        byte[] bodyData = getBody();

        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        String method = getMethod();
        if (null == method) {
            method = (null == bodyData) ? "GET" : "POST";
        }
        // The whole request is first assembled in memory and then written to the socket in a
        // single write.
        bao.write((method + " " + getpath + " HTTP/1.1\r\n")
                .getBytes (StandardCharsets.UTF_8));
        if (socket instanceof ProxySocket) {
            // Holds the credentials answered to a previous 407; buildAuthHeader may return null,
            // in which case nothing is added.
            byte[] buf = ProxySocket.buildAuthHeader(proxyAuthHeader);
            if (null != buf)
                bao.write (buf);
        }
        // The port appears in the Host header only when it is not the scheme default, for example
        // HTTPS on 8443 gives "Host: h:8443".
        if (port == (isSecure () ? 443 : 80))
            bao.write (("Host: " + host + "\r\n").getBytes (StandardCharsets.UTF_8));
        else
            bao.write (("Host: " + host + ":" + port + "\r\n").getBytes
                    (StandardCharsets.UTF_8));
        if (!this.noCache) {
            bao.write(("Cache-Control: no-cache" + "\r\n").getBytes(StandardCharsets.UTF_8));
            bao.write(("Pragma: no-cache" + "\r\n").getBytes(StandardCharsets.UTF_8));
        }

        if (null != headers) {
            // Caller headers are written verbatim after the built-in ones, with no check for
            // duplicates.
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                bao.write((entry.getKey() + ": " + entry.getValue() + "\r\n").
                        getBytes(StandardCharsets.UTF_8));
            }
        }

        bao.write(("User-Agent: ExampleVendor " + SecSignerVersion.describe() + "\r\n")
                .getBytes(StandardCharsets.UTF_8));
        // Closing after each response means every redirect or proxy retry needs a fresh socket
        // from connect().
        bao.write("Connection: close\r\n".getBytes(StandardCharsets.UTF_8));
        String contentType = getContentType();
        if (null != contentType)
            bao.write(("Content-Type: " + contentType + "\r\n")
                    .getBytes(StandardCharsets.UTF_8));
        // Content-Length is sent only when there is a body; an empty array sends 0.
        if (null != bodyData) {
            bao.write (("Content-Length: " + bodyData.length + "\r\n")
                    .getBytes (StandardCharsets.UTF_8));
        }
        // The blank line ends the header block, so the body bytes follow directly.
        bao.write("\r\n".getBytes(StandardCharsets.UTF_8));
        if (null != bodyData)
            bao.write (bodyData);
        outputStream.write (bao.toByteArray());
    }

    @Override
    public DocumentContent getResponse (boolean asStream) throws
            SecSignerException, IOException, SocketException, MalformedURLException, UnknownHostException
    {
        InputStream is = socket.getInputStream();
        // The read timeout is set before HttpResponse reads the status line from the stream.
        socket.setSoTimeout(getTimeoutMillis());
        response = new HttpResponse(is);

        // Check for errors
        boolean isError = false;

        int code = response.getStatusCode ();
        this.statusCode = code;

        // Only codes below 200 or from 300 to 499 set isError; for example 404 does, while 200 and
        // 503 do not.
        if (code < 200 || (code > 299 && code < 500)) {
            isError = true;

            // Check for redirects
            if (code == 301 || code == 302 || code == 303) {
                if (redirectsLeft <= 0) {
                    String msg = "URL " + url + " returned too many HTTP redirects.";
                    Logger.logError(msg);
                    throw new SecSignerException(code, msg);
                }
                redirectsLeft--;
                // Both spellings of the header are tried, and only the first value is used.
                String[] newLoc = response.getHeaderValues ("Location");
                if (null == newLoc)
                    newLoc = response.getHeaderValues ("location");
                if (null == newLoc) {
                    String msg = "URL " + url + " returned a HTTP-moved code, but no new location: "
                            + response.getReasonPhrase();
                    Logger.logWarning(msg);
                    throw new SecSignerException (code, msg);
                }

                String loc = newLoc[0];
                if (Url.hasScheme (loc)) {
                    url = loc;
                } else {
                    Logger.logTrace ("HTTP server did not return an absolute URL for the new location, but only " + loc);
                    // A relative location is resolved against the directory of the current path:
                    // "/a/b.html" with "c.html" gives "/a/c.html", while "/x" has its last slash
                    // at 0 and gives "/c.html".
                    if (!loc.startsWith ("/")) {
                        String existingPath = path;
                        int last = existingPath.lastIndexOf ('/');
                        if (0 < last) {
                            loc = existingPath.substring (0, last + 1) + loc;
                        }
                        else {
                            loc = "/" + loc;
                        }
                    }
                    boolean isHttps = isSecure ();
                    url = (isHttps ? "https" : "http") + "://"
                            + host + ":"
                            + port
                            + loc;
                }
                Logger.logTrace ("HTTP server returned a new location: " + url);
                // The old socket is closed before setUrl and connect open one to the new target;
                // the recursive call then reads the new response.
                socket.close ();
                setUrl (url);
                connect ();
                sendRequest ();

                // Calling myself recursively
                return getResponse (asStream);
            }

            // Check for 407 and store the proxy auth header
            if (code == 407 && socket instanceof ProxySocket) {
                // Tells authenticateProxy whether credentials were already sent, so it can tell a
                // first challenge from a rejected answer.
                boolean headerSent = null != proxyAuthHeader;
                String[] rawheader = response.getHeaderValues("Proxy-Authenticate");
                String fullHeader = null;
                if (null != rawheader) {
                    fullHeader = "Proxy-Authenticate: " + rawheader[0];
                }
                // The returned header is stored so that sendRequest on the fresh socket includes
                // it.
                proxyAuthHeader = ((ProxySocket)socket).authenticateProxy (fullHeader, headerSent);
                socket.close();
                connect ();
                sendRequest ();
                return getResponse (asStream);
            }
        }

        // Zeroing the budget means a later getResponse on this object that meets a redirect throws
        // at once.
        redirectsLeft = 0;

        String fileName = HttpMessage.parseFileName (response.getContentDisposition ());
        Logger.logTrace ("HTTP server suggested filename=" + fileName);
        String charset = response.getCharset ();
        Logger.logTrace ("HTTP server charset=" + charset);
        String contentType = response.getContentType();
        Logger.logTrace ("HTTP response content type=" + contentType);
        long length = response.getContentLength();
        // Declared lengths above 104857600 bytes are refused before anything is read.
        if (length > 100 * 1024 * 1024) {
            throw new SecSignerException ("HTTP response is longer than 100 MB.");
        }

        byte[] content = null;

        // Error bodies are buffered even in stream mode so they can be logged or replayed from
        // memory.
        if (!asStream || isError) {
            ByteArrayOutputStream w = null;
            // An unknown or zero length starts with a default buffer; otherwise the buffer is
            // presized to the declared length.
            if (length <= 0L)
                w = new ByteArrayOutputStream ();
            else
                w = new ByteArrayOutputStream ((int)length);
            response.readBody (is, w, true);
            content = w.toByteArray ();
            // An empty body becomes null, which also suppresses the error body log below.
            if (content.length == 0)
                content = null;
        }

        if (isError && throwOnError) {
            if (null != content && content.length > 0) {
                // Bodies longer than 10000 bytes are logged only by their size.
                Logger.logTrace ("HTTP request error body: " +
                        (content.length > 10000 ? content.length + " bytes long."
                                : new String (content, StandardCharsets.UTF_8)));
            }
            throw new SecSignerException(code, "HTTP request error: " + code + response.getReasonPhrase ()
            + " (URL: " + url + ")");
        }
    
        Long expectedLength = null;
        if (asStream) {
            // A buffered error body is replayed from memory; otherwise the caller reads straight
            // from the socket, which stays open until close().
            InputStream src = (isError && null != content) ? new ByteArrayInputStream (content) : is;
            return new StreamDocument (src, src.available (), expectedLength, charset, fileName,
                    contentType, isSecure () ? getCertificates () : null);
        }
        else
            return new DocumentContent (content, expectedLength, charset, fileName,
                    contentType, isSecure () ? getCertificates () : null);
    }

    @Override
    public String[] getResponseHeader(String name)
    {
        // The response is set only in getResponse, so this fails when called before it.
        Objects.requireNonNull (response, "Cannot query HTTP resonse headers since the request has not been sent to " +
                "the server.");
        return response.getHeaderValues (name);
    }

    private final void connect() throws UnknownHostException, IOException
    {
        Socket sc = null;
        // HTTPS connections are validated with the caller's CookieWriter or a new
        // HttpsCertValidator; any TlsException becomes an IOException and no socket is kept.
        if (isSecure ()) {
            try {
                sc = new TlsSocket (config, connectTimeout, readTimeout,
                        host, port, verifyHostname, host);
            } catch (TlsException ex)
            {
                Logger.logException (ex);
                throw new IOException ("Cannot open HTTPS socket: " + ex);
            }
            CookieWriter httpsCertValidator = getCertValidator();
            
            if (null != httpsCertValidator) {
                try {
                    httpsCertValidator.writeCookies(((TlsSocket)sc).getPeerCertificates(), host);
                } catch (TlsException ex) {
                    Logger.logException (ex);
                    throw new IOException ("Could not get the HTTPS server's certificate for validation: " + ex.getMessage());
                }
            } else {
                Logger.logTrace ("No HttpsCertificateValidator is set. Will use the default one.");
                try {
                    HttpsCertValidator hcv = new HttpsCertValidator();
                    hcv.writeCookies(((TlsSocket)sc).getPeerCertificates(), host);
                } catch (TlsException ex) {
                    Logger.logException (ex);
                    throw new IOException ("Could not get the HTTPS server's certificate for validation: " + ex.getMessage());
                }
            }
        }
        else {
            sc = ProxySocket.openConnection (host, port, false, getTimeoutMillis());
        }
        // The socket and its output stream are replaced together, since sendRequest writes to
        // outputStream.
        socket = sc;
        outputStream = sc.getOutputStream();
    }

    @Override
    public X509Cert[] getCertificates() throws IOException {
        if (!isSecure ()) 
            throw new IOException ("This connection does not use HTTPS.");
        // The cast holds because connect() builds a TlsSocket for every secure URL.
        TlsSocket s = (TlsSocket) socket;
        try {
            return s.getPeerCertificates();
        } catch (Exception ex) {
            throw new IOException ("Cannot get HTTPs server's certificate: " + ex.getMessage());
        }
    }

    public int getStatusCode() {
        return statusCode;
    }
}
