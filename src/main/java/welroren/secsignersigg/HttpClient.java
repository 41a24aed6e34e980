/*
 * Base for an HTTP request object that stores the method, body, content type, headers, timeout and
 * a CookieWriter for certificate checks, while subclasses perform the transport. The constructor
 * validates the URL scheme through setUrl, which records whether TLS is used and hands a parsed
 * Url to applyUrl. httpRequest picks one of two subclasses, calls sendRequest and then
 * getResponse, and returns the response.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Map;

public abstract class HttpClient {

    private boolean https;

    /**
     * Timeout in milliseconds, converted from the seconds given to the constructor.
     */
    private int timeoutMillis;

    private byte body[];

    private String method;

    private String contentType;

    protected Map<String, String> headers;

    private CookieWriter certValidator;

    // Constructor:
    protected HttpClient(final String url,
            final String method,
            final int timeout,
            final Map<String, String> headers,
            final byte body[],
            final String contentType,
            final CookieWriter certValidator)
            throws MalformedURLException, IOException {

        this.body = body;
        this.method = method;
        // Seconds become milliseconds, e.g. 30 becomes 30000; values above 2147483 seconds
        // overflow int.
        this.timeoutMillis = timeout * 1000;
        this.contentType = contentType;
        this.headers = headers;
        this.certValidator = certValidator;

        // Called last, so applyUrl runs after this class's fields are already assigned.
        setUrl(url);
    }

    // Business methods:
    public abstract void close() throws IOException;

    protected void setUrl(String newUrl) throws MalformedURLException {

        if (newUrl == null) {
            throw new MalformedURLException("URL is null.");
        }
        String ju = newUrl.toLowerCase();
        if (ju.startsWith("https:")) {
            https = true;
        } else if (ju.startsWith("http:")) {
            https = false;
        } else {
            throw new MalformedURLException("URL not valid: " + newUrl);
        }
        applyUrl(new Url(newUrl));
    }

    protected abstract void applyUrl(Url url) throws MalformedURLException;

    protected String getContentType() {
        return contentType;
    }

    protected String getMethod() {
        return method;
    }

    public abstract void sendRequest() throws IOException;

    /**
     * Reads the HTTP response.
     */
    public abstract DocumentContent getResponse(final boolean bufferContent)
            throws SecSignerException, IOException;

    public abstract String[] getResponseHeader(String name);

    protected boolean isSecure() {
        return https;
    }

    protected int getTimeoutMillis() {
        return timeoutMillis;
    }

    protected byte[] getBody() {
        return body;
    }

    public static DocumentContent httpGet(final String url, final boolean current, final TlsClientSessionCache tls,
                                          final int timeout, final int afterSslSuccessKeepAliveForSeconds,
                                          final boolean doBuffering)
            throws IOException, SecSignerException {
        // A GET sends no headers, body or content type, passes no certificate validator, and asks
        // getResponse not to read the content.
        return httpRequest(url, "GET", null, null, null, false, current, tls, timeout, afterSslSuccessKeepAliveForSeconds, null, doBuffering);
    }
    
    public static DocumentContent httpRequest(final String url,
                                          final String method,
                                          final Map<String, String> headers,
                                          final byte body[],
                                          final String contentType,
                                          final boolean readContent,
                                          final boolean current,
                                          final TlsClientSessionCache tls,
                                          final int timeout,
                                          final int afterSslSuccessKeepAliveForSeconds,
                                          final CookieWriter certValidator,
                                          final boolean noBuffering)
            throws IOException, SecSignerException, MalformedURLException {

        Logger.logVerbose("HTTP " + method + " " + url);
        // This fixed ten-second minimum connect timeout is passed to both connection types.
        int minConnectTimeoutMillis = 10000; // 10 seconds
        // current selects the URLConnection-based client, which gets no TLS session cache,
        // timeout, keep-alive or buffering flag; otherwise the socket client receives all of them.
        HttpClient connection = 
                current ? new UrlConnectionHttpConnection(url, method,
                        minConnectTimeoutMillis, headers, body, contentType, null, certValidator)
                        : new SocketHttpConnection(url, method, tls,
                        timeout, afterSslSuccessKeepAliveForSeconds,
                        certValidator, true, minConnectTimeoutMillis, headers, body, contentType, noBuffering);

        // The request must be sent before getResponse reads the reply.
        connection.sendRequest();

        return connection.getResponse(readContent);
    }

    // Abstract business methods:
    public abstract X509Cert[] getCertificates() throws IOException;

    protected CookieWriter getCertValidator() {
        return certValidator;
    }
}
