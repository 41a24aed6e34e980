/*
 * Answers proxy-related lookups from stored settings and options, creating its heavier helpers
 * lazily and caching them in fields for all later calls. getContext builds the ProxyContext once
 * and loads its CA certificate store. loadCa builds a CertificateChainValidator over that store.
 * createDbHandler builds an OcspChecker from the context's connection settings, the cached
 * TlsClientSessionCache and the TLS version bounds in options. Host and credential lookups answer
 * from prepared fields, and the status methods report fixed or option-driven values.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.util.Hashtable;

import welroren.common.GeneralOptions;
import welroren.http.TCPHostPort;

/**
 * Configuration for the connection to a proxy.
 */
public class ProxyConfiguration implements DbHandlerFactory, ServerPool {
    private ResourceJar settings;
    private GeneralOptions options;

    private TCPHostPort[] proxyHosts;
    private Hashtable<TCPHostPort, String[]> proxyCredentials;

    private ProxyContext context;
    private CertificateChainValidator signatureService;
    private OcspChecker tlsConnector;
    private TlsClientSessionCache trustStore;

    /**
     * organizationId and dbConn are ignored, so every caller shares the one validator; the message
     * language is set only when it is first created.
     */
    @Override
    public CertificateChainValidator loadCa(Long organizationId, Connection dbConn) {
        if (null == signatureService) {
            CaCertStore caCertStore = getContext().loadCaCertStore();
            signatureService = new CertificateChainValidator(caCertStore);
            CertificateMessages.setLanguage(options.getLanguage());
        }
        return signatureService;
    }

    private final ProxyContext getContext() {
        if (null == context) {
            context = new ProxyContext(settings);
            context.loadCaCertStore();
        }
        return context;
    }

    /**
     * dbConn is ignored; the first call builds the checker and later calls return the same
     * instance.
     */
    @Override
    public OcspChecker createDbHandler(Connection dbConn) {
        if (null == tlsConnector) {
            tlsConnector = new OcspChecker(getContext().getConnectionSettings(), trustStore,
                    options.getTlsMinVersionMinor(), options.getTlsMaxVersionMinor(),
                    options);
        }
        return tlsConnector;
    }

    /**
     * The host argument is ignored; the same configured array is returned for every host.
     */
    @Override
    public TCPHostPort[] lookupHosts(String host) {
        return proxyHosts;
    }

    @Override
    public String[] queryValues(TCPHostPort hostPort, String realm) {
        String[] answer = proxyCredentials.get(hostPort);
        // A missing name is only logged; the array is still returned unchanged.
        if (null == answer[0]) {
            Logger.logWarning("HTTP proxy asks for name and password, but none are defined in property file.");
        }
        
        return answer;
    }

    @Override
    public void registerPath(TCPHostPort hostPort, String realm) throws SecSignerException {
        // Every call fails with code 422, whatever host and realm are passed.
        throw new SecSignerException(422, "No or wrong password for proxy configured in property file."); //$NON-NLS-1$
    }

    @Override
    public boolean isAvailable() {
        return options.isProxyMaintainSystemProperties();
    }

    
    /**
     * Always disabled.
     */
    @Override
    public boolean isEnabled() {
        return false;
    }
    
    @Override
    public boolean isValid() {
        return false;
    }
}
