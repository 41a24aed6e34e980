/*
 * Runs HTTP(S) requests through the JDK's HttpURLConnection, with a helper thread so the caller
 * waits no longer than the timeout. configureConnection builds the connection from the current
 * URL: it sets or clears the JVM proxy properties, installs an SSL socket factory with an optional
 * client key store and a trust manager that defers to the certificate validator, adds headers, and
 * opens the body stream when a body exists. The constructor runs configureConnection and
 * sendRequest writes the body. getResponse then starts a ConnectThread that connects, reads and
 * reports back through setResult or setError before notifying. A 407 rebuilds the connection with
 * proxy credentials and recurses.
 */
package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

import welroren.http.TCPHostPort;

public class UrlConnectionHttpConnection extends HttpClient
{
    /**
     * Set by applyUrl and read by configureConnection, the trust manager and the helper thread.
     */
    private URL url;
    private HttpURLConnection connection;
    /**
     * Non-null only when a body exists; sendRequest writes and closes it.
     */
    private OutputStream requestBody;

    private String proxyHost;
    private int proxyPort;
    /**
     * Username at index 0 and password at index 1, filled after a 407 and turned into a Basic
     * Proxy-authorization header.
     */
    private String[] proxyCredentials;
    /**
     * responseBody and responseStream are filled by the helper thread; on success exactly one of
     * them is non-null, depending on stream mode.
     */
    private byte[] responseBody;
    private InputStream responseStream;
    private X509Cert[] certificates;
    /**
     * Written by the helper thread and cleared each time a ConnectThread is created, so a failure
     * from an earlier attempt is not reported again.
     */
    private IOException error;
    private KeyStoreWithPassword keyStoreConfig;

    /**
     * Opens an HTTP connection to the given URL.
     * 
     * @param url
     *            An absolute HTTP or HTTPS URL.
     */
    public UrlConnectionHttpConnection (String url, int timeout, 
            Map<String, String> headers, byte[] body, String contentType,
            CookieWriter certValidator)
                    throws MalformedURLException, IOException, SecSignerException
    {
        // Uses GET and no client key store.
        this(url, "GET", timeout, headers, body, contentType, null, certValidator);
    }

    /**
     * Opens an HTTP(S) connection to the given URL. If the URL is HTTPS, the connection 
     * uses the given key store (may be null).
     * 
     * @param method The HTTP method.
     * @param url An absolute http or https URL.
     */
    public UrlConnectionHttpConnection(String url, String method, int timeout, 
            Map<String, String> headers, byte[] body, String contentType,
            KeyStoreWithPassword keyStoreConfig, CookieWriter certValidator)
                    throws MalformedURLException, IOException, SecSignerException,
                    UnknownHostException
    {
        super(url, method, timeout, headers, body, contentType, certValidator);
        // Must be set before configureConnection, which reads it when building the SSL context.
        this.keyStoreConfig = keyStoreConfig;
        configureConnection();
    }
    
    /**
     * Does nothing; the HttpURLConnection is neither disconnected nor its streams closed here.
     */
    @Override
    public void close () 
    {
    }

    @Override
    protected void applyUrl(Url uo) throws MalformedURLException
    {
        // Throws MalformedURLException when the parsed URL cannot be turned into a java.net.URL.
        url = new URL(uo.getUrl());
    }
    
    @Override
    public void sendRequest() throws IOException
    {
        byte[] body = getBody();
        // Closing the stream ends the body; without a body nothing is written, and the helper
        // thread opens the exchange.
        if (null != body) {
            requestBody.write(body);
            requestBody.close();
        }
    }

    /**
     * addRequestProperty adds a value rather than replacing one, so a repeated name is sent with
     * several values; connection must already exist.
     */
    public void addHeader (String name, String value) {
        connection.addRequestProperty(name, value);
    }

    /**
     * Called from the helper thread before it notifies the waiting getResponse.
     */
    private final void setResult(byte[] buf, InputStream str, X509Cert[] certs) {
        this.responseBody = buf;
        this.responseStream = str;
        this.certificates = certs;
    }
    
    /* This is called from the helper thread, not from the user thread. */
    final void setError (IOException ex) {
        this.error = ex;
    }
    
