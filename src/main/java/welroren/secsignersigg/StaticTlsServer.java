/*
 * Serves TLS with certificate chains loaded from numbered server config entries or added later
 * from raw key material. Each chain is indexed under every DNS name in its certificate.
 * getTicketDecryptor picks a chain from the client's server name, falling back to wildcard names
 * and then to the first name in sorted order. selectAlpnProtocol accepts the ACME protocol ID only
 * for the single DNS name set through setAcmeDnsName.
 */
package welroren.secsignersigg;

import java.util.Arrays;
import java.util.TreeMap;

import welroren.cryptolib.SoftKey;

/**
 * TLS server static authentication implementation.
 */
public class StaticTlsServer extends TlsSessionCache
{
    /**
     * Returned by selectAlpnProtocol and compared byte for byte with the client's offered protocol
     * ID.
     */
    private static final byte[] ACME_PROTOCOL_ID = { 97, 99, 109, 101, 45, 116, 108, 115, 47, 49 };
    /**
     * Sorted by name so firstEntry gives a fixed default chain; a chain appears once per DNS name,
     * and a later chain replaces an earlier one for the same name.
     */
    private TreeMap<String, TlsCryptoAdapter> chainsByName;
    /**
     * Null turns ALPN selection off, so selectAlpnProtocol returns null.
     */
    private String acmeDnsName;

    public StaticTlsServer( RequestContext context, SecureRandomSource rnd, long ticketLifetimeMillis ) throws ServiceException
    {
        super( rnd, ticketLifetimeMillis );
        this.chainsByName = new TreeMap<>();

        try
        {
            final ServerConfig storage = context.getSettings();
            int n = 0;
            ChainNameSource nameSource;
            // Reads entries with index 0, 1, 2 and so on until the key file name for an index is
            // missing; with key files for indexes 0 and 1, n ends at 2.
            while( true )
            {
                nameSource = new ChainNameSource( storage, n );
                if( null == storage.getTlsServerKeyFileName( n ) )
                    break;
                final SoftCertKeyStore cert = new SoftCertKeyStore( nameSource,
                    storage.getTlsServerKeyFileName( n ), null, storage.getTlsServerKeyPassword( n ) );
                addChain( cert );
                n++;
            }
            // Zero chains is only a warning; getTicketDecryptor throws later unless chains are
            // added through addChainFromKey.
            if( 0 == n )
                Logger.logWarning( "No server key filename specified. Expected if Let's Encrypt used. Otherwise check for missing properties." );
            Logger.logInfo( "Static TLS server certificate chain configuration finished with " + n + " chains." );
        }
        catch( final Exception e )
        {
            Logger.logException( e );
            // Any failure, including one in a later chain, makes the whole construction fail, with
            // only the message carried over.
            throw new ServiceException( "TLS server authentication not possible: " + e.getMessage() );
        }
    }


    /**
     * Registers one adapter under every DNS name of the signature certificate, so all those names
     * share the same chain.
     */
    private final void addChain( SoftKeyReader chainConfig )
    {
        final String[] names = chainConfig.getSignatureCert().getDnsNames();
        Logger.logInfo( "Loaded a TLS server certificate and private key for DNS names " + Arrays.asList( names ) + "." );
        final TlsCryptoAdapter chain = new TlsCryptoAdapter( chainConfig );
        for( final String name : names )
            this.chainsByName.put( name, chain );
    }


    /**
     * Adds a chain at runtime from raw key bytes and a certificate chain, indexed by the DNS names
     * in its certificate like the configured chains.
     */
    public void addChainFromKey( byte[] key, byte[][] chain, String alias ) throws SecSignerException
    {
        final SoftKeyReader chainConfig = new SoftKeyReader( new SoftKey( key, chain ), alias, RequestContext.getRandom() );
        addChain( chainConfig );
    }


