package welroren.secsignersigg;

import java.io.IOException;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import welroren.common.GeneralOptions;

/**
 * Sends a DER timestamp request over HTTP and returns the response only when its status, the value
 * from getSerialNumber and the echoed hash all match the request.
 */
public class TimeStampClient {

    /**
     * Create a TSA client.
     * @param httpClientFactory The factory passed to the HTTP requests.
     * @param connectTimeout The connect timeout.
     * @param readTimeout The read timeout.
     * @param options The general options.
     */
    public TimeStampClient(TlsClientSessionCache httpClientFactory,
        int connectTimeout, int readTimeout, GeneralOptions options) {
        this.options = options;
        this.httpClientFactory = httpClientFactory;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
    }

    /**
     * Request a timestamp.
     *
     * <p>This method sends a timestamp request to the
     * timestamp server.</p>
     *
     * @param request The DER encoded request.
     * @param hashToMatch The hash value this request seeks to timestamp.
     * @param nonce The request's nonce.
     * @param url The Timestamp Server URL.
     * @param username The username to connect with to the timestamp
     *   server. If null, no base authentication is performed.
     * @param password The password to connect with to the
     *   timestamp server. If null, no base authentication is performed.
     *
     * @return The timestamp response by the TSS.
     *
     * @throws welroren.secsignersigg.SecSignerException Something has gone wrong
     *   with either an incorrect timestamp or constructing
     *   the request or resolving the thrown upstream
     *   exception.
     */

    public TimeStampResponse2 requestTimeStamp(byte[] request,
        byte[] hashToMatch, BigInteger nonce, String url, String username,
        String password) throws SecSignerException {

        HttpClient httpClient = null;

        try {
            // The check ignores case and only tests the prefix, so both http and https pass. Any
            // other URL fails with code 316 before a client exists, so finally has nothing to
            // close.
            if (!url.toLowerCase().startsWith("http")) {
                throw new SecSignerException(316,
                    "Invalid timestamp server URL defined: " + url);
            }

            httpClient = createHttpClient(url, request, username, password,
                (null != options && options.isUseJdkUrlConnection()));

            httpClient.sendRequest();

            byte[] responseData;
            TimeStampResponse2 response;

            try {
                responseData = httpClient.getResponse(false).getContent();
            }
            catch (Exception e) {
                Logger.logException(e);
                throw new SecSignerException(313,
                    "Timestamp HTTP Request for " + url + " failed: " + e.getMessage());
            }

            // Only null content counts as empty here. A zero-length array goes on to the
            // TimeStampResponse2 parser.
            if (null == responseData) {
                throw new SecSignerException(313,
                    "The timestamp HTTP server at " + url +
                    " has answered with an empty response body. Maybe wrong password configured?");
            }

            Logger.logTrace("Received a response of " + responseData.length +
                " bytes from the timestamp server.");

            response = new TimeStampResponse2(responseData);
            // Under RFC 3161, status 1 (granted with modifications) is also nonzero and is
            // rejected here, while TimeStampToken.verify accepts both 0 and 1.
            if (response.getStatusCode() != 0) {
                throw new SecSignerException("Timestamp request failed: " + response);
            }

            BigInteger serNum = response.getSerialNumber();

            if (null == serNum) {
                throw new SecSignerException("TSP responder sent no nonce.");
            }

            // This ties the response to this request's nonce. A missing value and a different
            // value fail with separate messages.
            if (!nonce.equals(serNum)) {
                throw new SecSignerException("TSP responder sent wrong nonce.");
            }

            // Check the hash the server has returned.
            byte[] echoedHash = response.getTstInfo().getHashedMessage();
            // Arrays.equals is true when both arrays are null. Otherwise it fails on any
            // difference in length or bytes.
            if (!Arrays.equals(hashToMatch, echoedHash)) {
                throw new SecSignerException("TSP responder sent wrong message hash.");
            }

            return response;
        }
        catch (SecSignerException sse) {
            throw sse;
        }
        catch (Exception e) {
            Logger.logException(e);
            throw new SecSignerException("TSP error: " + e);
        }
        finally {
            // httpClient is still null if the URL check or client creation threw. A close failure
            // is only logged, so it never replaces the returned response or the exception already
            // in flight.
            if (null != httpClient) try {
                httpClient.close();
            }
            catch (Exception e) {
                Logger.logWarning("HTTP client for a timestamp request could not be closed: "
                    + e.getMessage());
                // Ignore this exception, only used for resource cleanup.
            }
        }
    }

    private final HttpClient createHttpClient(String url, byte[] data,
        String username, String password, boolean fUseJdkUrlConnection)
        throws SecSignerException, IOException, MalformedURLException {

        int readTimeout = options.getOcspReadTimeout();
        Map<String, String> additionalHeaders = null;

        // The header is added when either credential is set; Java concatenation turns a null
        // partner into the text "null". With standard Base64, "user" and "pw" give "Basic
        // dXNlcjpwdw==".
        if (null != username || null != password) {
            String usernamePasswordCombination = username + ':' + password;
            additionalHeaders = new HashMap<String, String>();
            String b64Auth = "Basic " + (new String(Base64Codec.encode(usernamePasswordCombination.
                    getBytes(StandardCharsets.UTF_8), false)));
            additionalHeaders.put("Authorization", b64Auth);
        }

        return fUseJdkUrlConnection ?
            new TimeStampHttpPost(url, readTimeout, additionalHeaders, data) :
            new TimeStampHttpRequest(url, httpClientFactory,
                connectTimeout, this.readTimeout, readTimeout, additionalHeaders, data);
    }

    // PRIVATE DATA

    private GeneralOptions options;
    private TlsClientSessionCache httpClientFactory;
    private int connectTimeout;
    private int readTimeout;
}