    /* I don't close the connection ever */
    @Override
    public synchronized DocumentContent getResponse (boolean asStream) throws
            SecSignerException, IOException, UnknownHostException, InterruptedIOException
    {
        // The helper thread connects and reads; this thread waits at most for the timeout.
        ConnectThread helperThread = new ConnectThread(this, url.getHost(), asStream);
        // The synchronized method holds the monitor until wait releases it, so the helper's
        // synchronized notify cannot be issued before the wait starts; a timeout of 0 makes
        // Object.wait block until notified.
        helperThread.start();

        try {
            wait (getTimeoutMillis());
        } catch (InterruptedException ex) {
            // An interruption is only logged; the checks below then decide between result, error
            // and timeout.
            Logger.logWarning("HttpClientWithURLConnection.getResponse() wait interrrupted: "
                    + ex.getMessage());
        }

        if (null != error) {
            // The status code is read back from the connection, since the stored error carries no
            // status.
            int code = connection.getResponseCode();
            // Check for 407 and store the proxy auth header
            if (407 == code) {
                // True when credentials were already sent, letting getProxyHeaders tell a first
                // challenge from a rejected one.
                boolean headerSent = null != proxyCredentials;
                String authHeader = connection.getHeaderField("Proxy-Authenticate");
                if (null != authHeader) {
                    authHeader = "Proxy-Authenticate: " + authHeader;
                }
                // New credentials, a rebuilt connection and a resent body precede the recursive
                // call, which starts a new helper thread.
                proxyCredentials = ProxySocket.getProxyHeaders(proxyHost, proxyPort, authHeader, headerSent);
                configureConnection();
                sendRequest();
                return getResponse(asStream);
            }
            // For these two cases the exception message is left out of the text, and the error is
            // still attached as the cause.
            if (error instanceof FileNotFoundException
                    || url.toString().equals(error.getMessage())) {
                throw new SecSignerException(code, "HTTP URLConnection request error: " + code
                        +", resp msg: '" + connection.getResponseMessage() + "' (URL: " + url + ")", error);
            }
            throw new SecSignerException(code, "HTTP URLConnection request error: " + code + ", resp msg: '" 
                    + connection.getResponseMessage() + "' (URL: " + url + ") : "
                    + error.getMessage(), error);
        }

        // Neither result set means the wait ended before the helper finished; the daemon helper
        // thread may still be running.
        if (null == responseBody && null == responseStream) {
            throw new InterruptedIOException ("getResponse timed out");
        }
        
        String contentType = connection.getContentType();
        // The charset is parsed from the Content-Type header, for example "text/html;
        // charset=UTF-8".
        String charset = HttpMessage.parseCharset(contentType);
        Logger.logTrace ("URLConn HTTP server charset=" + charset);
        String fileName = HttpMessage.parseFileName(
                connection.getHeaderField("Content-Disposition"));
        Logger.logTrace ("URLConn HTTP server suggested filename=" + fileName);
        
        Long expectedLength = null;

        if (asStream) {
            // available() only gives the bytes readable without blocking, so it serves as a size
            // hint.
            return new StreamDocument(
                    responseStream, responseStream.available(), expectedLength, charset,
                    fileName, contentType, certificates);
        } else {
            return new DocumentContent(responseBody, 
                    expectedLength, charset, fileName, contentType, certificates);
        }
    }