    @Override
    public TlsTicketDecryptor getTicketDecryptor( String serverName ) throws TlsException
    {
        TlsCryptoAdapter selected = null;

        if( this.chainsByName.isEmpty() )
            throw new TlsException( "TLS server authentication not possible, because no TLS server certificate was configured." );

        if( null != serverName )
        {
            String candidate = serverName.toLowerCase();

            while( true )
            {
                Logger.logTrace( "Looking for a TLS server certificate chain with CN=\"" + candidate + "\"." );
                selected = this.chainsByName.get( candidate );

                if( null == selected )
                {
                    // fall back to a wildcard name one domain level up
                    if( candidate.startsWith( "*." ) )
                        candidate = candidate.substring( 2 );
                    final int pos = candidate.indexOf( '.' );
                    // A dot at position 0 or no dot at all ends the search without a match.
                    if( 0 < pos )
                    {
                        candidate = "*" + candidate.substring( pos );
                        continue;
                    }
                }
                break;
            }

            if( null == selected )
            {
                Logger.logVerbose( "No TLS server certificate chain found matching the DNS name '" + serverName +
                        "' indicated by the client. Using the default chain instead." );
                // Unmatched names fall back to the chain stored under the smallest name in the
                // map's sort order.
                selected = this.chainsByName.firstEntry().getValue();
            }
        }
        else
        {
            Logger.logTrace( "The TLS client did not indicate to which DNS name it intended to connect." );
            selected = this.chainsByName.firstEntry().getValue();
        }

        if( null != selected )
        {
            final X509Cert[] certificates = selected.getCertificates();
            // Only logs; an empty chain is still returned to the caller.
            if( null == certificates || 1 > certificates.length )
                Logger.logError( "The TLS server certificate chain for " + serverName + " is empty." );
            else
                Logger.logVerbose( "Using the TLS server certificate for " + certificates[0].getDnsNamesString() + "." );
        }
        return selected;
    }


    /**
     * Sets the only server name for which the ACME protocol is accepted; null turns the ACME
     * handshake off.
     */
    public void setAcmeDnsName( final String name )
    {
        this.acmeDnsName = name;
    }


    @Override
    public byte[] selectAlpnProtocol( byte[][] clientProtocolIDs, String serverName )
    {
        if( null != this.acmeDnsName )
        {
            final int count = (null == clientProtocolIDs) ? 0 : clientProtocolIDs.length;
            // A list with more than one entry is declined even if the ACME protocol is among them.
            if( 1 != count )
                Logger.logWarning( "Declining the TLS application level protocols suggested by the client " +
                        "since its protocol name list contains " + count + " entries." );
            else if( false == Arrays.equals( ACME_PROTOCOL_ID, clientProtocolIDs[ 0 ] ) )
                Logger.logWarning( "Declining the TLS application level protocol suggested by the client since " +
                        HexUtil.toHex( clientProtocolIDs[ 0 ] ) + " is not supported." );
            else if( false == this.acmeDnsName.equalsIgnoreCase( serverName ) )
                Logger.logWarning( "Declining the TLS application level protocol suggested by the client since " +
                        "the client indicated the server name " + serverName + " but the only allowed DNS name for " +
                        "ACME-TLS/1 at the moment is " + this.acmeDnsName );
            else
            {
                Logger.logInfo( "Selecting the TLS application level protocol \"acme-tls/1\" suggested by the client for " +
                    "the DNS name " + serverName + "." );
                return ACME_PROTOCOL_ID;
            }
        }

        return null;
    }


    /**
     * Utility class implementing the config interface by reading the according config data.
     */
    public static class ChainNameSource implements SoftKeyReader.FileNameProvider
    {
        private ServerConfig chains;

        private int index;

        /**
         * Private, so only StaticTlsServer creates instances, one per configured chain index.
         */
        private ChainNameSource( ServerConfig chains, int index )
        {
            this.chains = chains;
            this.index = index;
        }

        @Override
        public String getKeyFileName( int ocspIndex )
        {
            return ServerConfig.tlsServerCertKey( this.index, ocspIndex );
        }

        @Override
        public String getCertFileName( int ocspIndex )
        {
            return this.chains.getTlsServerCertFileName( this.index, ocspIndex );
        }
    }
}
