/*
 * Builds the API's request transport from secpki.properties: the constructor loads the options
 * once and hands a TLS sender to SecPKIApiIntern, whose request methods then pass through
 * sendRequest. The sender tries the configured servers in index order, writing each request as one
 * gzipped serialized object and reading one object back. The first server that answers ends the
 * loop; if every server fails, the last failure becomes a SecPKIApiException with status 102.
 */
package welroren.secpki.api;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.Socket;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.SSLSocketFactory;

import welroren.common.PropertyUtil;
import welroren.http.TCPHostPort;
import welroren.sec.SecPKIRequestSender;
import welroren.secsignersigg.Logger;

/**
 * Client API of the SecPKI server for applications. The servers are read from the file
 * secpki.properties in the working directory (see {@link SecPkiApiOptions}); the requests go to
 * them one after the other, as serialized Java objects over TLS, until one answers.
 */
public class SecPKIApi extends SecPKIApiIntern {

    public static final String PROPERTIES_FILE = "secpki.properties";

    public SecPKIApi() throws SecPKIApiException {
        // The options are read before the superclass is built, so a missing or unreadable file
        // fails the construction and no API object exists.
        super(new TlsRequestSender(loadOptions()));
    }

    private static SecPkiApiOptions loadOptions() throws SecPKIApiException {
        SecPkiApiOptions options = new SecPkiApiOptions();
        try {
            options.initWithProperties(new PropertyUtil(PROPERTIES_FILE));
        }
        catch (IOException e) {
            // A read failure gets status 102, the same status sendRequest uses when no server
            // answers.
            throw new SecPKIApiException(102, "Could not read " + PROPERTIES_FILE + ": " + e.getMessage());
        }
        return options;
    }

    /**
     * Sends the requests as gzipped serialized Java objects over TLS, the format the SecPKI server
     * reads from its socket.
     */
    private static class TlsRequestSender implements SecPKIRequestSender {

        private final SecPkiApiOptions options;

        TlsRequestSender(SecPkiApiOptions options) {
            this.options = options;
        }

        @Override
        public Serializable sendRequest(SecPKIRequest request) throws SecPKIApiException {
            // The caller's request object is changed in place: a request without an organisation
            // short name gets the configured one before it is serialized.
            if (null == request.getOrgShortName()) {
                request.setOrgShortName(options.getOrgShortName());
            }
            // Holds the text of the last failure; if index 0 has no host, the loop never runs and
            // this text is thrown.
            String message = "No SecPKI server configured in " + PROPERTIES_FILE + ".";
            // Servers are numbered from 0: the first index without a host ends the list, so a host
            // configured after such a gap is never tried.
            for (int i = 0; null != options.getSecAppServer(i); i++) {
                String host = options.getSecAppServer(i);
                int port = options.getSecAppServerPort(i);
                try (Socket socket = SSLSocketFactory.getDefault().createSocket(host, port)) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    // The object is serialized into memory first, and closing oos writes the gzip
                    // trailer, so the server receives a complete gzip stream in a single write.
                    ObjectOutputStream oos = new ObjectOutputStream(new GZIPOutputStream(bytes));
                    oos.writeObject(request);
                    oos.close();
                    OutputStream out = socket.getOutputStream();
                    out.write(bytes.toByteArray());
                    out.flush();
                    // The ObjectInputStream constructor already reads the stream header, so this
                    // blocks until the server starts to answer; try-with-resources closes the
                    // socket only after the object has been read.
                    ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new BufferedInputStream(socket.getInputStream())));
                    return (Serializable) in.readObject();
                }
                catch (IOException | ClassNotFoundException e) {
                    // A send or read failure on one server is logged and the loop moves on to the
                    // next server.
                    message = "Request could not be sent to server " + i + " (" + host + ":" + port + "): " + e.getMessage();
                    Logger.logError(message);
                }
            }
            throw new SecPKIApiException(102, message);
        }

        @Override
        public TCPHostPort getFirstConfiguredSecPkiServer() {
            // Only index 0 is consulted; null when no server is configured.
            String host = options.getSecAppServer(0);
            return null == host ? null : new TCPHostPort(host, options.getSecAppServerPort(0));
        }
    }
}