    @Override
    public String[] getResponseHeader(String name)
    {
        // The value is wrapped in a one-element array for the HttpClient contract, or null when
        // the header is absent.
        String field = connection.getHeaderField(name);
        if (null == field)
            return null;
        return new String[] {field};
    }

    
    protected void configureConnection()
            throws UnknownHostException, IOException, SecSignerException, ProtocolException 
    {
        // Get the proxy, if any
        Logger.logTrace("Using URLConnection to connect to " + url);
        // When ProxySocket's own proxy is enabled the system properties are left alone; otherwise
        // the first proxy for the host is written into the JVM-wide properties, which also affect
        // other URLConnections in the process.
        if (ProxySocket.isProxyEnabled()) {
            Logger.logInfo("Will not alter the Java proxy system properties regardless of my own proxy settings.");
        }
        else {
            TCPHostPort[] proxies = ProxySocket.getProxies (url.getHost());
            if (null != proxies && proxies.length > 0) {
                TCPHostPort p = proxies[0];
                Logger.logTrace ("Using URLConnection with proxy " + p);
                proxyHost = p.getHostName();
                proxyPort = p.getPort();
                System.setProperty ("http.proxyHost", proxyHost);
                System.setProperty ("https.proxyHost", proxyHost);
                System.setProperty ("http.proxyPort", Integer.toString(proxyPort));
                System.setProperty ("https.proxyPort", Integer.toString(proxyPort));
            }
            else {
                Logger.logTrace("Using URLConnection without proxy.");
                // With no proxy, values left over from an earlier request are removed.
                System.clearProperty("http.proxyHost");
                System.clearProperty("https.proxyHost");
                System.clearProperty("http.proxyPort");
                System.clearProperty("https.proxyPort");
            }
        }

        // Get the socket factory for client authentication, if required.
        SSLSocketFactory ssf = null;
        if (isSecure()) {
            try {
                // Stays null when no key store is configured, so no client certificate of this
                // store is offered.
                KeyManager[] km = null;
                if (null != keyStoreConfig) {
                    Logger.logTrace("Setting the authentication key store for TLS client authentication with the URLConnection class.");
                    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                    // The same password string unlocks the key store and its keys.
                    kmf.init(keyStoreConfig.getKeyStore(), keyStoreConfig.getPassword().toCharArray());
                    km = kmf.getKeyManagers();
                }

                SSLContext sslContext = SSLContext.getInstance("TLS");
                // Trust manager that hands the server's chain to the certificate validator.
    
                TrustManager[] tm = new TrustManager[] { new ValidatingTrustManager() };
                // A null SecureRandom lets the SSL context pick its default source.
                sslContext.init(km, tm, null);
                ssf = sslContext.getSocketFactory();
                
            } catch (Exception ex) {
                Logger.logException (ex);
                // Any failure while building the context aborts the request with a
                // SecSignerException.
                throw new SecSignerException("Cannot init Java's SSL context: " + ex.getMessage());
            }
        }
        
        // openConnection does not connect yet; the helper thread does that in getResponse.
        URLConnection conn = url.openConnection();
        if (!(conn instanceof HttpURLConnection))
            throw new IOException ("The URLConnection instance is of type "
                    + conn.getClass().getName() + " instead of the expected java.net.URLConnection."
                +" Cannot proceed with the HTTP request to " + url);
        connection = (HttpURLConnection) conn;

        if (isSecure()) {
            if (connection instanceof HttpsURLConnection) {
                HttpsURLConnection huc = (HttpsURLConnection) connection;
                // Without this factory the JDK's own chain validation would apply instead of
                // ValidatingTrustManager.
                huc.setSSLSocketFactory(ssf);
            }
            else
                Logger.logWarning("The HttpURLConnection instance is of type "
                        + connection.getClass().getName()
                        + " instead of the expected javax.net.ssl.HttpsURLConnection."
                        + " Hence, cannot disable the JDK's https certificate chain validation.");
        }

        if (proxyCredentials != null) {
            String username = proxyCredentials[0];
            String password = proxyCredentials[1];
            if (username != null || password != null) {
                // For example "u" and "p" become "u:p", sent as "Basic dTpw".
                String credentials = username + ":" + password;
                connection.setRequestProperty("Proxy-authorization", "Basic " + new String(Base64Codec.encode(credentials.getBytes(StandardCharsets.UTF_8), false), StandardCharsets.UTF_8));
            }
        }

        // Caller headers are added after this one, so a caller User-Agent adds a second value.
        addHeader ("User-Agent", "ExampleVendor " + SecSignerVersion.describe());

        if (null != headers) {
            headers.forEach(this::addHeader);
        }

        byte[] body = getBody();
        // Output is enabled only when there is a body to send.
        connection.setDoOutput(null != body);
        if (null != getMethod()) {
            // A null method leaves the connection's default, GET.
            connection.setRequestMethod(getMethod());
        }
        String contentType = getContentType();
        if (null != contentType) {
            connection.setRequestProperty ("Content-Type", contentType);
        }
        if (null != body) {
            // Requested last, after all request properties are set, because the output stream is
            // what sendRequest writes the body into.
            requestBody = connection.getOutputStream();
        }
    }
    
    @Override
    public X509Cert[] getCertificates() throws IOException {
        if (!isSecure()) 
            throw new IOException ("This URL connection does not use HTTPS.");
        if (!(connection instanceof HttpsURLConnection))
            throw new IOException ("The HttpURLConnection instance is of type "
                 + connection.getClass().getName()
                 + " instead of the expected javax.net.ssl.HttpsURLConnection."
                 + " Hence, cannot get the HTTPS server's certificate from it.");
        HttpsURLConnection huc = (HttpsURLConnection) connection;
        try {
            Certificate[] certs = huc.getServerCertificates();
            // Each certificate is converted through its DER encoding into X509Cert.
            X509Cert[] cr = new X509Cert[certs.length];
            for (int i = 0; i < certs.length; i++) {
                cr[i] = new X509Cert(certs[i].getEncoded());
            }
            return cr;
        } catch (Exception ex) {
            Logger.logException(ex);
            throw new IOException ("Cannot get HTTPS server's certificate from URLConnection: " + ex.getMessage());
        }
    }

    /**
     * Replaces JDK chain validation with the CookieWriter validator; one instance is created per
     * configureConnection call.
     */
    class ValidatingTrustManager extends X509ExtendedTrustManager {
        /**
         * Once a chain has passed, later checks on the same instance return at once.
         */
        boolean validated;

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
            // Client checks are routed to the server check, so both use the same validator.
            checkServerTrusted(chain, authType);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket)
                throws CertificateException {
            checkClientTrusted(chain, authType);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
                throws CertificateException {
            checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
            checkServerTrusted(chain, authType, (Socket) null);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain,
                String authType, Socket socket) throws CertificateException {
            if (validated) {
                return;
            }
            
            CookieWriter hcv = getCertValidator();
            if (null == hcv) {
                Logger.logTrace("No HttpsCertificateValidator is set. Will use the default one.");
                hcv = new HttpsCertValidator();
            }
            
            // A certificate that fails to encode or parse aborts the handshake with a
            // CertificateException.
            X509Cert[] chain2 = new X509Cert[chain.length];
            for (int i = 0; i < chain.length; i++) {
                try {
                    chain2[i] = new X509Cert(chain[i].getEncoded());
                } catch (Exception ex) {
                    Logger.logException(ex);
                    throw new CertificateException ("Could not parse the HTTPS server's certificate: " + ex.getMessage());
                }
            }
            
            // A fixed placeholder host is passed when the URL is not yet set.
            String host = UrlConnectionHttpConnection.this.url == null ?
                    "servers.hostname.is.unknown" : UrlConnectionHttpConnection.this.url.getHost();
            
            try {
                // A rejection from the validator comes as an IOException and is turned into a
                // CertificateException, which fails the handshake.
                hcv.writeCookies(chain2, host);
            } catch (IOException e) {
                Logger.logException(e);
                throw new CertificateException(
                        "The HTTPS server's certificate is not acceptable: " + e.getMessage());
            }
            // Only a chain that passed the validator skips later checks.
            validated = true;
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType,
                SSLEngine engine) throws CertificateException {
            checkServerTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // The empty list means no issuer hints are given to the server.
            return new X509Certificate[0];
        }
    }

    /**
     * Connects and reads off the caller's thread; as a daemon it cannot keep the JVM alive if
     * getResponse has already given up.
     */
    class ConnectThread extends Thread {
        private UrlConnectionHttpConnection owner;
        private String host;
        private boolean streaming;

        public ConnectThread (UrlConnectionHttpConnection owner, String host, boolean streaming) {
            setDaemon(true);
            this.owner = owner;
            this.host = host;
            this.streaming = streaming;
            // Clears the outer instance's error before the thread starts, so only this attempt's
            // failure is seen.
            error = null;
        }

        @Override
        public void run() {
            try {
                connection.connect();
                // Forces the status line to be read before the certificates are taken.
                connection.getResponseCode();
                // The certificates are taken now, while the connection still has its TLS session.
                X509Cert[] certs = isSecure() ? getCertificates() : null;

                // getInputStream throws for 4xx and 5xx statuses, so those reach getResponse as
                // errors.
                InputStream stream = connection.getInputStream();
                // -1 means the length is unknown, so the copy runs to the end of the stream
                // instead.
                int contentLength = connection.getContentLength();
                if (streaming) {
                    // In stream mode the body is handed over unread, and the caller reads it.
                    owner.setResult(null, stream, certs);
                }
                else {
                    ByteArrayOutputStream bao = new ByteArrayOutputStream();
                    if (contentLength >= 0) {
                        StreamUtils.copyStreamLimited(stream, bao, contentLength);
                    } else {
                        StreamUtils.copyStream(stream, bao);
                    }
                    owner.setResult(bao.toByteArray(), null, certs);
                }
            }
            catch (IOException ex) {
                // I/O failures, including those raised for error statuses, reach getResponse
                // through setError.
                owner.setError(ex);
            }
            // notify needs the owner's monitor; if getResponse already timed out, no thread is
            // waiting and the notify has no effect.
            synchronized (owner) {
                owner.notify();
            }
        }
    }
}
